/*
 * Sets up process-wide services when the app starts and acts as a shared holder that every screen
 * reaches through the application context. Multidex is installed in attachBaseContext, before
 * onCreate. onCreate then starts Firebase and Mapbox, relaxes the file URI check, builds the
 * Socket.IO client, initializes Fresco and registers the notification channel, in that order. The
 * public fields hold references to the screens that are currently live and to the current user,
 * chat, friend, business, item, tracker and carts; this class only gives them their initial null.
 * The Volley queue is built lazily on the first call to requestQueue.
 */
package ec.unomas.network;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.google.firebase.FirebaseApp;
import com.mapbox.mapboxsdk.Mapbox;

import ec.unomas.network.activar.RenovarPatrocinadosFragment;
import ec.unomas.network.activar.SuscribirPatrocinadosFragment;
import ec.unomas.network.backoffice.AccionesTransactionsFragment;
import ec.unomas.network.backoffice.ConyugeActivity;
import ec.unomas.network.banks.TransferenciasAirtmFragment;
import ec.unomas.network.banks.TransferenciasBancariasFragment;
import ec.unomas.network.banks.TransferenciasPayPalFragment;
import ec.unomas.network.chat.ChatActivity;
import ec.unomas.network.chat.ChatFragment;
import ec.unomas.network.dialogs.ItemPopupFragment;
import ec.unomas.network.fragments.CursosFragment;
import ec.unomas.network.fragments.NetworkListFragment;
import ec.unomas.network.fragments.NewsFeedFragment;
import ec.unomas.network.fragments.OrdersFragment;
import ec.unomas.network.fragments.ProfileFragment;
import ec.unomas.network.fragments.StoreFragment;
import ec.unomas.network.fragments.TrackingFragment;
import ec.unomas.network.fragments.WalletFragment;
import ec.unomas.network.investments.GananciasFragment;
import ec.unomas.network.investments.InvestActivity;
import ec.unomas.network.investments.InvestmentActivity;
import ec.unomas.network.investments.InvestmentFragment;
import ec.unomas.network.models.Business;
import ec.unomas.network.models.Chat;
import ec.unomas.network.models.Friend;
import ec.unomas.network.models.Item;
import ec.unomas.network.models.PedidoDetalle;
import ec.unomas.network.models.Tracker;
import ec.unomas.network.models.User;
import ec.unomas.network.newsfeed.AudioFragment;
import ec.unomas.network.newsfeed.ImageFragment;
import ec.unomas.network.newsfeed.LocationFragment;
import ec.unomas.network.newsfeed.TextFragment;
import ec.unomas.network.newsfeed.VideoFragment;
import ec.unomas.network.notifications.NotificationsFragment;
import ec.unomas.network.orders.OrdersActivity;
import ec.unomas.network.pagos.BonosFragment;
import ec.unomas.network.puntos.PuntosFragment;
import ec.unomas.network.store.GameslabStoreFragment;
import ec.unomas.network.store.GameslabStoreGridFragment;
import ec.unomas.network.store.ShoppingCartActivity;
import ec.unomas.network.store.StoreGridFragment;
import ec.unomas.network.support.TicketsFragment;
import ec.unomas.network.tracking.notifications.TrackingNotificationsFragment;
import ec.unomas.network.tracking.report.ReportFragment;
import ec.unomas.network.tracking.rutas.RutasActivity;
import ec.unomas.network.tracking.tracker.TrackerActivity;
import ec.unomas.network.wallets.TransactionsMultichainFragment;
import ec.unomas.network.wallets.TransactionsUsdtFragment;
import ec.unomas.network.wallets.WalletMultichainFragment;
import ec.unomas.network.wallets.WalletUsdtFragment;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.ArrayList;

public class NETWORK extends MultiDexApplication {

    /**
     * Id under which createNotificationChannel registers its channel; on Android O and later, a
     * notification posted with a different id will not use that channel.
     */
    public static final String CHANNEL_ID = "SyncServiceChannel";

    /**
     * Screen references start as null, and nothing in this class sets or clears them. The
     * Application outlives every activity, so a reference left here after its screen is destroyed
     * keeps that screen in memory.
     */
    public MainActivity mainActivity = null;
    public ProfileFragment profileFragment = null;
    public WalletFragment walletFragment = null;
    public NetworkListFragment networkListFragment = null;
    public GameslabStoreGridFragment gameslabStoreGridFragment = null;
    public GameslabStoreFragment gameslabStoreFragment = null;
    public StoreGridFragment storeGridFragment = null;
    public BonosFragment bonosFragment = null;
    public ShoppingCartActivity shoppingCartActivity = null;
    public ItemPopupFragment itemPopupFragment = null;
    public OrdersActivity ordersActivity = null;
    public OrdersFragment ordersFragment = null;
    public SuscribirPatrocinadosFragment suscribirPatrocinadosFragment = null;
    public RenovarPatrocinadosFragment renovarPatrocinadosFragment = null;
    public WalletUsdtFragment walletUsdtFragment = null;
    public TransactionsUsdtFragment transactionsUsdtFragment = null;
    public TransactionsMultichainFragment transactionsMultichainFragment = null;
    public WalletMultichainFragment walletMultichainFragment = null;
    public InvestmentFragment investmentFragment = null;
    public InvestActivity investActivity = null;
    public GananciasFragment gananciasFragment = null;
    public InvestmentActivity investmentActivity = null;
    public AccionesTransactionsFragment accionesTransactionsFragment = null;
    public ConyugeActivity conyugeActivity = null;
    public NotificationsFragment notificationsFragment = null;
    public ChatActivity chatActivity = null;
    public ChatFragment chatFragment = null;
    public TextFragment textFragment = null;
    public AudioFragment audioFragment = null;
    public LocationFragment locationFragment = null;
    public VideoFragment videoFragment = null;
    public ImageFragment imageFragment = null;
    public NewsFeedFragment newsFeedFragment = null;
    public DirectionsActivity directionsActivity = null;
    public TransferenciasPayPalFragment transferenciasPayPalFragment = null;
    public TransferenciasAirtmFragment transferenciasAirtmFragment = null;
    public TransferenciasBancariasFragment transferenciasBancariasFragment = null;
    public StoreFragment storeFragment = null;
    public PuntosFragment puntosFragment = null;
    public CursosFragment cursosFragment = null;
    /**
     * This is a different CursosFragment class from the one imported above, so it is written with
     * its full package name to avoid the name clash.
     */
    public ec.unomas.network.cursos.CursosFragment coursesFragment = null;
    public TicketsFragment ticketsFragment = null;
    public TrackingFragment trackingFragment = null;
    public RutasActivity rutasActivity = null;
    public TrackerActivity trackerActivity = null;
    public ReportFragment reportFragment = null;
    public TrackingNotificationsFragment trackingNotificationsFragment = null;

    /**
     * Shared "current" state passed between screens, null until some screen assigns it.
     * currentCart and currentCartUnomas are two separate lists, and filling one does not fill the
     * other.
     */
    public User currentUser = null;
    public Chat currentChat = null;
    public Friend currentFriend = null;
    public Business currentBiz = null;
    public Item currentItem = null;
    public Tracker currentTracker = null;
    public ArrayList<PedidoDetalle> currentCart = null;
    public ArrayList<PedidoDetalle> currentCartUnomas = null;

    /**
     * Assigned once in onCreate, which runs before any activity, so screens calling getSocket see
     * the instance; nothing here calls connect().
     */
    private Socket mSocket;
    public Socket getSocket() {
        return mSocket;
    }

    /**
     * The app's one Volley queue: its dispatcher threads start with the first request and serve every later one.
     */
    private RequestQueue requestQueue;
    /**
     * Synchronized and static so that two threads cannot both see null and build two queues. The
     * cast requires getApplicationContext() to be this class, and the queue is built on the
     * application rather than on the caller's context so that it does not hold an activity.
     */
    public static synchronized RequestQueue requestQueue(Context context) {
        NETWORK app = (NETWORK) context.getApplicationContext();
        if (app.requestQueue == null) app.requestQueue = Volley.newRequestQueue(app);
        return app.requestQueue;
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so the secondary dex files are loaded before any
        // class in them is touched.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseApp.initializeApp(getApplicationContext());

        // Mapbox must be set up with the token from resources before any map view is inflated;
        // doing it here guarantees this, because Application.onCreate precedes every activity.
        Mapbox.getInstance(getApplicationContext(), getString(R.string.mapbox_accessToken));

        // Avoid android.os.FileUriExposedException when sharing file:// URIs
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // disableDeathOnFileUriExposure is a hidden API that is not public in the SDK, so
                // it is looked up by reflection. Any failure is only printed, and the app keeps
                // the platform's default behavior.
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        {
            try {
                // IO.socket parses the URL from resources. A malformed URL is rethrown unchecked,
                // so startup fails immediately instead of leaving mSocket null for later callers.
                mSocket = IO.socket(getString(R.string.socket_url));
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
        }

        try {
            // Downsampling lets Fresco decode large images at a reduced size. A failure here is
            // only logged, and startup continues.
            Fresco.initialize(this, ImagePipelineConfig
                    .newBuilder(this).setDownsampleEnabled(true).build());
        } catch(Exception e) {
            Log.e( "ERROR", e.getMessage() );
        }

        // Runs last, after the libraries above are ready.
        createNotificationChannel();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    private void createNotificationChannel() {
        // Notification channels exist only on API 26 and later, so older versions skip this step.
        // IMPORTANCE_LOW shows notifications without sound. Registering the same id again on a
        // later start does not create a duplicate; it only updates the channel's name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Sync Service Channel",
                    NotificationManager.IMPORTANCE_LOW
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }
}
