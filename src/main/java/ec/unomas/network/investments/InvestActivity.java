/*
 * Shows one investment taken from the launching intent (name, description, available and total
 * units, image) and lets the user buy a quantity of it. The buy button checks that the typed
 * quantity is from 1 to disponible. When it is, it starts VoucherPicker with the auth token,
 * source "InvestActivity" and the quantity. The activity registers itself on the NETWORK
 * application as investActivity, and the voucher flow then calls uploadVoucher. That method POSTs
 * the voucher and purchase to uploads/voucher/inversion behind a progress dialog and closes the
 * activity on an OK status.
 */
package ec.unomas.network.investments;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.banks.VoucherPicker;
import ec.unomas.network.models.User;
import ec.unomas.network.utils.SessionManager;
import ec.unomas.network.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One investment the user holds none of yet (extras from MyInvestmentsFragment). The user buys a
 * quantity of it with a bank deposit voucher.
 */
public class InvestActivity extends AppCompatActivity {
    private NETWORK unomas;
    /**
     * inversion_id comes from the "id" extra and is sent with the purchase.
     */
    private String host, inversion_id;
    /**
     * Units still available, from the "disponible" extra; the default of 0 makes every positive
     * quantity too large.
     */
    private int disponible;
    /**
     * Created by showProgress and dismissed by both response listeners.
     */
    private ProgressDialog progressDialog;
    private User usuario = new User();
    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invest);
        unomas = (NETWORK) getApplication();
        // Lets the voucher flow reach this instance and call uploadVoucher.
        unomas.investActivity = this;
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);

        inversion_id = getIntent().getStringExtra("id");
        disponible = getIntent().getIntExtra("disponible", 0);
        setTitle(getIntent().getStringExtra("name"));
        ((TextView) findViewById(R.id.name)).setText(getIntent().getStringExtra("name"));
        ((TextView) findViewById(R.id.description)).setText(getIntent().getStringExtra("description"));
        ((TextView) findViewById(R.id.disponibles)).setText(getString(R.string.disponibles) + ": " + disponible + " "
                + getString(R.string.of) + " " + getIntent().getIntExtra("total", 0));
        // The image file name is appended to the s3 base under /servicios/; a default image is
        // shown if loading fails.
        Picasso.get().load(getString(R.string.s3) + "/servicios/" + getIntent().getStringExtra("image"))
                .placeholder(R.drawable.baseline_timelapse_black_48)
                .error(R.mipmap.default_image)
                .into((ImageView) findViewById(R.id.image));

        EditText cantidad = findViewById(R.id.cantidad);
        findViewById(R.id.buy_btn).setOnClickListener(v -> {
            String txt = cantidad.getText().toString().trim();
            // Empty input is rejected before it is parsed.
            if (txt.isEmpty()) {
                Toast.makeText(getApplicationContext(), getString(R.string.ingrese_la_cantidad), Toast.LENGTH_SHORT).show();
                return;
            }
            int amount = Integer.parseInt(txt);
            // Example with disponible 5: 0 is rejected as invalid, 7 exceeds the available units,
            // and 3 starts the voucher picker with cantidad 3.
            if (amount <= 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.cantidad_no_valida), Toast.LENGTH_SHORT).show();
            } else if (amount > disponible) {
                Toast.makeText(getApplicationContext(), getString(R.string.quantity_exceeds_available), Toast.LENGTH_SHORT).show();
            } else {
                Bundle args = new Bundle();
                args.putString("source", "InvestActivity");
                args.putInt("cantidad", amount);
                VoucherPicker.start(this, usuario.getAuthToken(), args);
            }
        });
    }

    /**
     * Each call builds a new indeterminate dialog with a transparent window background and keeps
     * it in progressDialog for the listeners to dismiss; neither back nor an outside touch closes
     * it.
     */
    public void showProgress(String text) {
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(text);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Called by AddVoucherFragment (source "InvestActivity"): buys cantidad units of this
     * investment with the deposit voucher.
     */
    public void uploadVoucher(String path, String nro, String bank_id, int cantidad) {
        showProgress(getResources().getString(R.string.enviando_baucher));
        String url = host + "uploads/voucher/inversion";
        RequestQueue queue = NETWORK.requestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            // Dismissed first, so every outcome, including a parse failure, clears the dialog.
            progressDialog.dismiss();
            try {
                JSONObject json = new JSONObject(response);
                // On OK the activity closes; otherwise the server's error text is shown and the
                // user stays on this screen.
                if (json.getString("status").equals("OK")) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), json.getString("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The shared voucher fields come from Utils.voucherParams, and the investment id
                // and quantity are added to them.
                Map<String, String> params = Utils.voucherParams(usuario.getAuthToken(), path, nro, bank_id);
                params.put("inversion_id", inversion_id);
                params.put("cantidad", String.valueOf(cantidad));
                return params;
            }
        };
        // No retries, so a failure reaches the error listener once, and that listener dismisses
        // the dialog.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }
}
