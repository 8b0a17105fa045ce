/*
 * Displays one news feed item. onCreate reads the API host, the s3 base and the session token,
 * then loadNewsfeed posts the id from the launching intent and fills the title, description, age
 * and image views from the JSON reply. Server errors and parse failures become short toasts.
 */
package ec.unomas.network.newsfeed;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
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
import ec.unomas.network.utils.SessionManager;
import ec.unomas.network.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the news feed item named by the extra newsfeed_id (opened from a push notification).
 */
public class NewsfeedActivity extends AppCompatActivity {

    private String host;
    private String s3;
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);
        HashMap<String, String> user = new SessionManager(getApplicationContext()).getUserDetails();
        // The token is read once here and reused later by getParams when the request is built.
        token = user.get("auth_token");

        // The layout has a name view that this screen never fills, so it is hidden before loading.
        findViewById(R.id.name).setVisibility(View.GONE);
        loadNewsfeed(getIntent().getStringExtra("newsfeed_id"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadNewsfeed(String id) {
        RequestQueue queue = NETWORK.requestQueue(this);
        StringRequest sr = new StringRequest(Request.Method.POST, host + "newsfeed/show", response -> {
            try {
                JSONObject obj = new JSONObject(response);
                // Any status other than OK shows the server's error text. optString gives an empty
                // string when error is absent, which produces an empty toast.
                if (obj.getString("status").equals("OK")) {
                    // newsfeed is read with getString and then parsed again, which works whether
                    // it arrives as a nested object or as a string holding JSON. A missing title,
                    // description or created_at throws JSONException and shows the connection
                    // toast, after any earlier fields have already been filled.
                    JSONObject item = new JSONObject(obj.getString("newsfeed"));
                    ((TextView) findViewById(R.id.title)).setText(item.getString("title"));
                    ((TextView) findViewById(R.id.description)).setText(item.getString("description"));
                    ((TextView) findViewById(R.id.created)).setText(Utils.timeAgo(item.getString("created_at")));
                    ImageView image = findViewById(R.id.image);
                    String photo = item.optString("image");
                    // optString returns the text null for a JSON null, so both that and an empty
                    // value hide the image view.
                    if (photo.isEmpty() || photo.equals("null")) {
                        image.setVisibility(View.GONE);
                    } else {
                        // The image URL is the s3 base plus /photos/ plus the file name, with one
                        // drawable shown while loading and another on failure.
                        Picasso.get().load(s3 + "/photos/" + photo)
                                .placeholder(R.drawable.baseline_timelapse_white_48)
                                .error(R.drawable.placeholder)
                                .into(image);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), obj.optString("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(getApplicationContext(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                // A missing newsfeed_id extra arrives as null and is sent as an empty id.
                params.put("id", id == null ? "" : id);
                return params;
            }
        };
        // With zero retries and a zero backoff multiplier, Volley never resends a failed POST.
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(sr);
    }
}
