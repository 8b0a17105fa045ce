/*
 * Drives the main screen end to end under Robolectric. Each test signs a seeded user in and
 * launches the app. It then acts through the drawer, the toolbar, a dialog or a push intent, and
 * checks both the views and the rows the backend holds. Before each test the shared backend is
 * restarted and the secure device ID is pinned, so device rows can be looked up by DEVICE. The
 * static helpers poll the main looper, walk view trees and find shown dialogs, and the other test
 * classes reuse them. PlayServicesToken answers FCM token requests, and RecordingSocket captures
 * what the app emits.
 */
package ec.unomas.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;
import ec.unomas.network.chat.InboxActivity;
import ec.unomas.network.fragments.NewsFeedFragment;
import ec.unomas.network.fragments.ProfileFragment;
import ec.unomas.network.models.Newsfeed;
import ec.unomas.network.newsfeed.NewsfeedActivity;
import ec.unomas.network.newsfeed.PostActivity;
import ec.unomas.network.newsfeed.PostNewsfeedActivity;
import ec.unomas.network.notifications.NotificationsActivity;
import ec.unomas.network.utils.SessionManager;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

/**
 * Every test in this class gets FirebaseInstanceId replaced by PlayServicesToken, so the app
 * receives a completed Task carrying TOKEN, which the device registration test expects to find in
 * the device row.
 */
@Config(shadows = MainJobsTest.PlayServicesToken.class)
public class MainJobsTest extends AppTest {
    /**
     * Written as the secure ANDROID_ID before every test; device rows are inserted and looked up
     * under this value, so it has to match what the app reads.
     */
    static final String DEVICE = "a1b2c3d4e5f60718";

    @Before
    public void freshBackendAndDevice() throws Exception {
        // The backend is stopped and started again, so rows that an earlier test inserted or
        // changed (devices, tokens, read flags) do not leak into this one.
        backend.stop();
        backend = Backend.start();
        // Set before any launch, because registration and logout identify this device by
        // ANDROID_ID.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    @Test
    public void drawerHomeSectionsAndBack() throws Exception {
        signIn("patrocinador");
        MainActivity main = (MainActivity) Launcher.launchApp();
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("V. 1.0", text(header, R.id.version));
        assertEquals("Ana Torres", text(header, R.id.name));
        assertEquals("@patrocinador", text(header, R.id.username));
        assertTrue(shown(main) instanceof NewsFeedFragment);
        assertEquals(main.getString(R.string.app_name), main.getSupportActionBar().getTitle());

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The home item is what the toolbar's navigation button sends, so passing it straight to
        // onOptionsItemSelected opens the drawer without a real tap.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // isDrawerOpen only turns true once the slide has ended, so an immediate check would fail;
        // frames steps the slide until it does or gives up.
        assertTrue(frames(drawer, () -> drawer.isDrawerOpen(GravityCompat.START)));
        // With the drawer open, back closes it instead of leaving the screen.
        main.onBackPressed();
        assertTrue(frames(drawer, () -> !drawer.isDrawerOpen(GravityCompat.START)));

        main.onNavigationItemSelected(drawerItem(main, R.id.nav_profile));
        // The section swap is a fragment transaction that runs on the main looper, so settle is
        // needed before the container is read.
        settle();
        assertTrue(shown(main) instanceof ProfileFragment);
        assertEquals(main.getString(R.string.profile), main.getSupportActionBar().getTitle());
        // Back from a drawer section returns to the feed without finishing; only a second back,
        // from the feed, finishes the activity.
        main.onBackPressed();
        settle();
        assertTrue(shown(main) instanceof NewsFeedFragment);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void novedadPopupShowsTheLatestNovedad() throws Exception {
        signIn("patrocinador");
        Launcher.launchApp();
        // dialog waits for a showing MaterialDialog with exactly this title and returns null if
        // none appears, hence the assertNotNull.
        MaterialDialog popup = dialog("Nuevo plan de bonos");
        assertNotNull(popup);
        assertEquals("Desde este mes los bonos de liderazgo se pagan cada semana.",
                ((TextView) popup.findViewById(R.id.description)).getText().toString());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.image).getVisibility());
    }

    @Test
    public void homeFeedOpensThePost() throws Exception {
        signIn("patrocinador");
        MainActivity main = (MainActivity) Launcher.launchApp();
        View feed = shown(main).getView();
        // The feed loads asynchronously, so the fragment's visible texts are polled until the
        // seeded post title appears.
        assertTrue(waitFor(() -> Launcher.visibleTexts(feed).contains("Café de altura")));
        findText(feed, "Café de altura").performClick();
        // A click only records the start intent in the shadow; getNextStartedActivity pops it so
        // its extras can be checked before the intent is followed.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("11", open.getStringExtra("biz_id"));
        assertEquals("2", open.getStringExtra("post_id"));
        PostActivity post = (PostActivity) Launcher.follow(open);
        assertTrue(waitFor(() -> Launcher.visibleTexts(post.getWindow().getDecorView())
                .containsAll(Arrays.asList("Café Andino", "Café de altura",
                        "Prueba nuestro café de Loja, tostado esta semana."))));
        // 13 is the count expected after this single opening, so a screen that reports the view
        // twice, or not at all, fails here.
        assertEquals(13, backend.find("posts", "id", "2").getInt("views"));
    }

    @Test
    public void checkForUpdateSaysUpToDateForTheRegisteredVersion() throws Exception {
        signIn("patrocinador");
        // A device row at version 1.0, matching the header's V. 1.0, makes the check answer up to
        // date; MainRulesTest raises the configured version to reach the other branch.
        backend.insert("user_devices", Backend.json("user_id", "1", "device_id", DEVICE, "version", "1.0"));
        MainActivity main = (MainActivity) Launcher.launchApp();
        // Tapping the version label in the drawer header starts the update check.
        versionLabel(main).performClick();
        MaterialDialog reply = dialog(main.getString(R.string.updated));
        assertNotNull(reply);
        assertEquals(main.getString(R.string.using_current_version), reply.getContentView().getText().toString());
    }

    @Test
    public void logOutClearsEverythingAndTheNextLaunchAsksToSignIn() throws Exception {
        signIn("patrocinador");
        // A device row has to exist for logout to take the full path; without one, MainRulesTest
        // shows that the session ends but the server token is kept.
        backend.insert("user_devices", Backend.json("user_id", "1", "device_id", DEVICE, "version", "1.0"));
        // A cached Newsfeed row is saved so the test can show that logout empties the local table.
        new Newsfeed().save();
        // The recorder is installed before launch, so the unregister emit lands in it and not in a
        // real connection.
        RecordingSocket socket = recordSocket();
        MainActivity main = (MainActivity) Launcher.launchApp();
        main.onNavigationItemSelected(drawerItem(main, R.id.nav_logout));
        // waitAdvancing moves the main looper's clock while it polls, so any delayed main-looper
        // work in the logout chain gets to run before the check.
        assertTrue(waitAdvancing(main::isFinishing));
        assertNull(backend.find("user_devices", "device_id", DEVICE));
        // The user row is expected to stay, with its auth token blanked to an empty string.
        assertEquals("", backend.find("users", "id", "1").getString("auth_token"));
        assertEquals(0, cachedRows(Newsfeed.class));
        // RecordingSocket joins the event name and its arguments with spaces, so this is the
        // unregister event sent with user id 1.
        assertTrue(socket.emitted.contains("unregister 1"));
        assertFalse(new SessionManager(context()).isLoggedIn());
        // A new launch after logout has to land on LoginActivity, so the cleared session also
        // holds for a fresh SessionManager.
        assertEquals(LoginActivity.class, Launcher.launchApp().getClass());
    }

    @Test
    public void firstLocationFixRegistersTheDevice() throws Exception {
        signIn("patrocinador");
        // Location and phone permissions are granted before launch so the app can take location
        // fixes.
        grantPermissions();
        Launcher.launchApp();
        // No device row exists until the first fix arrives, so it is this simulated network fix
        // that starts registration.
        fix(-2.17, -79.92);
        assertTrue(waitFor(() -> backend.find("user_devices", "device_id", DEVICE) != null));
        JSONObject device = backend.find("user_devices", "device_id", DEVICE);
        assertEquals("1", device.getString("user_id"));
        assertEquals("0991234567", device.getString("phone"));
        // The latitude is stored in its string form, so -2.17 comes back as "-2.17".
        assertEquals("-2.17", device.getString("lat"));
        assertEquals("1.0", device.getString("version"));
        assertEquals(PlayServicesToken.TOKEN, device.getString("firebase_token"));
        // The device id reaches the session details only after the server replies, so it is polled
        // on its own.
        assertTrue(waitFor(() -> DEVICE.equals(new SessionManager(context()).getUserDetails().get("device_id"))));
    }

    @Test
    public void pushNotificationShowsItsDialogAndIsMarkedRead() throws Exception {
        signIn("patrocinador");
        grantPermissions();
        // Built on the app's s3 base, like the image URLs the app itself uses.
        String image = context().getString(R.string.s3) + "/photos/notificacion1.png";
        // Following the push intent starts MainActivity with the notification's extras, the way
        // opening a system notification would.
        MainActivity main = (MainActivity) Launcher.follow(push("notification").putExtra("id", "2")
                .putExtra("title", "Nueva tienda en la red").putExtra("description", "Conoce la tienda de Luis Pérez.")
                .putExtra("img_url", image).putExtra("biz_id", "10"));
        MaterialDialog d = dialog("Nueva tienda en la red");
        assertEquals("Conoce la tienda de Luis Pérez.", ((TextView) d.findViewById(R.id.description)).getText().toString());
        assertEquals(View.VISIBLE, d.findViewById(R.id.image).getVisibility());
        // Showing the dialog also marks notification 2 as read; optString returns an empty string
        // while the field is still absent, instead of throwing.
        assertTrue(waitFor(() -> backend.find("notifications", "id", "2").optString("read").equals("1")));
        // The positive button is there because biz_id is set, and it opens a browser intent for
        // that business.
        d.getActionButton(DialogAction.POSITIVE).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals("https://company.example/biz/10", browser.getDataString());
    }

    @Test
    public void pushNewsfeedOpensThatItem() throws Exception {
        signIn("patrocinador");
        grantPermissions();
        // setClass replaces MainActivity as the component but keeps the extras, so the push goes
        // through SplashActivity, which has to hand off straight to NewsfeedActivity.
        Activity screen = Launcher.follow(push("newsfeed").putExtra("newsfeed_id", "1").setClass(context(), SplashActivity.class));
        assertEquals(NewsfeedActivity.class, screen.getClass());
        assertTrue(waitFor(() -> Launcher.visibleTexts(screen.getWindow().getDecorView())
                .containsAll(Arrays.asList("Convención anual", "La convención de socios será el 20 de abril en Guayaquil."))));
    }

    @Test
    public void toolbarPublicationIsPostedToTheHomeFeed() throws Exception {
        signIn("patrocinador");
        MainActivity main = (MainActivity) Launcher.launchApp();
        View feed = shown(main).getView();
        assertTrue(waitFor(() -> Launcher.visibleTexts(feed).contains("Café de altura")));
        // menuOpens clicks the toolbar item and follows the intent it started, which gives back
        // the new form.
        PostNewsfeedActivity form = (PostNewsfeedActivity) menuOpens(main, R.id.action_add_publication);
        ((EditText) form.findViewById(R.id.title)).setText("Reunión del sábado");
        ((EditText) form.findViewById(R.id.description)).setText("Nos vemos a las 10:00 en la oficina.");
        form.findViewById(R.id.publish_btn).performClick();
        // The form is left to finish before the backend is read, so the save has happened by the
        // time of the lookup.
        assertTrue(waitFor(form::isFinishing));
        // The new post's biz object carries the signed-in user's name, so the post is filed under
        // that user.
        assertEquals("Ana Torres", backend.find("posts", "title", "Reunión del sábado").getJSONObject("biz").getString("name"));
        assertTrue(waitFor(() -> {
            List<String> texts = Launcher.visibleTexts(feed);
            // The new title has to come before the seeded one in visible order; if the older title
            // dropped out of view, its indexOf would be -1 and the wait would keep failing.
            return texts.contains("Reunión del sábado") && texts.indexOf("Reunión del sábado") < texts.indexOf("Café de altura");
        }));
    }

    @Test
    public void toolbarNotificationsListAndATapMarksRead() throws Exception {
        signIn("patrocinador");
        MainActivity main = (MainActivity) Launcher.launchApp();
        NotificationsActivity list = (NotificationsActivity) menuOpens(main, R.id.action_notifications);
        View root = list.getWindow().getDecorView();
        assertTrue(waitFor(() -> Launcher.visibleTexts(root).containsAll(Arrays.asList("Nueva tienda en la red", "Bono acreditado"))));
        // The seeded notification with this title must not be listed at all.
        assertFalse(Launcher.visibleTexts(root).contains("Bienvenido"));
        View title = findText(root, "Bono acreditado");
        RecyclerView recycler = root.findViewById(R.id.recycler_view);
        // findContainingItemView climbs from the title text to the RecyclerView's direct child,
        // which is the row that gets clicked.
        recycler.findContainingItemView(title).performClick();
        // A tapped notification leaves the list, and its read flag becomes "1" on the server.
        assertTrue(waitFor(() -> !Launcher.visibleTexts(root).contains("Bono acreditado")));
        assertEquals("1", backend.find("notifications", "id", "1").getString("read"));
    }

    @Test
    public void toolbarChatOpensTheInboxAndCountersMarkUnread() throws Exception {
        signIn("patrocinador");
        MainActivity main = (MainActivity) Launcher.launchApp();
        Menu menu = toolbarMenu(main);
        // The counters load after launch, so the icons switch to the active and unread drawables
        // later; drawableId gives 0 while an item has no icon.
        assertTrue(waitAdvancing(() -> drawableId(menu.findItem(R.id.action_notifications)) == R.drawable.baseline_notifications_active_white_48));
        assertTrue(waitAdvancing(() -> drawableId(menu.findItem(R.id.action_chat)) == R.drawable.baseline_mark_chat_unread_white_48));
        assertEquals(InboxActivity.class, menuOpens(main, R.id.action_chat).getClass());
    }

    // ---- helpers ----

    /** Like waitFor, but the main looper's clock moves on too (animations, delayed posts). */
    static boolean waitAdvancing(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms of looper time plus 20 ms of real sleep, which is 10 s of
        // looper time and 4 s of wall time.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        // One last check after the loop, so a condition that turns true during the final sleep
        // still passes.
        return condition.getAsBoolean();
    }

    /** Runs the drawer's slide frame by frame (Robolectric draws nothing, so nothing moves it on). */
    static boolean frames(DrawerLayout drawer, BooleanSupplier condition) {
        // At most 100 frames of 16 ms, about 1.6 s of looper time, with computeScroll moving the
        // slide one step each frame.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        return condition.getAsBoolean();
    }

    /** The menu of the action bar the screen shows (AppCompat's decor toolbar). */
    static Menu toolbarMenu(MainActivity main) {
        // AppCompat puts its decor toolbar under androidx.appcompat.R.id.action_bar, not under an
        // app id.
        return ((Toolbar) main.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    static Fragment shown(MainActivity main) {
        // Drawer sections are swapped into R.id.container, so this returns the current section, or
        // null before the first commit.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static MenuItem drawerItem(MainActivity main, int id) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id);
    }

    static TextView versionLabel(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.version);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The activity a toolbar item starts, built as Android would. */
    static Activity menuOpens(MainActivity main, int id) throws Exception {
        // clickMenuItem returns false when the item does not handle the click; asserting it stops
        // the test before a null intent is followed.
        assertTrue(shadowOf(main).clickMenuItem(id));
        return Launcher.follow(shadowOf(main).getNextStartedActivity());
    }

    static int drawableId(MenuItem item) {
        // getCreatedFromResId tells which drawable resource produced the icon, and a missing icon
        // gives 0 so comparisons fail instead of throwing.
        return item.getIcon() == null ? 0 : shadowOf(item.getIcon()).getCreatedFromResId();
    }

    /** The intent a push notification opens: MainActivity with the message's data as extras. */
    static Intent push(String module) {
        // Only module is set here; callers add the rest of the message's data as extras.
        return new Intent(context(), MainActivity.class).putExtra("module", module);
    }

    static void grantPermissions() {
        // Granted on the application shadow, so permission checks pass in every activity of the
        // app.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static void fix(double lat, double lng) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // A Location built this way has time 0 unless one is set, so the current time is given.
        location.setTime(System.currentTimeMillis());
        // simulateLocation delivers the fix to listeners registered with the shadowed
        // LocationManager.
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    static View findText(View v, String text) {
        // Depth-first search that returns the first TextView whose whole text equals text, or null
        // when no view matches.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The shown MaterialDialog with this title, waiting for it to appear. */
    static MaterialDialog dialog(String title) throws InterruptedException {
        // A one-element array lets the lambda hand back the match, because locals captured by a
        // lambda have to be effectively final.
        MaterialDialog[] found = new MaterialDialog[1];
        // The result of waitFor is ignored, so when no dialog appears found[0] stays null and the
        // caller asserts on it.
        waitFor(() -> {
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof MaterialDialog && d.isShowing()
                        && title.equals(((MaterialDialog) d).getTitleView().getText().toString())) {
                    // The loop does not stop at a match, so the last matching dialog in the shown
                    // list wins.
                    found[0] = (MaterialDialog) d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Rows of an ActiveAndroid table held by the com.activeandroid stand-in. */
    @SuppressWarnings("unchecked")
    static int cachedRows(Class<?> table) throws Exception {
        // Reads the private static ROWS map of com.activeandroid.Cache by reflection; it is keyed
        // by the model class's @Table name, and a missing key counts as 0 rows.
        Field rows = com.activeandroid.Cache.class.getDeclaredField("ROWS");
        rows.setAccessible(true);
        List<?> list = ((java.util.Map<String, List<?>>) rows.get(null))
                .get(table.getAnnotation(com.activeandroid.annotation.Table.class).name());
        return list == null ? 0 : list.size();
    }

    /** Play services are not on this machine: the device's FCM token, as they would hand it over. */
    @Implements(FirebaseInstanceId.class)
    public static class PlayServicesToken {
        /**
         * The device registration test expects exactly this value in the device row's
         * firebase_token.
         */
        static final String TOKEN = "fcm-token-de-prueba";

        @Implementation
        public Task<InstanceIdResult> getInstanceId() {
            // Tasks.forResult returns a Task that has already succeeded, so the app's listeners
            // get the result without any wait.
            return Tasks.forResult(new InstanceIdResult() {
                @Override
                public String getId() {
                    return "fid-de-prueba";
                }

                @Override
                public String getToken() {
                    return TOKEN;
                }
            });
        }
    }

    /** Puts a socket that records what is emitted in place of the application's socket. */
    static RecordingSocket recordSocket() throws Exception {
        RecordingSocket socket = new RecordingSocket();
        // Overwrites the private mSocket field on the application object, so context() has to be
        // the NETWORK instance for this set to succeed.
        Field f = NETWORK.class.getDeclaredField("mSocket");
        f.setAccessible(true);
        f.set(context(), socket);
        return socket;
    }

    static class RecordingSocket extends Socket {
        final List<String> emitted = new ArrayList<>();

        RecordingSocket() {
            // Socket's constructor needs a Manager; connect is overridden below to return without
            // opening it.
            super(new Manager(URI.create("http://127.0.0.1:9")), "/", new Manager.Options());
        }

        @Override
        public Socket connect() {
            return this;
        }

        @Override
        public Emitter emit(String event, Object... args) {
            // Each emit is stored as the event followed by each argument's string form,
            // space-separated, so emit("unregister", 1) records "unregister 1".
            StringBuilder s = new StringBuilder(event);
            for (Object a : args) s.append(' ').append(a);
            emitted.add(s.toString());
            // Returns this without sending anything.
            return this;
        }
    }
}
