/*
 * Hosts NotificationsFragment in notifications_container under a titled action bar whose up arrow
 * finishes the activity.
 */
package ec.unomas.network.notifications;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import ec.unomas.network.R;

/**
 * The signed-in user's notifications (NotificationsFragment).
 */
public class NotificationsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        setTitle(R.string.title_notifications);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Adds the fragment only on first creation; after recreation the fragment manager restores
        // the existing one, and replacing it would throw away its loaded list.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.notifications_container, new NotificationsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up just finishes, returning to the screen that opened this one.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
