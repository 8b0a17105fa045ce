/*
 * Resets a password with an emailed or texted security code. If the screen is started with an
 * "email" extra, the email field is hidden, and that email plus the "target" extra are used.
 * Otherwise the user types the email. reset validates every field, shows a blocking progress
 * dialog and runs ResetTask, which POSTs the email, code and new password as JSON to the api_url
 * resource plus "reset". If the server answers status "OK", LoginActivity opens and this screen
 * finishes. Otherwise ShowMessage.danger shows the error, and the button is enabled again.
 */
package ec.unomas.network;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.textfield.TextInputLayout;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import ec.unomas.network.utils.ShowMessage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends AppCompatActivity {

    @BindView(R.id.email_wrapper) TextInputLayout email_wrapper;
    @BindView(R.id.email) EditText _emailText;
    @BindView(R.id.security_code) EditText _codeText;
    @BindView(R.id.password) EditText _passwordText;
    @BindView(R.id.confirm_password) EditText _confirmPasswordText;
    @BindView(R.id.reset_password_button) Button _resetButton;

    private ResetTask mResetTask = null;
    private ProgressDialog progressDialog;
    private String host;
    /**
     * An empty _email means no email came in the intent, so the typed field is used and validated.
     * _target selects the text of the info dialog.
     */
    private String _email = "";
    private String _target = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        host = getString(R.string.api_url);
        ButterKnife.bind(this);

        if(getIntent().hasExtra("email")) {
            email_wrapper.setVisibility(View.GONE);
            _email = getIntent().getStringExtra("email");
            _target = getIntent().getStringExtra("target");
        }

        // The info icon opens a dialog explaining where the code was sent.
        findViewById(R.id.info).setOnClickListener(v -> showCodeInfo());

        _resetButton.setOnClickListener(v -> reset());
    }

    private void showCodeInfo() {

        // Only a target of exactly "email" gets the email text. Any other value, including the
        // default "" when no extras were passed, gets the phone text.
        if (_target.equals("email")) {
            new MaterialDialog.Builder(this)
                .title(R.string.nota)
                .content(R.string.code_info)
                .positiveText(R.string.close)
                .show();
        } else {
            new MaterialDialog.Builder(this)
                .title(R.string.nota)
                .content(R.string.code_info_phone)
                .positiveText(R.string.close)
                .show();
        }
    }

    public void reset() {
        if (!validate()) {
            onSendFailed();
            return;
        }

        // Disabled until onSendSuccess or onSendFailed, so a second task cannot start while one is
        // running.
        _resetButton.setEnabled(false);

        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.resetting));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // The intent email wins over the field, which is hidden in that case.
        String email = _email.equals("")? _emailText.getText().toString().trim() : _email;
        String code = _codeText.getText().toString().trim();
        String password = _passwordText.getText().toString().trim();

        mResetTask = new ResetTask(email, code, password);
        mResetTask.execute((Void) null);
    }

    public void onSendSuccess() {
        _resetButton.setEnabled(true);
        finish();
    }

    public void onSendFailed() {
        _resetButton.setEnabled(true);
    }

    /**
     * Checks every field instead of stopping at the first problem, so all empty fields show their
     * errors at once. The email field is skipped when the email came from the intent.
     */
    public boolean validate() {
        boolean valid = true;

        if(_email.equals("")) {
            String email = _emailText.getText().toString().trim();
            _emailText.setError(null);
            if (email.isEmpty()) {
                valid = false;
                _emailText.setError(getString(R.string.error_field_required));
            }
        }

        String code = _codeText.getText().toString().trim();
        _codeText.setError(null);
        if (code.isEmpty()) {
            valid = false;
            _codeText.setError(getString(R.string.error_field_required));
        }

        String password = _passwordText.getText().toString().trim();
        _passwordText.setError(null);
        if (password.isEmpty()) {
            valid = false;
            _passwordText.setError(getString(R.string.error_field_required));
        }

        String confirmPassword = _confirmPasswordText.getText().toString().trim();
        _confirmPasswordText.setError(null);
        // Passwords are compared after trimming. For example, "abc " and "abc" match, and the
        // trimmed value is also what gets sent. The mismatch check runs only when the confirmation
        // is not empty.
        if (confirmPassword.isEmpty()) {
            valid = false;
            _confirmPasswordText.setError(getString(R.string.error_field_required));
        } else if (!password.equals(confirmPassword)) {
            valid = false;
            _confirmPasswordText.setError(getString(R.string.error_password_not_match));
        }

        return valid;
    }

    private class ResetTask extends AsyncTask<Void, Void, Boolean> {
        private String code;
        private String error;
        private String email;
        private String password;

        /**
         * Values are trimmed again here, although reset already passes trimmed text.
         */
        ResetTask(String email, String code, String password) {
            this.email = email.trim();
            this.code = code.trim();
            this.password = password.trim();
            this.error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            if(!error.equals(""))
                return false;

            try {
                JSONObject json = new JSONObject();
                json.put("email", email);
                json.put("code", code);
                json.put("password", password);

                HttpClient httpClient = HttpClientBuilder.create().build();
                String url = host + "reset";
                HttpPost request = new HttpPost(url);
                StringEntity entity = new StringEntity(json.toString(),"UTF-8");
                request.setEntity(entity);
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");
                HttpResponse response = httpClient.execute(request);

                int status = response.getStatusLine().getStatusCode();

                // The body is parsed only on HTTP 200. Any other status sets the conection_error
                // text and falls through to return false.
                if(status == 200) {
                    // Obtain the response string
                    String body = EntityUtils.toString(response.getEntity());
                    JSONObject result = new JSONObject(body);

                    // Parse the response
                    Iterator<String> iterator = result.keys();
                    Map<String,String> map = new HashMap<>();

                    while(iterator.hasNext()){
                        String key = iterator.next();
                        map.put(key, result.getString(key) );
                    }

                    // "OK".equals is null-safe, so a response without a "status" key takes the
                    // else branch instead of throwing.
                    if("OK".equals(map.get("status"))) {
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
                error = getResources().getString(R.string.error_conexion);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } catch (IOException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } catch (JSONException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the UI thread. It clears the task reference and dismisses the dialog before
            // branching.
            mResetTask = null;
            progressDialog.dismiss();

            if (success) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_now), Toast.LENGTH_SHORT).show();

                // Go to the login activity and finish this one
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                // LoginActivity starts first, and then onSendSuccess finishes this screen, so Back
                // from the login screen does not return to the reset form.
                startActivity(intent);

                onSendSuccess();
            } else {

                // The message is attached to the activity's root content view.
                ShowMessage.danger(error, findViewById(android.R.id.content));
                onSendFailed();
            }
        }

        @Override
        protected void onCancelled() {
            // The cancelled path re-enables the button without showing any message.
            mResetTask = null;
            progressDialog.dismiss();
            onSendFailed();
        }
    }

}
