/*
 * Fetches the user's tracking devices with one POST that carries only the token, turns each entry
 * of the response into a Tracker, and lists them with a name and an icon or photo. loadTracking
 * refills the trackers list that the adapter also holds, then notifies the adapter. Tapping a row
 * stores that row's Tracker in unomas.currentTracker before starting TrackerActivity.
 * ReportFragment later reads the device id from that same shared field.
 */
package ec.unomas.network.tracking;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.models.Tracker;
import ec.unomas.network.models.User;
import ec.unomas.network.tracking.tracker.TrackerActivity;
import ec.unomas.network.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's trackers from the server; a row makes it unomas.currentTracker and opens
 * TrackerActivity.
 */
public class TrackingDevicesActivity extends AppCompatActivity {
    private ListView listDevices;
    /**
     * Shown while loadTracking waits and hidden in both callbacks.
     */
    private View mProgressView;
    private DevicesListAdapter adapter;
    /**
     * The same list object the adapter reads. It is cleared and refilled in place, never replaced.
     */
    private List<Tracker> trackers = new ArrayList<>();

    SessionManager session;
    private User usuario = new User();
    private NETWORK unomas;
    private String host;
    /**
     * Base URL for device photos; each photo name is appended after /photos/.
     */
    private String s3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking_devices);
        setTitle(R.string.tracking_devices);
        unomas = (NETWORK) getApplication();

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);

        mProgressView = findViewById(R.id.loading_progress);
        listDevices = (ListView) findViewById(R.id.list_devices);
        adapter = new DevicesListAdapter(this, trackers);
        listDevices.setAdapter(adapter);

        // Loaded once per creation; onResume only redraws the objects already in the list.
        loadTracking();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // EditTrackerActivity changes the tracker object shown in this list.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void loadTracking() {
        mProgressView.setVisibility(View.VISIBLE);
        String url = host + "tracking";
        RequestQueue queue = NETWORK.requestQueue(this);
        // Volley calls back on the main thread, so the list and views are updated directly.
        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
            mProgressView.setVisibility(View.GONE);
            try {
                JSONObject jsonData = new JSONObject(response);
                Iterator<String> keys = jsonData.keys();
                Map<String, String> map = new HashMap<String, String>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, jsonData.getString(key));
                }
                // The old list is kept when the server answers with an error or the body is not
                // JSON.
                if (map.get("status").equals("OK")) {
                    trackers.clear();
                    // Nested values were flattened to JSON text, so the devices array is parsed
                    // again from its string.
                    JSONArray jsonArray = new JSONArray(map.get("devices"));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        Iterator<String> iterator = jsonObject.keys();
                        // Each device is flattened the same way, so every field is read as a
                        // string.
                        Map<String, String> stringMap = new HashMap<String, String>();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            stringMap.put(key, jsonObject.getString(key));
                        }
                        Tracker tracker = new Tracker();
                        tracker.setId(stringMap.get("id"));
                        tracker.setTipo(stringMap.get("tipo"));
                        tracker.setPhoto(stringMap.get("photo"));
                        tracker.setName(stringMap.get("name"));
                        tracker.setImei(stringMap.get("imei"));
                        tracker.setPhone(stringMap.get("phone"));
                        tracker.setPassword(stringMap.get("password"));
                        // location is a two-element array in longitude, latitude order: [-78.5,
                        // -0.2] gives lat -0.2 and lng -78.5.
                        JSONArray jsonLocation = new JSONArray(stringMap.get("location"));
                        tracker.setLat(Double.parseDouble(jsonLocation.get(1).toString()));
                        tracker.setLng(Double.parseDouble(jsonLocation.get(0).toString()));
                        // The speed text is parsed to a double, so "42.5" becomes 42.5.
                        tracker.setSpeed(Double.parseDouble(stringMap.get("speed")));
                        tracker.setEngine(stringMap.get("engine"));
                        tracker.setTrackedAt(stringMap.get("tracked_at"));
                        tracker.setUserId(stringMap.get("user_id"));
                        trackers.add(tracker);
                    }
                    // One notify after the whole array is read, so the list redraws once.
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            mProgressView.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The request carries nothing but the token.
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        // No retries, so each call posts the request at most once.
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(sr);
    }

    private class DevicesListAdapter extends BaseAdapter {
        private List<Tracker> listData;
        private LayoutInflater layoutInflater;

        /**
         * Keeps a reference rather than a copy, so changes to trackers appear after
         * notifyDataSetChanged.
         */
        private DevicesListAdapter(Context aContext, List<Tracker> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(aContext);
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
            // The row position serves as the id, so ids change whenever the list is reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse their ViewHolder, so the view lookups happen only when a row is
            // first inflated.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_friends_white, null);
                holder = new ViewHolder();
                holder.avatar = (CircularImageView) convertView.findViewById(R.id.avatar);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Tracker tracker = listData.get(position);
            // The holder records the tracker now bound to this row; the click listener reads it
            // from here.
            holder.tracker = tracker;
            holder.name.setText(tracker.getName());

            // The default icon is the car; tipo P picks the watch and M the two-wheeler. The
            // chosen icon also serves as the error image when a photo fails to load.
            int vehicle = R.drawable.baseline_directions_car_white_48;
            if (tracker.getTipo().equals("P")) vehicle = R.drawable.baseline_watch_white_48;
            else if (tracker.getTipo().equals("M")) vehicle = R.drawable.baseline_two_wheeler_white_48;
            // A non-empty photo name is loaded from the photo server with a loading image;
            // otherwise the icon is shown directly.
            if (!tracker.getPhoto().equals("")) {
                Picasso.get().load(s3 + "/photos/" + tracker.getPhoto())
                        .placeholder(R.drawable.baseline_timelapse_white_48)
                        .error(vehicle)
                        .config(Bitmap.Config.RGB_565)
                        .fit().centerCrop()
                        .into(holder.avatar);
            } else {
                Picasso.get().load(vehicle).into(holder.avatar);
            }

            // Reads the tracker from the tag rather than from the position, so a recycled view
            // always opens the tracker it currently displays.
            convertView.setOnClickListener(view -> {
                ViewHolder h = (ViewHolder) view.getTag();
                // ReportFragment reads the device id from this shared field.
                unomas.currentTracker = h.tracker;
                startActivity(new Intent(getApplicationContext(), TrackerActivity.class));
            });
            return convertView;
        }

        /**
         * One per inflated row, stored as the view's tag.
         */
        class ViewHolder {
            CircularImageView avatar;
            TextView name;
            Tracker tracker;
        }
    }
}
