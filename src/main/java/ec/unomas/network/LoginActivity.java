/*
 * Collects the username and password, posts them with the device's ANDROID_ID to the login
 * endpoint, and routes the user by the reply; a second action posts the username to request a
 * password-reset code. Both requests go through the queue from NETWORK.requestQueue and flatten
 * the JSON reply into a string map with toMap. Each one shows a toast on a status other than "OK",
 * on a parse error or on a network error. Each request opens a non-cancelable progress dialog
 * through showProgress, and its callbacks dismiss it.
 */
package ec.unomas.network;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.network.utils.SessionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log-in form. A successful reply fills the session; a device the server does not know goes to
 * NewDeviceActivity, otherwise the session is marked logged in and MainActivity opens.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText _usernameText;
    private EditText _passwordText;
    private Button _loginButton;
    /**
     * Replaced on every showProgress call; the callbacks dismiss whichever dialog is current.
     */
    private ProgressDialog progressDialog;
    /**
     * Base API URL from resources; endpoint paths such as "login" are appended to it directly, so
     * any separating slash has to be part of this value.
     */
    private String host;
    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        host = getString(R.string.api_url);
        session = new SessionManager(getApplicationContext());

        _usernameText = findViewById(R.id.username);
        _passwordText = findViewById(R.id.password);
        _loginButton = findViewById(R.id.login_button);

        // Prefills the username when the opening screen passes one in.
        if (getIntent().hasExtra("username")) {
            _usernameText.setText(getIntent().getStringExtra("username"));
        }

        _loginButton.setOnClickListener(v -> login());

        findViewById(R.id.link_signup).setOnClickListener(v ->
                startActivity(new Intent(getApplicationContext(), SingupActivity.class)));

        findViewById(R.id.link_forgot_password).setOnClickListener(v -> requestCode());
    }

    /**
     * Validates the input, disables the button and posts the credentials; both reply callbacks
     * enable the button again, so this button sends one login request at a time.
     */
    public void login() {
        // The username is trimmed, but the password is sent exactly as typed, spaces included.
        String username = _usernameText.getText().toString().trim();
        String password = _passwordText.getText().toString();

        _usernameText.setError(null);
        _passwordText.setError(null);
        boolean valid = true;
        if (username.isEmpty()) {
            _usernameText.setError(getString(R.string.error_field_required));
            valid = false;
        }
        if (password.isEmpty()) {
            _passwordText.setError(getString(R.string.error_field_required));
            valid = false;
        }
        // Both fields are checked before returning, so both errors can show at once.
        if (!valid) return;

        _loginButton.setEnabled(false);
        showProgress(getString(R.string.logging_in));

        // The ANDROID_ID goes to the server, whose reply decides through new_device whether this
        // device is treated as new.
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        RequestQueue queue = NETWORK.requestQueue(this);
        StringRequest sr = new StringRequest(Request.Method.POST, host + "login", response -> {
            progressDialog.dismiss();
            _loginButton.setEnabled(true);
            try {
                // toMap turns every value into a string, so the nested user object arrives as JSON
                // text and is parsed a second time, and new_device arrives as text for
                // parseBoolean.
                Map<String, String> map = toMap(new JSONObject(response));
                if ("OK".equals(map.get("status"))) {
                    Map<String, String> u = toMap(new JSONObject(map.get("user")));
                    session.createLoginSession(u.get("_id"), u.get("auth_token"), u.get("username"),
                            u.get("first_name"), u.get("last_name"), u.get("email"), u.get("group_id"),
                            u.get("group_name"), u.get("phone"), u.get("device_id"), u.get("gender"),
                            u.get("lang"), u.get("country_id"), u.get("country_name"), u.get("avatar"));
                    // Beyond the fixed fields above, every key of the user object is also stored
                    // under its own name, including keys that call does not list.
                    for (Map.Entry<String, String> e : u.entrySet()) session.setValue(e.getKey(), e.getValue());

                    Intent i;
                    // parseBoolean gives false for a missing value or anything other than "true",
                    // so only an explicit true goes to NewDeviceActivity, and the session is then
                    // not marked logged in.
                    if (Boolean.parseBoolean(map.get("new_device"))) {
                        i = new Intent(getApplicationContext(), NewDeviceActivity.class);
                    } else {
                        session.setLogin();
                        i = new Intent(getApplicationContext(), MainActivity.class);
                    }
                    startActivity(i);
                    // Finishing here removes the login screen, so Back from the next screen does
                    // not return to it.
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // A reply that is not the expected JSON, such as one without a user object, shows
                // the same message as a network failure.
                Toast.makeText(getApplicationContext(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            _loginButton.setEnabled(true);
            Toast.makeText(getApplicationContext(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("username", username);
                params.put("password", password);
                // A null ANDROID_ID is sent as an empty string rather than being left out.
                params.put("device_id", deviceId == null ? "" : deviceId);
                return params;
            }
        };
        // With a retry count of 0, a failed login POST is not sent again.
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(sr);
    }

    /**
     * Asks the server to send a reset code to the account named in the username field, then opens
     * ResetPasswordActivity for the address the code went to.
     */
    private void requestCode() {
        String username = _usernameText.getText().toString().trim();
        _usernameText.setError(null);
        // Only the username field is required; its value goes out under the "email" parameter.
        if (username.isEmpty()) {
            _usernameText.setError(getString(R.string.error_field_required));
            return;
        }

        showProgress(getString(R.string.sending_code));

        RequestQueue queue = NETWORK.requestQueue(this);
        StringRequest sr = new StringRequest(Request.Method.POST, host + "password/code", response -> {
            progressDialog.dismiss();
            try {
                Map<String, String> map = toMap(new JSONObject(response));
                if ("OK".equals(map.get("status"))) {
                    Intent i = new Intent(getApplicationContext(), ResetPasswordActivity.class);
                    // The reset screen gets the address from the reply, not from the field, and is
                    // told the code went by email.
                    i.putExtra("email", map.get("email"));
                    i.putExtra("target", "email");
                    startActivity(i);
                } else {
                    Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", username);
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(sr);
    }

    /**
     * Flattens one level of a JSON object; getString returns numbers, booleans and nested objects
     * or arrays as their text, which is why callers parse nested values again.
     */
    private Map<String, String> toMap(JSONObject obj) throws JSONException {
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, obj.getString(key));
        }
        return map;
    }

    /**
     * Builds a new indeterminate dialog on each call, with a transparent window background;
     * neither Back nor a touch outside closes it, so only the request callbacks do.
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
}
