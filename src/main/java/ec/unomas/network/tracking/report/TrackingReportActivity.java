/*
 * Shows the report screen for the tracker held in the application object. It titles the screen
 * with the report label and that tracker's name, inflates the layout, and closes itself on the
 * toolbar's up button.
 */
package ec.unomas.network.tracking.report;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;

/**
 * "report" module of AdminTrackingActivity: hosts ReportFragment for unomas.currentTracker.
 */
public class TrackingReportActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NETWORK unomas = (NETWORK) getApplication();
        // currentTracker must be set before this screen opens; if it is null, getName() throws and
        // the screen never appears.
        setTitle(getString(R.string.reporte) + " - " + unomas.currentTracker.getName());
        setContentView(R.layout.activity_tracking_report);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the screen instead of going to a declared parent, so the screen
        // below it in the task shows again.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
