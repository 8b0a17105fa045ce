/*
 * Lets the signed-in user send a free-text feedback message. Tapping the button runs validate,
 * then disables the button, shows a blocking progress dialog and starts FeedbackTask, which POSTs
 * the user id, token and message as JSON on a background thread. The task's Boolean result and its
 * error text come back on the main thread in onPostExecute. That method dismisses the dialog,
 * shows a toast and re-enables the button through onSendSuccess or onSendFailed. mFeedbackTask
 * points at the running task and is cleared when the task finishes or is cancelled.
 */
package ec.unomas.network.fragments;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import ec.unomas.network.R;
import ec.unomas.network.models.User;
import ec.unomas.network.utils.SessionManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackFragment extends Fragment{

    private Button _sendFeedbackButton;
    private EditText _messageText;

    private FeedbackTask mFeedbackTask = null;
    private String host;
    private ProgressDialog progressDialog;

    SessionManager session;

    /**
     * Filled from the session in onCreateView. FeedbackTask later reads its id and token off the
     * main thread.
     */
    private User usuario = new User();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feedback, container, false);

        // Read the stored session of the logged-in user
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();

        usuario.setId(user.get("_id"));

        usuario.setAuthToken(user.get("auth_token"));

        // API base URL. FeedbackTask appends feedback to it.
        this.host = getString(R.string.api_url);

        _messageText = (EditText) rootView.findViewById(R.id.feedback);
        _sendFeedbackButton = (Button) rootView.findViewById(R.id.send_feedback_button);
        _sendFeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });

        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_add_publication).setVisible(false);
        menu.findItem(R.id.action_notifications).setVisible(false);
        menu.findItem(R.id.action_chat).setVisible(false);
        menu.findItem(R.id.action_edit).setVisible(false);
        menu.findItem(R.id.action_mark_as_read).setVisible(false);
        menu.findItem(R.id.action_send).setVisible(false);
        menu.findItem(R.id.action_ganancias).setVisible(false);
        menu.findItem(R.id.action_conyuge).setVisible(false);
        menu.findItem(R.id.action_reportes).setVisible(false);
        menu.findItem(R.id.action_deleted_points).setVisible(false);
        menu.findItem(R.id.acciones_winner).setVisible(false);
        menu.findItem(R.id.action_scann).setVisible(false);
        menu.findItem(R.id.action_add).setVisible(false);
        menu.findItem(R.id.administration).setVisible(false);
    }

    /**
     * Disabling the button first stops repeated taps from starting a second task while one runs.
     * Every way FeedbackTask can end turns the button back on.
     */
    public void sendFeedback() {
        if (!validate()) {
            onSendFailed();
            return;
        }else{

            _sendFeedbackButton.setEnabled(false);

            showProgress(getResources().getString(R.string.sending));

            // The message is trimmed here just as in validate, so leading and trailing spaces are
            // never sent.
            String message = _messageText.getText().toString().trim();

            mFeedbackTask = new FeedbackTask(message);
            mFeedbackTask.execute((Void) null);

        }
    }

    /**
     * Clearing the field after success stops the same text from being sent again by accident.
     */
    public void onSendSuccess() {
        _sendFeedbackButton.setEnabled(true);
        _messageText.setText("");
    }

    public void onSendFailed() {
        _sendFeedbackButton.setEnabled(true);
    }

    /**
     * Clears any old error first, so a corrected field loses its message. Because the text is
     * trimmed, a message of only spaces such as "   " counts as empty and is rejected.
     */
    public boolean validate() {
        boolean valid = true;

        String message = _messageText.getText().toString().trim();

        _messageText.setError(null);

        if(message.isEmpty()){
            _messageText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        return valid;
    }

    /**
     * The user cannot close this dialog. onPostExecute and onCancelled dismiss it.
     */
    public void showProgress(final String message) {
        progressDialog = new ProgressDialog(getActivity(),
                R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public class FeedbackTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Holds the text for the failure toast. It is written on the background thread and read in
         * onPostExecute after doInBackground returns.
         */
        private String error;
        private String message;

        FeedbackTask(String message) {
            this.message = message;
            this.error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // error is empty right after construction, so this returns early only if error was
            // already set when the background work starts.
            if (!error.equals("")) return false;

            // UnsupportedEncodingException and ClientProtocolException are both subclasses of
            // IOException, so their catch clauses must come before it to compile. All four
            // failures report the error_conexion text.
            try {

                JSONObject json = new JSONObject();

                // The body looks like {"user_id":"u1","token":"t","message":"Hi"}, sent as UTF-8
                // with JSON Accept and Content-type headers.
                json.put("user_id",usuario.getId());
                json.put("token",usuario.getAuthToken());
                json.put("message",message);

                HttpClient httpclient = HttpClientBuilder.create().build();
                String URL = host+"feedback";
                Log.e("URL", URL);

                HttpPost httppost = new HttpPost(URL);
                StringEntity se = new StringEntity(json.toString(), "UTF-8");
                httppost.setEntity(se);
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");

                HttpResponse response = httpclient.execute(httppost);
                int statusCode = response.getStatusLine().getStatusCode();

                // Only an HTTP 200 reply is parsed. Any other code fails with the conection_error
                // text, whatever the body says.
                if (statusCode == 200) {
                    String responseString = EntityUtils.toString(response.getEntity());

                    JSONObject resp = new JSONObject(responseString);
                    Iterator<String> iter = resp.keys();
                    Map<String, String> map = new HashMap<String, String>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        map.put(key, resp.getString(key));
                    }

                    // A 200 reply still fails unless its status field is OK, and the server's
                    // error field then becomes the toast text.
                    if(map.get("status").equals("OK")){
                        return true;
                    }else{
                        error = map.get("error");
                        return false;
                    }

                }else{
                    error = getResources().getString(R.string.conection_error);
                    return false;
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
                return false;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
                return false;
            }
        }

        /**
         * Runs on the main thread after doInBackground returns, and dismisses the dialog before
         * either toast.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            mFeedbackTask = null;
            progressDialog.dismiss();

            if (success) {
                Toast.makeText(getActivity(), getResources().getString(R.string.message_sent), Toast.LENGTH_SHORT).show();
                onSendSuccess();
            } else {
                Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                onSendFailed();
            }
        }

        /**
         * A cancelled task skips onPostExecute, so the same cleanup is repeated here without a
         * toast.
         */
        @Override
        protected void onCancelled() {
            mFeedbackTask = null;
            progressDialog.dismiss();
            onSendFailed();
        }
    }

}
