/*
 * Checks where the launcher lands: the log-in screen on a fresh install, and the main screen after
 * signIn. On the main screen every drawer item except log-out is selected in turn, and each must
 * leave an added fragment in the container.
 */
package ec.unomas.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

public class LaunchTest extends AppTest {

    @Test
    public void freshInstallReachesLogin() throws Exception {
        Activity screen = Launcher.launchApp();
        assertEquals(LoginActivity.class, screen.getClass());
    }

    @Test
    public void signedInLaunchOpensMainAndEveryDrawerItemItsSection() throws Exception {
        signIn("patrocinador");
        Activity screen = Launcher.launchApp();
        assertEquals(MainActivity.class, screen.getClass());
        MainActivity main = (MainActivity) screen;
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Log-out is skipped; it has no section to show.
            if (item.getItemId() == R.id.nav_logout) continue;
            main.onNavigationItemSelected(item);
            // settle lets any request a section sends on opening be answered before the fragment
            // is checked.
            settle();
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
            // The item title is the failure message, naming the section that failed.
            assertNotNull(item.getTitle().toString(), shown);
            assertTrue(item.getTitle().toString(), shown.isAdded());
        }
    }
}
