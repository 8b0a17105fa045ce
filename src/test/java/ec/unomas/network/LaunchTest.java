package ec.unomas.network;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void freshInstallReachesLogin() throws Exception {
        Activity screen = Launcher.launchApp();
        assertEquals(LoginActivity.class, screen.getClass());
    }
}
