/*
 * Shows one course. onCreate reads the session token and the course id, binds the views, then
 * POSTs both to courses/show. The reply fills the title, name, description and cover image. Its
 * videos array becomes Video rows in a ListView, and tapping a row starts FullscreenActivity for
 * that video. The views and the token must be set before loadCurso runs, because the response
 * callback writes into the views and getParams reads the token only when the request is sent.
 */
package ec.unomas.network.cursos;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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
import ec.unomas.network.models.User;
import ec.unomas.network.utils.SessionManager;
import ec.unomas.network.video.FullscreenActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One course (extra "curso_id"): its cover, name, description and videos. A video opens
 * FullscreenActivity with its "filename".
 */
public class CursoActivity extends AppCompatActivity {

    private ImageView portada;
    private TextView name;
    private TextView description;
    private ListView list_videos;

    /**
     * Read from the "curso_id" intent extra. It is sent unchanged as the curso_id form field.
     */
    private String curso_id;
    private String host;
    /**
     * Base address for cover images. The image name from the reply is appended to it after
     * "/images/".
     */
    private String s3;

    SessionManager session;
    private User usuario = new User();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_curso);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);

        session = new SessionManager(getApplicationContext());
        // The session map supplies "_id" and "auth_token". Only the token is sent to the server.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        curso_id = getIntent().getStringExtra("curso_id");

        portada = findViewById(R.id.portada);
        name = findViewById(R.id.name);
        description = findViewById(R.id.description);
        list_videos = findViewById(R.id.list_videos);

        // Runs last, after every view field has been assigned, because the response handler uses
        // them all.
        loadCurso();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadCurso() {
        String url = host + "courses/show";
        Log.e("URL", url);
        RequestQueue queue = NETWORK.requestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                // Every top-level value is copied into a string map, so the nested videos array is
                // kept as JSON text and parsed again further down.
                JSONObject json = new JSONObject(response);
                Iterator<String> iter = json.keys();
                Map<String, String> map = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    map.put(key, json.getString(key));
                }
                // Any status other than "OK" shows the server's "error" text instead of filling
                // the screen.
                if (map.get("status").equals("OK")) {
                    setTitle(map.get("name"));
                    name.setText(map.get("name"));
                    description.setText(map.get("description"));
                    // An empty image name skips the network load and shows the fallback drawable.
                    if (!map.get("image").equals("")) {
                        // For example, an image "a.jpg" loads from s3 + "/images/a.jpg". RGB_565
                        // uses 2 bytes per pixel instead of 4. fit() scales the bitmap to the
                        // ImageView's measured size.
                        Picasso.get().load(s3 + "/images/" + map.get("image"))
                                .placeholder(R.drawable.baseline_timelapse_white_48)
                                .error(R.drawable.baseline_image_white_48)
                                .config(Bitmap.Config.RGB_565)
                                .fit()
                                .centerCrop()
                                .into(portada);
                    } else {
                        Picasso.get().load(R.drawable.baseline_image_white_48).into(portada);
                    }

                    ArrayList<Video> videos = new ArrayList<>();
                    // Each element must have id, name and filename. A missing one throws
                    // JSONException, and nothing is set on the list.
                    JSONArray jsonArray = new JSONArray(map.get("videos"));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        Video video = new Video();
                        video.id = item.getString("id");
                        video.name = item.getString("name");
                        video.filename = item.getString("filename");
                        videos.add(video);
                    }
                    // A new adapter is set on every successful reply, so a reload replaces the
                    // rows rather than adding to them.
                    list_videos.setAdapter(new VideoListAdapter(this, videos));
                } else {
                    Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Malformed JSON or a missing key shows the same generic message as a network
                // failure.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("curso_id", curso_id);
                return params;
            }
        };
        // Zero retries, so a failed request goes once to the error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }

    /**
     * Holds only what the rows need: the name to display and the filename passed on to the player.
     */
    private static class Video {
        String id;
        String name;
        String filename;
    }

    private class VideoListAdapter extends BaseAdapter {

        private LayoutInflater layoutInflater;
        private ArrayList<Video> listData;

        private VideoListAdapter(Context context, ArrayList<Video> listData) {
            this.listData = listData;
            this.layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id. The rows carry no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused. The text and the click listener are set again on every
            // bind, so a recycled row always opens the video it now shows.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_video, parent, false);
            }
            Video video = listData.get(position);
            ((TextView) convertView.findViewById(R.id.name)).setText(video.name);
            convertView.setOnClickListener(v -> {
                Intent intent = new Intent(CursoActivity.this, FullscreenActivity.class);
                // Only the filename is passed on. FullscreenActivity receives no id or name.
                intent.putExtra("filename", video.filename);
                startActivity(intent);
            });
            return convertView;
        }
    }
}
