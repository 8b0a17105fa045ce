/*
 * Shows one investment's name as the screen title and label, and the held count from the launching
 * Intent. It also registers itself on the shared application object so other code can reach this
 * screen.
 */
package ec.unomas.network.investments;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;

/**
 * What the user holds of one investment (extras "inversion_id", "name", "adquirido"), with the
 * earnings list (GananciasFragment) below.
 */
public class InvestmentActivity extends AppCompatActivity {
    private NETWORK unomas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_investment);
        // The cast assumes the app's Application class is NETWORK; any other class throws
        // ClassCastException here.
        unomas = (NETWORK) getApplication();
        // Publishes this instance on the application object, where other code holding the
        // application can reach it.
        unomas.investmentActivity = this;
        String name = getIntent().getStringExtra("name");
        setTitle(name);
        ((TextView) findViewById(R.id.name)).setText(name);
        ((TextView) findViewById(R.id.adquirido)).setText(getIntent().getIntExtra("adquirido", 0) + " " + getString(R.string.adquiridos));
    }
}
