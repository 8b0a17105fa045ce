/*
 * Runs the signed-in home screen. onCreate checks the session, copies the stored user fields into
 * a User and fills the drawer header, then shows the first drawer entry. It then builds the speech
 * client, player and voice, routes an incoming notification intent, and starts location once
 * permissions are granted. The first location fix stops updates, fetches the Firebase instance
 * token and posts the device registration. Logging out chains unregisterDevice, logout and exit,
 * each step started from the previous step's OK reply, and server replies are flattened into
 * string maps read by their status key.
 */
package ec.unomas.network;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.activeandroid.query.Delete;
import com.afollestad.materialdialogs.MaterialDialog;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.polly.AmazonPollyPresigningClient;
import com.amazonaws.services.polly.model.OutputFormat;
import com.amazonaws.services.polly.model.SynthesizeSpeechPresignRequest;
import com.amazonaws.services.polly.model.Voice;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Picasso;

import ec.unomas.network.chat.InboxActivity;
import ec.unomas.network.fragments.ActivarFrontalesFragment;
import ec.unomas.network.fragments.BackofficeFragment;
import ec.unomas.network.fragments.ChangePasswordFragment;
import ec.unomas.network.fragments.CodigosFragment;
import ec.unomas.network.fragments.CursosFragment;
import ec.unomas.network.fragments.FeedbackFragment;
import ec.unomas.network.fragments.FrontalesFragment;
import ec.unomas.network.fragments.MyDomainsFragment;
import ec.unomas.network.fragments.MyInvestmentsFragment;
import ec.unomas.network.fragments.NetworkListFragment;
import ec.unomas.network.fragments.NetworkTreeFragment;
import ec.unomas.network.fragments.NewsFeedFragment;
import ec.unomas.network.fragments.OrdersFragment;
import ec.unomas.network.fragments.PagosFragment;
import ec.unomas.network.fragments.ProfileFragment;
import ec.unomas.network.fragments.StoreFragment;
import ec.unomas.network.fragments.SupportFragment;
import ec.unomas.network.fragments.SuscriptionsFragment;
import ec.unomas.network.fragments.TrackingFragment;
import ec.unomas.network.fragments.WalletFragment;
import ec.unomas.network.models.Country;
import ec.unomas.network.models.Dict;
import ec.unomas.network.models.Newsfeed;
import ec.unomas.network.models.NewsfeedItem;
import ec.unomas.network.models.NewsfeedPromo;
import ec.unomas.network.models.Notification;
import ec.unomas.network.models.User;
import ec.unomas.network.newsfeed.NewsfeedActivity;
import ec.unomas.network.newsfeed.PostNewsfeedActivity;
import ec.unomas.network.notifications.NotificationsActivity;
import ec.unomas.network.utils.SessionManager;
import ec.unomas.network.utils.ShowMessage;

import io.socket.client.Socket;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen. It hosts the section fragments behind the navigation drawer, loads the signed-in
 * user from the session, registers the device after its first location fix, and plays bot speech
 * through Polly. Every request here is a Volley POST with the auth token in the form body, sent on
 * the app's one queue with the zero-timeout, no-retry policy.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Minimum time in milliseconds between location updates, passed to both provider requests in
     * startLocationUpdates; with a distance of 0 any movement qualifies.
     */
    private static final int LOCATION_INTERVAL = 1000;
    private static final float LOCATION_DISTANCE = 0;
    /**
     * Region handed to the Cognito credentials provider that backs the speech presigning client.
     */
    private static final Regions MY_REGION = Regions.US_WEST_2;
    /**
     * Request code for the runtime permission prompt; onRequestPermissionsResult does not compare
     * against it and simply rechecks every required permission.
     */
    private static final int PERMISSION_REQUESTS = 1;


    /**
     * Replaced by setupNewMediaPlayer after each finished clip and when speak finds it still
     * playing, so speak always feeds a fresh player.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Base address for stored media; updateAvatar appends "/avatars/<name>" and loadNovedad
     * appends "/photos/<name>" to it.
     */
    private String s3;
    private String host;
    /**
     * Filled from the session in onCreate; the getParams overrides read its id and token when
     * Volley builds each request body, not when the request is created.
     */
    private User usuario;
    private FragmentManager fm;
    private Socket mSocket;
    /**
     * Built by initPollyClient in onCreate; speak uses it to get a signed audio URL, so speak must
     * not run before onCreate reaches initPollyClient.
     */
    private AmazonPollyPresigningClient client;
    /**
     * Set by setupVoice from the profile language; only its id reaches the speech request.
     */
    private Voice voice;
    private CircularImageView avatar;
    /**
     * Created by showProgress and replaced on every call; the dialog cannot be cancelled by the
     * user, so onErrorResponse, the logout reply or exit must dismiss it.
     */
    private ProgressDialog progressDialog;
    /**
     * Assigned in onPrepareOptionsMenu; loadNotificationCounter, queued from onCreateOptionsMenu,
     * swaps its icon when the reply arrives.
     */
    private MenuItem mNotifications;
    /**
     * Assigned in onPrepareOptionsMenu; loadChatCounter swaps its icon when its reply reports
     * unread chats.
     */
    private MenuItem mChat;
    /**
     * Shared by both LocationListener instances; each listener constructor replaces it, and a fix
     * copies its values in. registerDevice reads it for the lat and lng fields.
     */
    private Location lastLocation = null;
    /**
     * Created lazily by initializeLocationManager; stopLocationUpdates skips removal while it is
     * still null.
     */
    private LocationManager mLocationManager = null;
    /**
     * Created on the main thread in onCreate, so exit's delayed finish runs on the UI thread.
     */
    private Handler handler;
    private NavigationView navigationView;
    SessionManager session;
    /**
     * Application object, which holds the shared socket, the tracking fragment and a reference
     * back to this activity.
     */
    private NETWORK root;
    private MenuItem addPublication;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A no-argument Handler binds to the looper of the creating thread, here the main thread.
        handler = new Handler();

        root = (NETWORK) getApplication();
        // Publishes this activity on the application object so code holding the application can
        // reach it.
        root.mainActivity = this;

        AWSMobileClient.getInstance().initialize(this).execute();

        //Set Socket
        mSocket = root.getSocket();
        // Connects the application's shared socket once; exit later emits the unregister event on
        // this same socket.
        if (!mSocket.connected()) mSocket.connect();


        usuario = new User();
        fm = getSupportFragmentManager();
        // Resource strings are read once here and then used as prefixes: s3 for media paths, host
        // for every endpoint such as host + "logout".
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);

        // Session class instance
        session = new SessionManager(getApplicationContext());

        // finish() only schedules the close, so onCreate returns here itself: nothing below runs
        // without a signed-in session.
        if (!session.isLoggedIn()) {
            // Without a session the login screen opens instead, and none of the setup below runs.
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
            finish();
            return;
        }

        // get user data from session
        HashMap<String, String> user = session.getUserDetails();
        // Each value comes from the session's string map, so a key missing from the session sets
        // the field to null.
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        usuario.setUsername(user.get("username"));
        usuario.setFirstName(user.get("first_name"));
        usuario.setLastName(user.get("last_name"));
        usuario.setEmail(user.get("email"));
        usuario.getGroup().setId(user.get("group_id"));
        usuario.getGroup().setName(user.get("group_name"));
        usuario.getProfile().setPhone(user.get("phone"));
        usuario.getProfile().setDeviceId(user.get("device_id"));
        usuario.getProfile().setGender(user.get("gender"));
        // The language stored here decides the speech voice in setupVoice, and the gender above
        // decides the default avatar in updateAvatar, so both must be set before those calls.
        usuario.getProfile().setLang(user.get("lang"));

        Country country = new Country();
        country.setId(user.get("country_id"));
        country.setName(user.get("country_name"));
        // The country is built as its own object from the two stored country keys and attached to
        // the profile.
        usuario.getProfile().setCountry(country);



        navigationView = findViewById(R.id.nav_view);
        // Drawer clicks route to onNavigationItemSelected on this activity.
        navigationView.setNavigationItemSelectedListener(this);

        // Reset navigation view margins on KitKat and older
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // On API 19 and lower the drawer's margins are cleared in code.
            DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) navigationView.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            navigationView.setLayoutParams(layoutParams);
        }

        // Index 0 is the single header inflated into the drawer, holding the version, avatar, name
        // and username views.
        View header = navigationView.getHeaderView(0);

        TextView version = header.findViewById(R.id.version);

        try {
            // Flag 0 asks only for basic package data, enough for versionName.
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pInfo.versionName;

            // Shows for example "V. 2.1.0"; tapping it asks the server whether a newer build
            // exists.
            version.setText("V. " + versionName);
            version.setOnClickListener(view -> loadCurrentVersion());
        } catch (PackageManager.NameNotFoundException e) {
            // When the package lookup fails the version label is hidden instead of showing an
            // empty value.
            version.setVisibility(View.GONE);
            e.printStackTrace();
        }

        avatar = header.findViewById(R.id.avatar);
        // Must follow the gender assignment above, since the gender picks the fallback image.
        updateAvatar();

        TextView name = header.findViewById(R.id.name);
        name.setText(usuario.getFullname());

        TextView username = header.findViewById(R.id.username);
        // A username "abc" is shown as "@abc".
        username.setText("@" + usuario.getUsername());


        // Controlar eventos de navegación
        MenuItem menuItem = navigationView.getMenu().getItem(0);
        // The first drawer entry is marked as current; onBackPressed uses this checked state to
        // decide whether back returns here or leaves.
        menuItem.setChecked(true);

        // Mostrar por defecto el primer elemento del menú
        if (savedInstanceState == null) {
            // Only on a fresh start; after recreation the fragment manager restores the previous
            // fragment, and selecting again would replace it.
            onNavigationItemSelected(menuItem);
        }

        // Inicializar AWS Polly
        initPollyClient();
        // The player must exist before speak runs; its listeners start playback once prepared and
        // replace the player once finished.
        setupNewMediaPlayer();

        // voz del bot
        setupVoice();

        // Set Default Toolbar
        showDefaultToolbar();

        // deep linking?
        if (getIntent().getData() != null) {
            // With a data URI present, the notification extras handled in the else branch are not
            // read.
            String link = getIntent().getData().getHost();
            String path = getIntent().getData().getPath();
            getIntent().getData().getLastPathSegment();
            if (!link.equals("network.company.example")){
                path.contains("invite");
            }


        } else {
            // Extras put on the launch intent by a tapped push notification decide whether a
            // dialog or the newsfeed screen opens.
            handleFirebaseNotificationIntent(getIntent());
        }


        // Location starts only when all six required permissions are granted; otherwise only the
        // missing ones are requested, and onRequestPermissionsResult starts location once all are
        // in place.
        if (!allPermissionsGranted()) {
            getRuntimePermissions();
        } else{
            // Load GPS positioning
            initializeLocationManager();
            startLocationUpdates();
        }

        // Runs on every creation of the activity, after the session check, so each fresh open asks
        // the server for the current news popup.
        loadNovedad();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // The super call lets the fragment machinery handle requests that fragments made
        // themselves.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The tracking map asks for location through its PermissionsManager on this activity.
        if (root.trackingFragment != null) root.trackingFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Rechecks all six permissions rather than reading grantResults, so a partial grant does
        // not start location.
        if (allPermissionsGranted()) {
            // Load GPS positioning
            initializeLocationManager();
            startLocationUpdates();
        }
    }

    private static boolean isPermissionGranted(Context context, String permission) {
        // Asks through ContextCompat so the check works the same on API levels before runtime
        // permissions.
        if (ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Six permissions; INTERNET is granted at install time on Android, so it always passes the
     * check and is never in the prompt.
     */
    private String[] getRequiredPermissions() {
        return new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA,
                Manifest.permission.INTERNET,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };
    }

    private boolean allPermissionsGranted() {
        // Returns false at the first missing permission without checking the rest.
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                return false;
            }
        }
        return true;
    }

    private void getRuntimePermissions() {
        // Collects only the permissions not yet granted, so a prompt never asks for one already
        // held.
        List<String> allNeededPermissions = new ArrayList<>();
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                allNeededPermissions.add(permission);
            }
        }

        // With nothing missing, no prompt is shown and no result callback follows.
        if (!allNeededPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(
                    this, allNeededPermissions.toArray(new String[0]), PERMISSION_REQUESTS);
        }
    }


    private void handleFirebaseNotificationIntent(Intent intent) {
        // Only the "module" extra decides the route; intents without it just log and open nothing.
        if (intent.hasExtra("module")) {
            String module = intent.getStringExtra("module");

            Log.e("MODULE", module);

            // Two modules are handled; any other value matches no case and does nothing.
            switch (module) {
                case "notification":
                    // Builds the Notification from flat extras so the same dialog works for pushes
                    // and for items opened elsewhere.
                    Notification notification = new Notification();
                    notification.setId(intent.getStringExtra("id"));
                    notification.setTitle(intent.getStringExtra("title"));
                    notification.setDescription(intent.getStringExtra("description"));
                    // The image is set only when the extra exists; otherwise the Notification
                    // keeps whatever default it has.
                    if (intent.hasExtra("img_url"))
                        notification.setImage(intent.getStringExtra("img_url"));

                    // The data list holds at most one entry here, biz_id, and stays empty when the
                    // push carries none.
                    List<Dict> data = new ArrayList<>();
                    if (intent.hasExtra("biz_id")) {
                        Dict d = new Dict();
                        d.setName("biz_id");
                        d.setValue(intent.getStringExtra("biz_id"));

                        data.add(d);
                    }

                    notification.setData(data);

                    showNotificationDialog(notification);
                    break;

                case "newsfeed":


                    // The base context starts the newsfeed screen with only the post id; that
                    // screen loads the rest itself.
                    Intent newsfeed = new Intent(getBaseContext(), NewsfeedActivity.class);
                    newsfeed.putExtra("newsfeed_id", intent.getStringExtra("newsfeed_id"));
                    startActivity(newsfeed);
                    break;


            }


        } else {
            Log.e("MODULE", "NOT FOUND");
        }

    }

    /**
     * Shows a notification in a dialog and marks it read on the server. Public, so callers outside
     * this class can open an item the same way.
     */
    public void showNotificationDialog(Notification item) {

        boolean hasBiz = false;
        // The loop does not stop at the first match, so hasBiz is true if any data entry is named
        // biz_id.
        for (Dict data : item.getData()) {
            if (data.getName().equals("biz_id"))
                hasBiz = true;

        }

        MaterialDialog dialog;
        // With a business id the dialog gets a "go" button; without one it offers only close.
        if (hasBiz) {

            // Poder visitar el Business en caso de haber uno
            dialog = new MaterialDialog.Builder(this)
                    .title(item.getTitle())
                    .customView(R.layout.content_notification, true)
                    .positiveText(R.string.go)
                    .onPositive((shownDialog, which) -> {
                        // Each biz_id entry starts its own view intent, so two such entries would
                        // open two pages.
                        for (Dict data : item.getData()) {
                            if (data.getName().equals("biz_id")) {
                                // The business page address is the fixed site path with the biz_id
                                // value appended.
                                String url = "https://company.example/biz/" + data.getValue();
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(url));
                                startActivity(i);
                            }
                        }
                    })
                    .negativeText(R.string.close)
                    .build();

        } else {
            dialog = new MaterialDialog.Builder(this)
                    .title(item.getTitle())
                    .customView(R.layout.content_notification, true)
                    .negativeText(R.string.close)
                    .build();

        }

        // Customize Dialog
        TextView description = (TextView) dialog.findViewById(R.id.description);
        description.setText(item.getDescription());

        ImageView image = (ImageView) dialog.findViewById(R.id.image);
        // An empty image string hides the image view instead of loading a placeholder.
        if (!item.getImage().equals("")) {

            Picasso.get()
                    .load(item.getImage())
                    .placeholder(R.drawable.baseline_timelapse_white_48)
                    .error(R.drawable.baseline_image_white_48)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(image);

        } else {
            image.setVisibility(View.GONE);
        }

        // Marcar como leido
        dialog.show();
        markAsRead(item);

    }


    /**
     * Posts the notification id with the token; both the reply and any error are ignored, so
     * nothing on screen changes.
     */
    private void markAsRead(Notification item) {
        RequestQueue queue = NETWORK.requestQueue(MainActivity.this);
        String URL = host + "notifications/readed";

        StringRequest sr = new StringRequest(Request.Method.POST, URL, response -> {

        }, error -> {

        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("id", item.getId());

                return params;
            }
        };

        // no timeout and no retries for this request
        sr.setRetryPolicy(new DefaultRetryPolicy(0, //0 seconds
                0,   //no retries,
                0f));

        queue.add(sr);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then returns to the first drawer entry, and only
        // leaves the activity when that entry is already current.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (!navigationView.getMenu().getItem(0).isChecked()) {
            // Fragments are replaced without a back stack, so returning to the first section is
            // done by selecting it again.
            MenuItem menuItem = navigationView.getMenu().getItem(0);
            menuItem.setChecked(true);
            onNavigationItemSelected(menuItem);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Both counters are requested each time the menu is created; their replies change icons of
        // items assigned in onPrepareOptionsMenu.
        loadNotificationCounter();
        loadChatCounter();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Keeps references to three items for later icon changes and forces their visibility each
        // time the menu is prepared.
        addPublication = menu.findItem(R.id.action_add_publication);
        addPublication.setVisible(true);
        mNotifications = menu.findItem(R.id.action_notifications);
        mNotifications.setVisible(true);
        mChat = menu.findItem(R.id.action_chat);
        mChat.setVisible(true);
        menu.findItem(R.id.action_chat).setVisible(true);
        // The five actions hidden here share the menu resource with other screens and have no role
        // on this one.
        menu.findItem(R.id.action_edit).setVisible(false);
        menu.findItem(R.id.action_mark_as_read).setVisible(false);
        menu.findItem(R.id.action_send).setVisible(false);
        menu.findItem(R.id.action_ganancias).setVisible(false);
        menu.findItem(R.id.action_scann).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        ActionBar actionBar = getSupportActionBar();
        Fragment fragment = null;
        int id = item.getItemId();
        // Defaults to the app name, which is the title the newsfeed and logout entries end with.
        String title = getResources().getString(R.string.app_name);

        if (id == R.id.nav_newsfeed) {

            // The newsfeed branch neither hides the logo nor checks the item; onCreate and
            // onBackPressed check it themselves before calling in.
            fragment = new NewsFeedFragment();

        } else if (id == R.id.nav_tracking) {

            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);

            title = getResources().getString(R.string.tracking);
            item.setChecked(true);

            fragment = new TrackingFragment();

        } else if (id == R.id.nav_backoffice) {

            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);

            title = getResources().getString(R.string.backoffice);
            item.setChecked(true);

            fragment = new BackofficeFragment();

        } else if (id == R.id.nav_cursos) {

            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);

            title = getResources().getString(R.string.cursos);
            item.setChecked(true);

            fragment = new CursosFragment();

        } else if (id == R.id.nav_suscripciones) {

            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);

            title = getResources().getString(R.string.suscripciones);
            item.setChecked(true);

            fragment = new SuscriptionsFragment();

        } else if (id == R.id.nav_activar_frontales) {

            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);

            title = getResources().getString(R.string.activar_frontales);
            item.setChecked(true);

            fragment = new ActivarFrontalesFragment();

        } else if (id == R.id.nav_frontales) {

            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);

            title = getResources().getString(R.string.frontales);
            item.setChecked(true);

            fragment = new FrontalesFragment();

        } else if (id == R.id.nav_network) {

            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);

            title = getResources().getString(R.string.network_list);
            item.setChecked(true);

            fragment = new NetworkListFragment();

        } else if (id == R.id.nav_network_tree) {

            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);

            title = getResources().getString(R.string.network_tree);
            item.setChecked(true);

            fragment = new NetworkTreeFragment();

        } else if (id == R.id.nav_store) {

            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);

            title = getResources().getString(R.string.store);
            item.setChecked(true);

            fragment = new StoreFragment();

        } else if (id == R.id.nav_pagos) {

            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);

            title = getResources().getString(R.string.pagos);
            item.setChecked(true);

            fragment = new PagosFragment();

        } else if (id == R.id.nav_inversiones) {

            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);

            title = getResources().getString(R.string.mis_inversiones);
            item.setChecked(true);

            fragment = new MyInvestmentsFragment();

        } else if (id == R.id.nav_orders) {

            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);

            title = getResources().getString(R.string.mis_pedidos);
            item.setChecked(true);

            fragment = new OrdersFragment();

        } else if (id == R.id.nav_domains) {

            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);

            title = getResources().getString(R.string.my_domains);
            item.setChecked(true);

            fragment = new MyDomainsFragment();

        } else if (id == R.id.nav_wallet) {

            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);

            title = getResources().getString(R.string.wallet);
            item.setChecked(true);

            fragment = new WalletFragment();

        } else if (id == R.id.nav_codigos) {

            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);

            title = getResources().getString(R.string.codigos);
            item.setChecked(true);

            fragment = new CodigosFragment();


        } else if (id == R.id.nav_profile) {

            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);

            title = getResources().getString(R.string.profile);
            item.setChecked(true);

            fragment = new ProfileFragment();

        } else if (id == R.id.nav_change_password) {

            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);

            title = getResources().getString(R.string.change_password);
            item.setChecked(true);

            fragment = new ChangePasswordFragment();

        } else if (id == R.id.nav_feedback) {

            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);

            title = getResources().getString(R.string.feedback);
            item.setChecked(true);

            fragment = new FeedbackFragment();

        } else if (id == R.id.nav_support) {

            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);

            title = getResources().getString(R.string.support);
            item.setChecked(true);

            fragment = new SupportFragment();

        } else if (id == R.id.nav_logout) {

            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.logging_out), Toast.LENGTH_SHORT).show();
            // Starts the chain unregister, then logout, then exit; the current fragment stays on
            // screen until the session is cleared.
            unregisterDevice();
        }

        actionBar.setTitle(title);

        // Unknown ids and logout leave the fragment unchanged but still set the title and close
        // the drawer.
        if (fragment != null) {

            // replace removes the previous section's fragment from the container and adds no back
            // stack entry.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();

        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer closes on every selection, including the automatic one from onCreate.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // The home button, shown as the menu icon by showDefaultToolbar, toggles the drawer; this
        // branch then continues to the super call.
        if (id == android.R.id.home) {

            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                drawer.openDrawer(GravityCompat.START);
            }

        } else if (id == R.id.action_add_publication) {

            // The three toolbar actions open their own activities and report the click as handled.
            Intent i = new Intent(getApplicationContext(), PostNewsfeedActivity.class);
            startActivity(i);
            return true;

        } else if (id == R.id.action_notifications) {
            Intent i = new Intent(getApplicationContext(), NotificationsActivity.class);
            startActivity(i);
            return true;

        } else if (id == R.id.action_chat) {
            Intent i = new Intent(getApplicationContext(), InboxActivity.class);
            startActivity(i);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
    }

    private void loadCurrentVersion() {
        // Asks the server whether this build is current, sending the token and the app field. Only
        // a reply with status OK shows a dialog; errors and other statuses show nothing.
        final String URL = host + "version";

        RequestQueue queue = NETWORK.requestQueue(MainActivity.this);

        StringRequest sr = new StringRequest(Request.Method.POST, URL, response -> {

            try {
                JSONObject jObject = new JSONObject(response);

                // Flattens the top-level keys to strings; getString converts numbers and booleans,
                // so {"status":"OK","update":true} gives update "true".
                Iterator<String> iterator = jObject.keys();
                Map<String, String> map = new HashMap<>();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = jObject.getString(key);
                    map.put(key, value);
                }

                if (map.get("status").equals("OK")) {

                    // parseBoolean is true only for "true" in any case, so a missing or other
                    // update value shows the up-to-date dialog.
                    if (Boolean.parseBoolean(map.get("update"))) {
                        new MaterialDialog.Builder(this)
                                .title(getResources().getString(R.string.need_update))
                                .content(getResources().getString(R.string.confirm_update))
                                .positiveText(R.string.go_to_play_store)
                                .onPositive((dialog, which) -> {
                                    // The positive button opens this app's store listing page
                                    // through a view intent.
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse("https://play.google.com/store/apps/details?id=ec.unomas.network"));
                                    startActivity(i);
                                })
                                .negativeText(R.string.close)
                                .show();


                    } else {
                        new MaterialDialog.Builder(this)
                                .title(getResources().getString(R.string.updated))
                                .content(getResources().getString(R.string.using_current_version))
                                .negativeText(R.string.close)
                                .show();
                    }
                }


            } catch (JSONException e) {
                // Malformed JSON is only logged, and no dialog appears.
                e.printStackTrace();
            }

        }, error -> {

        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("app", "+NETWORK");

                return params;
            }
        };

        // no timeout and no retries for this request
        sr.setRetryPolicy(new DefaultRetryPolicy(0, //0 seconds
                0,   //no retries,
                0f));

        queue.add(sr);
    }

    /**
     * Loads the drawer avatar: the session's stored file name from storage when present, otherwise
     * a bundled image chosen by gender. Public so code outside this class can refresh it after the
     * avatar changes.
     */
    public void updateAvatar() {

        // The male image is the default and the fallback for any failure while reading the gender.
        int avatarMipmap = R.mipmap.avatar_male;
        try {

            // Any gender other than "m" gives the female image; a null gender throws, the catch
            // keeps the male image.
            if (!usuario.getProfile().getGender().equals("m"))
                avatarMipmap = R.mipmap.avatar_female;
        } catch (Exception e) {

        }

        // An empty stored name means no uploaded avatar, so the bundled image loads directly.
        if (session.getAvatar().equals("")) {
            Picasso.get()
                    .load(avatarMipmap)
                    .placeholder(R.drawable.baseline_timelapse_black_48)
                    .into(avatar);

        } else {
            // A stored name "a.jpg" loads from s3 + "/avatars/a.jpg"; a load failure falls back to
            // the gender image.
            String url = s3 + "/avatars/" + session.getAvatar();

            Picasso.get()
                    .load(url)
                    .placeholder(R.drawable.baseline_timelapse_black_48)
                    .error(avatarMipmap)
                    .into(avatar);
        }
    }

    // Inicializar AWS Polly
    private void initPollyClient() {
        // The Cognito provider fetches and caches temporary credentials for the identity pool id
        // stored in resources, in the fixed region.
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                getApplicationContext(),
                // Identity pool ID
                getResources().getString(R.string.identity_id),
                MY_REGION            // Region
        );


        // The presigning client produces signed URLs that the media player can stream directly.
        client = new AmazonPollyPresigningClient(credentialsProvider);
    }


    private void setupNewMediaPlayer() {
        // A MediaPlayer accepts a data source only once after creation, so each clip needs a fresh
        // instance.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(mp -> {
            // The finished player is released and a new one replaces the field, ready for the next
            // speak call.
            mp.release();
            setupNewMediaPlayer();
        });
        // prepareAsync in speak ends here, so playback starts as soon as the audio is buffered.
        mediaPlayer.setOnPreparedListener(mp -> mp.start());
        // Returning false from the error listener makes MediaPlayer call the completion listener,
        // so an error also releases and replaces the player.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> false);
    }

    // Set Voice
    private void setupVoice() {
        // Picks the speech voice from the profile language. Switching on a String throws
        // NullPointerException when it is null, so lang must be set before this runs.
        voice = new Voice();
        switch (usuario.getProfile().getLang()) {
            case "es":
                voice.setId("Penelope");
                voice.setLanguageCode("es-US");

                break;

            case "en":
                voice.setId("Salli");
                voice.setLanguageCode("en-US");

                break;

            case "de":
                voice.setId("Vicki");
                voice.setLanguageCode("de-DE");

                break;

            case "fr":
                voice.setId("Chantal");
                voice.setLanguageCode("fr-CA");

                break;

            case "it":
                voice.setId("Carla");
                voice.setLanguageCode("it-IT");

                break;

            case "pt":
                voice.setId("Vitoria");
                voice.setLanguageCode("pt-BR");

                break;

            // Any language code not listed above, such as "ja", ends in this branch.
            default:
                voice.setId("Penelope");
                voice.setLanguageCode("pt-BR");

                break;
        }

        // The display name comes from resources and does not affect which voice speaks.
        voice.setName(getResources().getString(R.string.bot_name));
    }

    /**
     * Resets the toolbar to the title and menu icon used by this screen. Public, so code outside
     * this class can restore it.
     */
    public void showDefaultToolbar() {
        // Get a support ActionBar corresponding to this ActionBar
        ActionBar ab = getSupportActionBar();

        // Turning the custom view off makes the plain title visible again.
        ab.setDisplayShowTitleEnabled(true);
        ab.setDisplayShowCustomEnabled(false);
        // Customize Toolbar actions
        ab.setHomeAsUpIndicator(R.drawable.baseline_menu_white_24);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayUseLogoEnabled(false);
        ab.setTitle(getResources().getString(R.string.app_name));

    }

    /**
     * Shows a blocking spinner with the given message; any failure while building or showing it is
     * swallowed, leaving no dialog on screen.
     */
    public void showProgress(String message) {

        try {
            progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            // The transparent window background leaves only the dialog's own content drawn.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(message);
            // Both cancel paths are off, so only code can close this dialog.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Shared error handler for registration, unregistration and logout: it closes a visible
     * spinner so the screen is not left blocked, then toasts the Volley message.
     */
    private void onErrorResponse(VolleyError error) {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        Toast.makeText(getApplicationContext(), error.getMessage(),
                Toast.LENGTH_SHORT).show();
    }

    //Notifications
    public void loadNotificationCounter() {
        // Asks for the unread notification count; a positive count switches the bell to its active
        // icon.
        final String URL = host + "notifications/count";

        RequestQueue queue = NETWORK.requestQueue(MainActivity.this);

        StringRequest sr = new StringRequest(Request.Method.POST, URL, response -> {

            try {
                JSONObject jObject = new JSONObject(response);

                Iterator<String> iterator = jObject.keys();
                Map<String, String> map = new HashMap<>();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = jObject.getString(key);
                    map.put(key, value);
                }

                if (map.get("status").equals("OK")) {
                    // A count of 0 leaves the current icon untouched.
                    if (Integer.parseInt(map.get("count")) > 0)
                        mNotifications.setIcon(getResources().getDrawable(R.drawable.baseline_notifications_active_white_48));

                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }, error -> {

        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());

                return params;
            }
        };

        // no timeout and no retries for this request
        sr.setRetryPolicy(new DefaultRetryPolicy(0, //0 seconds
                0,   //no retries,
                0f));

        queue.add(sr);
    }

    //Chat
    public void loadChatCounter() {
        // Same request and handling as the notification counter, against the chat endpoint and
        // icon.
        final String URL = host + "chat/count";

        RequestQueue queue = NETWORK.requestQueue(MainActivity.this);

        StringRequest sr = new StringRequest(Request.Method.POST, URL, response -> {

            try {
                JSONObject jObject = new JSONObject(response);

                Iterator<String> iterator = jObject.keys();
                Map<String, String> map = new HashMap<>();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = jObject.getString(key);
                    map.put(key, value);
                }

                if (map.get("status").equals("OK")) {

                    // A positive unread count switches the chat icon to its unread form; 0 changes
                    // nothing.
                    if (Integer.parseInt(map.get("count")) > 0)
                        mChat.setIcon(getResources().getDrawable(R.drawable.baseline_mark_chat_unread_white_48));

                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }, error -> {

        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());

                return params;
            }
        };

        // no timeout and no retries for this request
        sr.setRetryPolicy(new DefaultRetryPolicy(0, //0 seconds
                0,   //no retries,
                0f));

        queue.add(sr);
    }

    /**
     * Location callback shared by both providers; the first fix from either drives device
     * registration.
     */
    private class LocationListener implements android.location.LocationListener {

        public LocationListener(String provider) {
            // Each constructor replaces the shared field, so after both listeners are built it
            // holds an empty Location tagged with the network provider.
            lastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            // Copies the fix into the shared object instead of keeping the callback's instance.
            lastLocation.set(location);

            // Updates stop after the first fix, so the device is registered with that single
            // position.
            stopLocationUpdates();

            // TO UPDATE DEVICE
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(task -> {

                        try {
                            // The position is saved to the session before the request, so it is
                            // kept even if registration fails.
                            session.setLocation(lastLocation.getLatitude(), lastLocation.getLongitude());
                            String token = Objects.requireNonNull(task.getResult()).getToken();
                            registerDevice(token);

                        } catch (Exception e) {
                        }

                    });
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Location is disabled
        }

        @Override
        public void onProviderEnabled(String arg0) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Index 0 listens to GPS and index 1 to the network provider; startLocationUpdates relies on
     * this order. Field initializers run at construction, before onCreate.
     */
    LocationListener[] mLocationListeners = new LocationListener[]{
            new LocationListener(LocationManager.GPS_PROVIDER),
            new LocationListener(LocationManager.NETWORK_PROVIDER)
    };

    //Novedades
    private void loadNovedad() {
        // Fetches the current news item and shows it in a popup when the reply status is OK.
        final String URL = host + "novedades";

        Log.e("URL", URL);

        RequestQueue queue = NETWORK.requestQueue(MainActivity.this);

        StringRequest sr = new StringRequest(Request.Method.POST, URL, response -> {

            try {
                JSONObject jObject = new JSONObject(response);

                Iterator<String> iterator = jObject.keys();
                Map<String, String> map = new HashMap<>();

                // Obtengo los datos generales de la respuesta
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = jObject.getString(key);
                    map.put(key, value);
                }

                if (map.get("status").equals("OK")) {
                    // The news object was turned into a string by getString above, so it is parsed
                    // again to reach its keys.
                    JSONObject jNovedad = new JSONObject(map.get("novedad"));

                    Iterator<String> iteratorNovedad = jNovedad.keys();
                    // A new map keeps the outer keys, such as status, out of the news fields.
                    map = new HashMap<>();

                    // Obtengo los datos de la novedad
                    while (iteratorNovedad.hasNext()) {
                        String key = iteratorNovedad.next();
                        String value = jNovedad.getString(key);
                        map.put(key, value);
                    }

                    // Obtengo datos de la novedad
                    String title = map.get("title");
                    String desc = map.get("description");
                    String photo = map.get("photo");
                    // A photo name "p.png" becomes s3 + "/photos/p.png"; an empty name stays empty
                    // so the popup hides the image.
                    if(!photo.isEmpty()) photo = s3 + "/photos/" + photo;

                    showPopup(title,desc,photo);

                }

            } catch (JSONException e) {
                // A malformed reply or news object is only logged, and no popup appears.
                e.printStackTrace();
            }

        }, error -> {

        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());

                return params;
            }
        };

        // no timeout and no retries for this request
        sr.setRetryPolicy(new DefaultRetryPolicy(0, //0 seconds
                0,   //no retries,
                0f));

        queue.add(sr);
    }

    /**
     * Reuses the notification dialog layout for the news popup; an empty image string hides the
     * image view.
     */
    private void showPopup(String title, String description, String img){
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(title)
                .customView(R.layout.content_notification, true)
                .negativeText(R.string.close)
                .build();


        TextView desc = (TextView) dialog.findViewById(R.id.description);
        desc.setText(description);

        ImageView image = (ImageView) dialog.findViewById(R.id.image);
        if (!img.equals("")) {

            Picasso.get()
                    .load(img)
                    .placeholder(R.drawable.baseline_timelapse_white_48)
                    .error(R.drawable.baseline_person_white_48)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(image);

            image.setOnClickListener(e -> {
            });

        } else {
            image.setVisibility(View.GONE);
        }

        dialog.show();
    }

    /**
     * Speaks text through the bot voice. The presigned URL is made and the player fed on a new
     * thread, and playback starts later from the prepared listener; failures are only logged, so a
     * call can end silently.
     */
    public void speak(String text) {

        Thread thread = new Thread(() -> {

            try {
                //Create speech synthesis request
                SynthesizeSpeechPresignRequest synthesizeSpeechPresignRequest =
                        new SynthesizeSpeechPresignRequest()
                                //Set text to synthesize
                                .withText(text)
                                //Set voice selected by the user
                                .withVoiceId(voice.getId())
                                //Set format to Mp3
                                .withOutputFormat(OutputFormat.Mp3);

                //Get the presigned URL for synthesized speech audio stream
                URL presignedSynthesizeSpeechUrl =
                        client.getPresignedSynthesizeSpeechUrl(synthesizeSpeechPresignRequest);

                //Create a new media player if the current one is still playing
                if (mediaPlayer.isPlaying()) {
                    // A busy player cannot take a new source, so a fresh player is created and the
                    // old one finishes its clip.
                    setupNewMediaPlayer();
                }

                // STREAM_MUSIC routes the speech through the media volume.
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                //Set media player's data source to previously obtained URL
                mediaPlayer.setDataSource(presignedSynthesizeSpeechUrl.toString());
                //Prepare the media player asynchronously
                mediaPlayer.prepareAsync();

            } catch (Exception e) {
                e.printStackTrace();
            }

        });

        // Start the thread
        thread.start();
    }

    /**
     * Registers this device for pushes with the server, using the Firebase token from the first
     * location fix. Status OK stores the device id in the session, and "expired" shows a spinner
     * and starts the unregister chain; any other status does nothing.
     */
    private void registerDevice(String token) {

        // The ANDROID_ID setting is per device and app signing key, so it identifies this install
        // to the server.
        final String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // save device settings
        String URL = host + "devices/register";

        Log.e("URL", URL);

        RequestQueue queue = NETWORK.requestQueue(MainActivity.this);

        StringRequest sr = new StringRequest(Request.Method.POST, URL, response -> {
            // Feed Data
            try {
                JSONObject jObject = new JSONObject(response);

                Iterator<String> iterator = jObject.keys();
                Map<String, String> map = new HashMap<>();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = jObject.getString(key);
                    map.put(key, value);
                }

                String status = map.get("status");

                if (status.equals("OK")) {
                    session.updateDeviceID(android_id);

                } else if (status.equals("expired")) {
                    showProgress(getResources().getString(R.string.session_expired));
                    unregisterDevice();
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }, this::onErrorResponse) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getAuthToken());
                params.put("phone", usuario.getProfile().getPhone());
                // Latitude and longitude are read from the shared location when the body is built,
                // giving the copied first fix.
                params.put("lat", String.valueOf(lastLocation.getLatitude()));
                params.put("lng", String.valueOf(lastLocation.getLongitude()));
                params.put("platform", "Android");


                try {
                    String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

                    // If the package lookup fails, the version field is simply left out of the
                    // body.
                    params.put("version", versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                params.put("device_id", android_id);
                params.put("firebase_token", token);

                return params;
            }
        };

        // no timeout and no retries for this request
        sr.setRetryPolicy(new DefaultRetryPolicy(0, //0 seconds
                0,   //no retries,
                0f));

        queue.add(sr);

    }

    /**
     * Removes this device on the server. Status OK clears the locally cached newsfeed and
     * continues to logout; any other status goes straight to exit and skips the server logout.
     */
    private void unregisterDevice() {
        // save device settings
        String URL = host + "devices/unregister";
        Log.e("URL", URL);

        RequestQueue queue = NETWORK.requestQueue(MainActivity.this);

        StringRequest sr = new StringRequest(Request.Method.POST, URL, response -> {

            try {
                JSONObject jObject = new JSONObject(response);

                Iterator<String> iterator = jObject.keys();
                Map<String, String> map = new HashMap<>();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = jObject.getString(key);
                    map.put(key, value);
                }

                String status = map.get("status");

                if (status.equals("OK")) {

                    // The ActiveAndroid deletes empty the three cached newsfeed tables, so the
                    // next user starts without the previous feed.
                    new Delete().from(Newsfeed.class).execute();
                    new Delete().from(NewsfeedPromo.class).execute();
                    new Delete().from(NewsfeedItem.class).execute();

                    logout();

                } else {
                    exit();
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }, this::onErrorResponse) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getAuthToken());
                // The device id is read again here with the same ANDROID_ID setting used when
                // registering.
                params.put("device_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                params.put("platform", "Android");

                return params;
            }
        };

        // no timeout and no retries for this request
        sr.setRetryPolicy(new DefaultRetryPolicy(0, //0 seconds
                0,   //no retries,
                0f));

        queue.add(sr);
    }

    /**
     * Ends the session on the server behind a spinner; status OK runs exit, and any other status
     * shows the server's error text and keeps the user signed in.
     */
    private void logout() {

        showProgress(getResources().getString(R.string.logging_out));
        String URL = host + "logout";

        Log.e("URL", URL);


        RequestQueue queue = NETWORK.requestQueue(MainActivity.this);

        StringRequest sr = new StringRequest(Request.Method.POST, URL, response -> {

            // The spinner closes on any reply, before the body is parsed.
            progressDialog.dismiss();

            try {
                JSONObject jObject = new JSONObject(response);

                Iterator<String> iterator = jObject.keys();
                Map<String, String> map = new HashMap<>();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = jObject.getString(key);
                    map.put(key, value);
                }

                String status = map.get("status");

                if (status.equals("OK")) {
                    exit();

                } else {
                    // The message comes from the reply's error key and is shown over the
                    // activity's content root.
                    ShowMessage.danger(map.get("error"), findViewById(android.R.id.content));

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }, this::onErrorResponse) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getAuthToken());

                return params;
            }
        };

        // no timeout and no retries for this request
        sr.setRetryPolicy(new DefaultRetryPolicy(0, //0 seconds
                0,   //no retries,
                0f));

        queue.add(sr);
    }

    /**
     * Fetches the system service once; later calls keep the first instance.
     */
    private void initializeLocationManager() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        }
    }


    /**
     * Requests updates from the network provider and then from GPS, both every 1000 ms at any
     * distance, and toasts when neither provider is enabled.
     */
    private void startLocationUpdates() {
        boolean get_network_permission = true;

        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[1]);
        } catch (SecurityException ex) {
            // Without permission for the network request, the GPS request is skipped.
            get_network_permission = false;
        } catch (IllegalArgumentException ex) {
            // A missing network provider throws IllegalArgumentException; it is logged and GPS is
            // still requested.
            Log.d("GPS", ex.getMessage());
        }

        if (get_network_permission) {
            try {
                mLocationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                        mLocationListeners[0]);

            } catch (SecurityException ex) {
                Log.d("GPS", ex.getMessage());
            }
        }

        // Warn the user when no location provider is enabled
        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.activate_gps),
                    Toast.LENGTH_SHORT).show();
        } else {

            Log.e("GPS", "enabled");

        }

    }


    /**
     * Stop GPS Service
     */
    private void stopLocationUpdates() {
        // Removes both listeners; each removal has its own try so one failure does not skip the
        // other.
        if (mLocationManager != null) {
            for (int i = 0; i < mLocationListeners.length; i++) {
                try {
                    mLocationManager.removeUpdates(mLocationListeners[i]);
                } catch (Exception ex) {
                    Log.i("GPS", ex.getMessage());
                }
            }
        }
    }


    // Close the session and finish the activity
    public void exit() {
        // Closes any visible spinner, tells the socket server this user left, clears the stored
        // session and finishes the activity.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

        // The emit goes out before the session is cleared, while the user id is still set.
        mSocket.emit("unregister", usuario.getId());

        session.logoutUser();

        // finish runs 500 ms later on the main thread, so the activity stays visible for that half
        // second after the session is gone.
        handler.postDelayed(this::finish, 500);
    }
}
