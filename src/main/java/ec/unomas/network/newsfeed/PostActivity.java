/*
 * Shows one news-feed post fetched from the server. onCreate first reads the API host, the image
 * host and the session token into fields, then calls loadPost with the biz_id and post_id extras
 * of the launching intent. loadPost POSTs them to blog/show. Its response callback fills the
 * business name, post title, text, relative time and optional photo, and any failure shows a
 * toast. The fields must be set before loadPost runs, because getParams reads token when Volley
 * builds the request body.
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
 * Shows one post of the news feed, asked from the server by the extras biz_id and post_id.
 */
public class PostActivity extends AppCompatActivity {

    private String host;
    private String s3;
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);
        // The up arrow only appears here; onOptionsItemSelected handles it by finishing.
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);
        HashMap<String, String> user = new SessionManager(getApplicationContext()).getUserDetails();
        token = user.get("auth_token");

        // Either extra may be absent and so null; getParams turns that into an empty string.
        loadPost(getIntent().getStringExtra("biz_id"), getIntent().getStringExtra("post_id"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up simply finishes, so the user returns to whatever screen started this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadPost(String bizId, String postId) {
        RequestQueue queue = NETWORK.requestQueue(this);
        StringRequest sr = new StringRequest(Request.Method.POST, host + "blog/show", response -> {
            try {
                JSONObject obj = new JSONObject(response);
                // Any status other than "OK" shows the server's error text, or an empty toast when
                // the response has no error key.
                if (obj.getString("status").equals("OK")) {
                    // getString followed by new JSONObject accepts post and biz either as nested
                    // objects or as JSON-encoded strings.
                    JSONObject post = new JSONObject(obj.getString("post"));
                    JSONObject biz = new JSONObject(post.getString("biz"));
                    setTitle(biz.getString("name"));
                    ((TextView) findViewById(R.id.name)).setText(biz.getString("name"));
                    ((TextView) findViewById(R.id.title)).setText(post.getString("title"));
                    ((TextView) findViewById(R.id.description)).setText(post.getString("description"));
                    ((TextView) findViewById(R.id.created)).setText(Utils.timeAgo(post.getString("created_at")));
                    ImageView image = findViewById(R.id.image);
                    // optString yields "" when the key is missing and the text "null" when the
                    // server sends JSON null, so both cases hide the image view.
                    String photo = post.optString("image");
                    if (photo.isEmpty() || photo.equals("null")) {
                        image.setVisibility(View.GONE);
                    } else {
                        // For a photo "a.jpg" the URL is s3 followed by "/photos/a.jpg"; the
                        // placeholder shows while loading and the error drawable if the load
                        // fails.
                        Picasso.get().load(s3 + "/photos/" + photo)
                                .placeholder(R.drawable.baseline_timelapse_white_48)
                                .error(R.drawable.placeholder)
                                .into(image);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), obj.optString("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // Malformed JSON, or a missing required key such as status, post, biz, name,
                // title, description or created_at, ends here with the generic connection message.
                Toast.makeText(getApplicationContext(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(getApplicationContext(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                // An absent extra is sent as an empty string rather than null; token has no such
                // guard.
                params.put("biz_id", bizId == null ? "" : bizId);
                params.put("post_id", postId == null ? "" : postId);
                return params;
            }
        };
        // Zero retries, so the request goes out once and is never resent.
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(sr);
    }
}
