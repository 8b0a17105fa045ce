/*
 * Covers the other branches of the main screen's flows: an outdated registered version, an expired
 * token during device registration, logout for a device with no row, a notification with neither
 * image nor link, a launch with nobody signed in, and speech failing without credentials. It
 * reuses MainJobsTest's reset, its static helpers and its FCM shadow.
 */
package ec.unomas.network;

import static ec.unomas.network.MainJobsTest.DEVICE;
import static ec.unomas.network.MainJobsTest.dialog;
import static ec.unomas.network.MainJobsTest.drawerItem;
import static ec.unomas.network.MainJobsTest.fix;
import static ec.unomas.network.MainJobsTest.grantPermissions;
import static ec.unomas.network.MainJobsTest.push;
import static ec.unomas.network.MainJobsTest.versionLabel;
import static ec.unomas.network.MainJobsTest.waitAdvancing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import ec.unomas.network.utils.SessionManager;

/** The branches the main screen's jobs rest on. */
@Config(shadows = MainJobsTest.PlayServicesToken.class)
public class MainRulesTest extends AppTest {

    @Before
    public void freshBackendAndDevice() throws Exception {
        // The reset runs through a throwaway MainJobsTest; this works only because backend is a
        // static field shared through AppTest.
        new MainJobsTest().freshBackendAndDevice();
    }

    @Test
    public void olderRegisteredVersionIsAskedToUpdateFromTheStore() throws Exception {
        signIn("patrocinador");
        backend.insert("user_devices", Backend.json("user_id", "1", "device_id", DEVICE, "version", "1.0"));
        // Raising the configured app_version to 1.1, above the registered 1.0, makes the version
        // check ask for an update.
        backend.db.getJSONObject("config").put("app_version", "1.1");
        MainActivity main = (MainActivity) Launcher.launchApp();
        versionLabel(main).performClick();
        MaterialDialog d = dialog(main.getString(R.string.need_update));
        assertNotNull(d);
        // The positive button opens the store listing for the app's package.
        d.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=ec.unomas.network",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void expiredSessionOnRegistrationLogsOut() throws Exception {
        signIn("patrocinador");
        // The user gets a new server token, so the token the session holds no longer matches and
        // the registration sent after the first fix is refused.
        backend.find("users", "id", "1").put("auth_token", Backend.newToken());
        grantPermissions();
        MainActivity main = (MainActivity) Launcher.launchApp();
        fix(-2.17, -79.92);
        assertTrue(waitAdvancing(main::isFinishing));
        assertFalse(new SessionManager(context()).isLoggedIn());
        assertNull(backend.find("user_devices", "device_id", DEVICE));
        // The login screen is started through the application context, so its intent is read from
        // the application's shadow, not from the activity's.
        Intent next = shadowOf((Application) context()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void unknownDeviceOnLogOutEndsTheSessionWithoutLoggingOut() throws Exception {
        // No device row is inserted, so logout finds no device: the session still ends, but the
        // server token stays as it was.
        String token = signIn("patrocinador").getString("auth_token");
        MainActivity main = (MainActivity) Launcher.launchApp();
        main.onNavigationItemSelected(drawerItem(main, R.id.nav_logout));
        assertTrue(waitAdvancing(main::isFinishing));
        assertFalse(new SessionManager(context()).isLoggedIn());
        assertEquals(token, backend.find("users", "id", "1").getString("auth_token"));
    }

    @Test
    public void notificationWithoutImageOrLinkHasOnlyClose() throws Exception {
        signIn("patrocinador");
        grantPermissions();
        Launcher.follow(push("notification").putExtra("id", "1").putExtra("title", "Bono acreditado")
                .putExtra("description", "Se acreditó tu bono de liderazgo de 25 USD."));
        MaterialDialog d = dialog("Bono acreditado");
        // Without img_url the image is gone, and without biz_id the link button is hidden, which
        // leaves only the negative close button.
        assertEquals(View.GONE, d.findViewById(R.id.image).getVisibility());
        assertEquals(View.GONE, d.getActionButton(DialogAction.POSITIVE).getVisibility());
        assertEquals(View.VISIBLE, d.getActionButton(DialogAction.NEGATIVE).getVisibility());
        assertTrue(waitFor(() -> backend.find("notifications", "id", "1").optString("read").equals("1")));
    }

    @Test
    public void signedOutMainGoesToLoginAndAsksNothing() throws Exception {
        // Started directly with no session; settle lets the redirect to login run.
        MainActivity main = start(MainActivity.class);
        settle();
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void speechWithoutCloudCredentialsLeavesTheScreenUsable() throws Exception {
        signIn("patrocinador");
        MainActivity main = (MainActivity) Launcher.launchApp();
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler is swapped so an exception on speak's background thread is collected
        // instead of ending the run; finally puts it back even if the wait throws.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            main.speak("Bienvenida");
            // Waits at most 20 s of wall time for the speech thread to end, checking every 50 ms.
            long end = System.currentTimeMillis() + 20_000;
            while (speaking() && System.currentTimeMillis() < end) Thread.sleep(50);
            settle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertFalse(speaking());
        assertTrue(crashes.isEmpty());
        assertFalse(main.isFinishing());
    }

    /** Whether speak()'s thread (fetching credentials and the speech) is still running. */
    private static boolean speaking() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // Lambda bodies run under methods named lambda$ followed by the enclosing method's
                // name, so any such frame means speak's lambda is still on some thread's stack.
                if (frame.getMethodName().startsWith("lambda$speak")) return true;
            }
        }
        return false;
    }
}
