/*
 * Confirms the current device with a six-character code. It takes the user id, auth token and
 * email stored by SessionManager. A tap on the button validates the code, shows a blocking
 * progress dialog and runs NewDeviceTask, which POSTs the id, token and code as JSON to the
 * api_url resource plus "devices/store". If the server answers status "OK", the session is marked
 * as logged in and MainActivity opens in place of this screen. Otherwise a toast shows the
 * server's error or the exception message, and the button is enabled again.
 */
package ec.unomas.network;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import ec.unomas.network.models.User;
import ec.unomas.network.utils.SessionManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewDeviceActivity extends AppCompatActivity {

    /**
     * Filled by ButterKnife.bind in onCreate; these views are null before that call.
     */
    @BindView(R.id.code) EditText _codeText;
    @BindView(R.id.new_device_button) Button _newDeviceButton;
    @BindView(R.id.textView2) TextView _mensaje;

    // To access Shared Preferences
    SessionManager session;

    private NewDeviceTask mNewDeviceTask = null;
    private ProgressDialog progressDialog;
    private User usuario = new User();
    private String host;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_device);

        // Concatenated directly with "devices/store", so the resource must already end with the
        // path separator.
        host = getString(R.string.api_url);

        // Session Manager
        session = new SessionManager(getApplicationContext());

        // Obtain user data from the session manager
        HashMap<String, String> user = session.getUserDetails();
        // The email read here is used in onCreate below, so the session must hold one by the time
        // this screen opens.
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        usuario.setEmail(user.get("email"));

        // Must run after setContentView and before _mensaje is touched below.
        ButterKnife.bind(this);

        // The layout's default message stays for emails containing "@gmail"; any other email gets
        // the p_new_device2 text instead.
        if (!usuario.getEmail().contains("@gmail")) {
            _mensaje.setText(getResources().getString(R.string.p_new_device2));
        }

        _newDeviceButton.setOnClickListener(v -> confirm());
    }

    public void confirm() {
        if (!validate()) {
            onConfirmationFailed();
            return;
        }

        // Disabled so a second tap cannot start a second task while one is running. onSendSuccess
        // and onConfirmationFailed enable it again.
        _newDeviceButton.setEnabled(false);

        // The dialog cannot be cancelled by the user; only onPostExecute or onCancelled dismisses
        // it.
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.confirming));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        String code = _codeText.getText().toString().trim();

        mNewDeviceTask = new NewDeviceTask(code);
        mNewDeviceTask.execute((Void) null);
    }

    /**
     * Finishing after startActivity removes this screen from the back stack, so Back from
     * MainActivity does not return here.
     */
    public void onSendSuccess() {
        _newDeviceButton.setEnabled(true);
        // Finish the Activity and go to the Main Activity
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        // Close this activity
        finish();
    }

    public void onConfirmationFailed() {
        _newDeviceButton.setEnabled(true);
    }

    /**
     * Clears any old error first, then checks the trimmed text. For example, " 12345 " trims to 5
     * characters and gets error_invalid_code, while an empty field gets error_field_required. Only
     * the length is checked, so "abc123" passes.
     */
    public boolean validate() {
        boolean valid = true;

        String code = _codeText.getText().toString().trim();
        _codeText.setError(null);

        if (code.isEmpty()) {
            valid = false;
            _codeText.setError(getString(R.string.error_field_required));
        } else if (code.length() != 6 ) {
            valid = false;
            _codeText.setError(getString(R.string.error_invalid_code));
        }

        return valid;
    }

    /**
     * Inner class that reads the outer usuario, host, session and progressDialog. error carries
     * the text shown in the failure toast.
     */
    private class NewDeviceTask extends AsyncTask<Void, Void, Boolean> {
        private String code;
        private String error;

        NewDeviceTask(String code) {
            this.code = code.trim();
            this.error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            if(!error.equals(""))
                return false;

            try {
                JSONObject json = new JSONObject();
                json.put("user_id", usuario.getId());
                json.put("token", usuario.getAuthToken());
                json.put("code", code);

                // A new client is built for each request; the call blocks this background thread
                // until the response arrives.
                HttpClient httpClient = HttpClientBuilder.create().build();
                String url = host + "devices/store";
                Log.e("URL", url);
                HttpPost request = new HttpPost(url);
                StringEntity entity = new StringEntity(json.toString(),"UTF-8");
                request.setEntity(entity);
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");
                HttpResponse response = httpClient.execute(request);

                int status = response.getStatusLine().getStatusCode();

                // The body is parsed only on HTTP 200. Any other status sets the conection_error
                // text and falls through to the final return false.
                if(status == 200) {
                    // Obtain the response string
                    String body = EntityUtils.toString(response.getEntity());
                    JSONObject result = new JSONObject(body);

                    // Parse the response
                    Iterator<String> iterator = result.keys();
                    // Every top-level value is read as a string, so success means the "status" key
                    // holds exactly "OK". Any other value returns false, with the "error" value as
                    // the message.
                    Map<String,String> map = new HashMap<>();

                    while(iterator.hasNext()){
                        String key = iterator.next();
                        map.put(key, result.getString(key) );
                    }

                    if(map.get("status").equals("OK")) {
                        return true;
                    } else {
                        error = map.get("error");
                        return false;
                    }

                } else {
                    error = getResources().getString(R.string.conection_error);
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                error = e.getMessage();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                error = e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
                error = e.getMessage();
            } catch (JSONException e) {
                e.printStackTrace();
                error = e.getMessage();
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the UI thread. It clears the task reference and dismisses the dialog before
            // branching, so both outcomes leave the screen ready for another try.
            mNewDeviceTask = null;
            progressDialog.dismiss();

            if (success) {
                // Update the shared preferences
                session.setLogin();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.device_stored), Toast.LENGTH_SHORT).show();
                onSendSuccess();
            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                onConfirmationFailed();
            }
        }

        @Override
        protected void onCancelled() {
            // The cancelled path ends like a failure, but without a toast.
            mNewDeviceTask = null;
            progressDialog.dismiss();
            onConfirmationFailed();
        }
    }
}
