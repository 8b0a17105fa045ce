/*
 * Drawer screen with current, new and confirm password fields. Tapping the button validates them
 * locally and posts the current and new passwords, with the session token, to the account/password
 * endpoint. While the request runs, a non-cancellable progress dialog is shown and the button is
 * disabled; both listeners undo this before handling the reply. A reply with status OK clears the
 * three fields, any other status shows the server's error text, and unparseable replies or network
 * errors show the generic connection message.
 */
package ec.unomas.network.fragments;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
 * Drawer screen that changes the password: the server checks the current one before storing the
 * new one.
 */
public class ChangePasswordFragment extends Fragment {

    private EditText _currentPasswordText;
    private EditText _newPasswordText;
    private EditText _confirmPasswordText;
    private Button _changeButton;
    /**
     * Replaced on each showProgress call; the listeners dismiss whichever dialog was shown last.
     */
    private ProgressDialog progressDialog;
    private String host;

    SessionManager session;

    private User usuario = new User();

    public ChangePasswordFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_change_password, container, false);

        // Only the auth token from the session is sent with the request.
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        host = getString(R.string.api_url);

        _currentPasswordText = rootView.findViewById(R.id.current_password);
        _newPasswordText = rootView.findViewById(R.id.new_password);
        _confirmPasswordText = rootView.findViewById(R.id.confirm_password);
        _changeButton = rootView.findViewById(R.id.change_password_button);
        _changeButton.setOnClickListener(v -> changePassword());

        // Lets onPrepareOptionsMenu hide the host's toolbar actions while this screen is shown.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Each id must exist in the host's menu, since the result of findItem is used without a
        // null check.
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
     * Checks all three fields every time, so every problem is flagged at once rather than only the
     * first; returns true only when none is found.
     */
    public boolean validate() {
        boolean valid = true;

        // Trimmed, so leading and trailing spaces never count: " abc " and "abc" are treated as
        // the same password.
        String current = _currentPasswordText.getText().toString().trim();
        String password = _newPasswordText.getText().toString().trim();
        String confirm = _confirmPasswordText.getText().toString().trim();

        // Old error marks are cleared first, so fields that were fixed lose them.
        _currentPasswordText.setError(null);
        _newPasswordText.setError(null);
        _confirmPasswordText.setError(null);

        if (current.isEmpty()) {
            _currentPasswordText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        if (password.isEmpty()) {
            _newPasswordText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        // The match check runs only when confirm is filled: a new password abc with confirm abd
        // sets error_password_not_match, while an empty confirm gets only the required error.
        if (confirm.isEmpty()) {
            _confirmPasswordText.setError(getString(R.string.error_field_required));
            valid = false;
        } else if (!password.equals(confirm)) {
            _confirmPasswordText.setError(getString(R.string.error_password_not_match));
            valid = false;
        }

        return valid;
    }

    public void showProgress(String message) {
        // Not cancellable by back or an outside touch, so the user cannot leave it while the
        // request is in flight.
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public void changePassword() {
        // Nothing is sent when validation fails; the error marks on the fields explain why.
        if (!validate()) return;

        // Disabled until a listener answers, so the same change cannot be posted twice.
        _changeButton.setEnabled(false);
        showProgress(getResources().getString(R.string.sending));

        // Read again after validation; these trimmed values are what the server receives, and the
        // confirm field is never sent.
        final String current = _currentPasswordText.getText().toString().trim();
        final String password = _newPasswordText.getText().toString().trim();

        String url = host + "account/password";
        Log.e("URL", url);
        RequestQueue queue = NETWORK.requestQueue(getActivity());
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            // Both listeners dismiss and re-enable first, so the screen is usable again whatever
            // the outcome.
            progressDialog.dismiss();
            _changeButton.setEnabled(true);
            try {
                JSONObject json = new JSONObject(response);
                Iterator<String> iter = json.keys();
                Map<String, String> map = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    map.put(key, json.getString(key));
                }
                // The reply must carry a status key; only the exact text OK counts as success.
                if (map.get("status").equals("OK")) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.password_changed), Toast.LENGTH_SHORT).show();
                    // Fields are emptied only on success, so a rejected attempt can be corrected
                    // in place.
                    _currentPasswordText.setText("");
                    _newPasswordText.setText("");
                    _confirmPasswordText.setText("");
                } else {
                    Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            _changeButton.setEnabled(true);
            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("current_password", current);
                params.put("password", password);
                return params;
            }
        };
        // Zero retries: the password POST is sent once and never repeated automatically.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }
}
