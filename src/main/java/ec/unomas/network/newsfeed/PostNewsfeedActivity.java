/*
 * Form that publishes a title and text to the news feed. publish validates both trimmed fields,
 * locks the button behind a modal progress dialog and POSTs them with the session token to
 * blog/store. On "OK" it reloads the feed fragment held on the application object if that fragment
 * is attached, then closes the screen. Both callbacks restore the dialog and button before looking
 * at the response, so no outcome leaves the form locked. Any other result keeps the typed text and
 * shows a toast.
 */
package ec.unomas.network.newsfeed;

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
import ec.unomas.network.utils.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Publication form: a title and a text posted to the news feed. The home feed is reloaded after a
 * successful post.
 */
public class PostNewsfeedActivity extends AppCompatActivity {

    private EditText _titleText;
    private EditText _descriptionText;
    private Button _publishButton;
    /**
     * A new dialog is created on each publish; only the request callbacks dismiss it.
     */
    private ProgressDialog progressDialog;
    private String host;
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_newsfeed);
        setTitle(R.string.new_publication);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        host = getString(R.string.api_url);
        HashMap<String, String> user = new SessionManager(getApplicationContext()).getUserDetails();
        // Read once here; getParams sends this value with every publish from this screen.
        token = user.get("auth_token");

        _titleText = findViewById(R.id.title);
        _descriptionText = findViewById(R.id.description);
        _publishButton = findViewById(R.id.publish_btn);
        // The same publish runs on every tap; the button is disabled while a request is pending.
        _publishButton.setOnClickListener(v -> publish());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void publish() {
        String title = _titleText.getText().toString().trim();
        String description = _descriptionText.getText().toString().trim();
        // Clears errors from an earlier attempt, so a field fixed since then no longer shows one.
        _titleText.setError(null);
        _descriptionText.setError(null);
        // Only the first empty field is flagged; with both blank, only the title gets the error
        // and nothing is sent.
        if (title.isEmpty()) {
            _titleText.setError(getString(R.string.error_field_required));
            return;
        }
        if (description.isEmpty()) {
            _descriptionText.setError(getString(R.string.error_field_required));
            return;
        }

        // Disabled so a second tap cannot send a duplicate post while the request is in flight.
        _publishButton.setEnabled(false);
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.publishing));
        // Not cancelable, so the user cannot dismiss it; only the callbacks close it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        RequestQueue queue = NETWORK.requestQueue(this);
        StringRequest sr = new StringRequest(Request.Method.POST, host + "blog/store", response -> {
            // Undone before parsing, so even a malformed response unlocks the form.
            progressDialog.dismiss();
            _publishButton.setEnabled(true);
            try {
                JSONObject obj = new JSONObject(response);
                if (obj.getString("status").equals("OK")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.published), Toast.LENGTH_SHORT).show();
                    // The cast assumes the application object is a NETWORK instance.
                    NETWORK root = (NETWORK) getApplication();
                    // The field may be null or hold a fragment no longer attached; reload is
                    // called only on an attached one.
                    if (root.newsFeedFragment != null && root.newsFeedFragment.isAdded())
                        root.newsFeedFragment.reload();
                    // Finishes only on success; a rejected post keeps the form open for another
                    // try.
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), obj.optString("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            _publishButton.setEnabled(true);
            Toast.makeText(getApplicationContext(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                // title and description are the trimmed values captured when publish ran, not the
                // field contents at send time.
                params.put("title", title);
                params.put("description", description);
                return params;
            }
        };
        // Zero retries, so a slow or failed request is never resent and the post cannot be
        // published twice by a retry.
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(sr);
    }
}
