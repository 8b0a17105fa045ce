/*
 * Lets the user fill in the spouse form and send it to the server. onCreate reads the session
 * token, binds the six fields and calls loadData, whose reply may fill them in. save checks the
 * two required names, then posts all six trimmed fields with the token. On success it asks the
 * registered ConyugeActivity to reload, if that screen is still open, before closing, so the
 * previous screen shows the new data. Both replies are flattened with toMap before they are read.
 */
package ec.unomas.network.backoffice;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.models.User;
import ec.unomas.network.utils.SessionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates or updates the spouse record of the signed-in user. The form is prefilled from
 * network/conyuge when a record exists; saving posts network/conyuge/save and reloads
 * ConyugeActivity.
 */
public class EditConyugeActivity extends AppCompatActivity {

    /**
     * The application object; save uses it to reach the open ConyugeActivity.
     */
    private NETWORK unomas;
    SessionManager session;
    /**
     * Holds only the auth token, read once in onCreate and sent with both requests.
     */
    private User usuario = new User();
    /**
     * Only save shows this dialog, and both of its callbacks dismiss it.
     */
    private ProgressDialog progressDialog;
    private String host;
    private EditText cedula, first_name, last_name, email, phone, born;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_conyuge);
        unomas = (NETWORK) getApplication();
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);

        cedula = (EditText) findViewById(R.id.cedula);
        first_name = (EditText) findViewById(R.id.first_name);
        last_name = (EditText) findViewById(R.id.last_name);
        email = (EditText) findViewById(R.id.email);
        phone = (EditText) findViewById(R.id.phone);
        born = (EditText) findViewById(R.id.born);
        Button save = (Button) findViewById(R.id.save);
        save.setOnClickListener(v -> save());

        // Runs without a progress dialog, so the user can already type; a late reply overwrites
        // whatever was typed.
        loadData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the form without saving.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog cannot be cancelled by back or by touch, so the form stays blocked until the
     * request's callback dismisses it.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Prefills the form with the current record. A non-OK reply means there is none yet, and the
     * form stays empty.
     */
    private void loadData() {
        RequestQueue queue = NETWORK.requestQueue(getApplicationContext());
        StringRequest postRequest = new StringRequest(Request.Method.POST, host + "network/conyuge",
                response -> {
                    try {
                        Map<String, String> map = toMap(new JSONObject(response));
                        // Comparing from the literal treats a reply without a status like one
                        // without a record, instead of failing.
                        if ("OK".equals(map.get("status"))) {
                            // toMap turns nested objects into their JSON text, so the spouse
                            // record is parsed a second time here.
                            Map<String, String> conyuge = toMap(new JSONObject(map.get("conyuge")));
                            cedula.setText(conyuge.get("cedula"));
                            first_name.setText(conyuge.get("first_name"));
                            last_name.setText(conyuge.get("last_name"));
                            email.setText(conyuge.get("email"));
                            phone.setText(conyuge.get("phone"));
                            born.setText(conyuge.get("born"));
                        }
                    } catch (JSONException e) {
                        // A reply that is not valid JSON is only logged, and the form stays empty.
                        e.printStackTrace();
                    }
                },
                error -> {
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        // No retries, so each load or save is sent only once.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(postRequest);
    }

    private void save() {
        // Only the first empty required field gets an error, first name before last name; the
        // other four fields may be blank.
        if (first_name.getText().toString().trim().isEmpty()) {
            first_name.setError(getString(R.string.campo_requerido));
            return;
        }
        if (last_name.getText().toString().trim().isEmpty()) {
            last_name.setError(getString(R.string.campo_requerido));
            return;
        }
        // Shown before queueing; both callbacks dismiss it first, so it closes whatever the
        // outcome.
        showProgress(getString(R.string.guardando));
        RequestQueue queue = NETWORK.requestQueue(getApplicationContext());
        StringRequest postRequest = new StringRequest(Request.Method.POST, host + "network/conyuge/save",
                response -> {
                    progressDialog.dismiss();
                    try {
                        Map<String, String> map = toMap(new JSONObject(response));
                        if (map.get("status").equals("OK")) {
                            Toast.makeText(getApplicationContext(), getString(R.string.guardado), Toast.LENGTH_SHORT).show();
                            // The other screen may already be gone or closing, so it is only
                            // reloaded while it is still alive.
                            if (unomas.conyugeActivity != null && !unomas.conyugeActivity.isFinishing()) {
                                unomas.conyugeActivity.loadData();
                            }
                            // Closes only on success; after a server error the form stays open
                            // with its values so the user can correct them.
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // Every field is sent, even when empty; the server gets "" for blank optional
                // fields.
                params.put("cedula", cedula.getText().toString().trim());
                params.put("first_name", first_name.getText().toString().trim());
                params.put("last_name", last_name.getText().toString().trim());
                params.put("email", email.getText().toString().trim());
                params.put("phone", phone.getText().toString().trim());
                params.put("born", born.getText().toString().trim());
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(postRequest);
    }

    /**
     * Flattens one level, reading every value with getString, so nested objects and arrays come
     * back as JSON text. Example: {"status":"OK","conyuge":{"cedula":"1"}} gives status "OK" and
     * conyuge "{\"cedula\":\"1\"}".
     */
    private Map<String, String> toMap(JSONObject object) throws JSONException {
        Iterator<String> keys = object.keys();
        Map<String, String> map = new HashMap<>();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, object.getString(key));
        }
        return map;
    }
}
