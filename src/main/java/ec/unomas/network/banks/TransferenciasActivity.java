/*
 * Only inflates activity_transferencias and sets the bank transfers title; it sends no requests
 * and keeps no state, leaving all work to the hosted fragment.
 */
package ec.unomas.network.banks;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ec.unomas.network.R;

/**
 * Hosts TransferenciasBancariasFragment, which reads the extras "type" (and "biz_id" when type is
 * "biz") from this activity's intent.
 */
public class TransferenciasActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transferencias);
        setTitle(getString(R.string.bank_transfers));
    }
}
