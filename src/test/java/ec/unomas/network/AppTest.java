/*
 * Shared Robolectric base for the app's tests. One Backend is started before each test class and
 * stopped after it, held in a static field every test in the class uses, and Picasso's content
 * provider is set up before each test. Helpers reset the backend's tables from the seed file, sign
 * a user in by writing the session directly, replace a route, and pump the main looper so replies
 * handled there arrive, either until a condition holds or for a fixed time.
 */
package ec.unomas.network;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.Backend;
import ec.unomas.network.utils.SessionManager;

/** Base of the app's tests: the backend stand-in runs for each test class; helpers to sign in and wait. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void setUpProviders() {
        // Picasso's provider is set up by hand before each test so screens that load images can
        // reach Picasso.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Puts the server's seed data back, so each test starts from it whatever the others changed. */
    protected static void reseed() throws Exception {
        // The relative path resolves against the working directory, so tests must run from the
        // project root.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/backend/data.json")),
                StandardCharsets.UTF_8));
        // Tables are replaced under the backend's monitor, so code locking the same object never
        // sees a half-reset set; tables absent from the seed keep their data.
        synchronized (backend) {
            for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
                String table = it.next();
                backend.db.put(table, seed.get(table));
            }
        }
    }

    protected static Context context() {
        return ApplicationProvider.getApplicationContext();
    }

    /** Signs in as the server's user, filling the session as the log-in screen does for a known device. */
    protected static JSONObject signIn(String username) throws Exception {
        JSONObject u = backend.find("users", "username", username);
        // A new token is set on the row find returned and then handed to the session.
        u.put("auth_token", Backend.newToken());
        SessionManager session = new SessionManager(context());
        session.createLoginSession(u.getString("id"), u.getString("auth_token"), username, u.getString("first_name"),
                u.getString("last_name"), u.getString("email"), u.getString("group_id"), "Socio", u.getString("phone"),
                "", u.getString("gender"), u.getString("lang"), u.getString("country_id"), "Ecuador", u.getString("avatar"));
        // setLogin marks the session as logged in, so launching the app opens the main screen, as
        // LaunchTest checks.
        session.setLogin();
        return u;
    }

    /** Runs the main looper until condition holds (network replies arrive on it), at most 10 seconds. */
    protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock deadline; each round idles the looper, checks, then sleeps 20 ms so
        // background threads can post their replies.
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        // One last idle and check after the deadline, so a reply that arrived during the final
        // sleep still counts.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** Lets pending network replies arrive for a short while. */
    protected static void settle() throws InterruptedException {
        // 25 rounds of 20 ms give about half a second, with no condition to end earlier.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Serves path with handler in the backend stand-in; returns the handler it had. */
    protected static Backend.Handler route(String path, Backend.Handler handler) {
        // Reaches the private routes map by reflection; Map.put returns the earlier handler, or
        // null if there was none.
        return ReflectionHelpers.<Map<String, Backend.Handler>>getField(backend, "routes").put(path, handler);
    }

    /** Lets the reply to the request just sent reach the main looper, removes f, then lets that reply run. */
    protected static void leaveBeforeTheReply(Fragment f) throws InterruptedException {
        // The sleep lets the reply reach the main looper's queue; commitNow removes f
        // synchronously, before idle runs that reply.
        Thread.sleep(1000);
        f.getParentFragmentManager().beginTransaction().remove(f).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <A extends Activity> A start(Class<A> cls) {
        return start(cls, new Intent(context(), cls));
    }

    protected static <A extends Activity> A start(Class<A> cls, Intent intent) {
        // setup moves the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
