/*
 * Shows a paged list of tracking notifications for the application's current tracker. Pages are
 * fetched with Volley POSTs to the "tracking/notifications" endpoint, sending the session token,
 * tracker id, page size, offset and search text. fillList turns each returned JSON array into
 * TrackingNotification objects, and these fill the list the adapter displays. Each row gets an
 * icon based on its command, and tapping a row opens DirectionsActivity at that notification's
 * position. The listener callbacks share the skip offset and the mItemList instance with the
 * adapter, and onCreate must run first so the token, tracker access and host are set before any
 * request.
 */
package ec.unomas.network.tracking.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.network.DirectionsActivity;
import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.adapter.RecyclerListAdapter;
import ec.unomas.network.models.TrackingNotification;
import ec.unomas.network.models.User;
import ec.unomas.network.utils.DragDistanceConverterEg;
import ec.unomas.network.utils.RecyclerFragment;
import ec.unomas.network.utils.SessionManager;
import ec.unomas.network.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingNotificationsFragment extends RecyclerFragment<TrackingNotification> {
    /**
     * This list is the same instance given to the adapter in onViewCreated, and both request paths
     * change it in place. If the field were reassigned, the adapter would keep showing the old
     * list.
     */
    private List<TrackingNotification> mItemList = new ArrayList<>();
    private FragmentManager fm;
    /**
     * Sent as the "search" parameter on every request, both refresh and load-more, and empty by
     * default.
     */
    public String _search = "";
    SessionManager session;
    private String host;

    private NETWORK unomas;
    private String s3 = "";
    /**
     * Page size sent to the server and compared with each page's item count to decide whether more
     * pages may exist.
     */
    private int limit = 20;
    /**
     * Offset of the next page, advanced by limit after each OK response. A refresh sends 0 and
     * then moves to 20, and the following loads send 20, 40 and so on.
     */
    private int skip = 0;
    private User usuario = new User();

    public static TrackingNotificationsFragment newInstance() {
        return new TrackingNotificationsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        unomas = (NETWORK) getActivity().getApplication();
        // Stores this instance on the application object, so code holding the application can
        // reach this fragment, for example to call reload.
        unomas.trackingNotificationsFragment = this;

        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // Only the auth token is copied from the session, and every request sends it as "token".
        usuario.setAuthToken(user.get("auth_token"));

        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        // Gives the adapter the shared list before the notify call, so later in-place changes to
        // mItemList show up after notifyDataSetChanged.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }


    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Every TrackingNotification item is bound through ItemViewHolder, which is the
                // only view type registered here.
                addViewType(TrackingNotification.class,
                        ItemViewHolder::new);
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Builds a fresh ItemInteractionListener and runs a full refresh, which resets skip to 0 and
     * replaces the list contents.
     */
    public void reload(){
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Inflates one list_tracking_notifications row and caches its views in the inner ViewHolder,
     * so bind does not look them up again.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<TrackingNotification> {
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_tracking_notifications, parent, false));

            holder.item = itemView.findViewById(R.id.item);
            holder.image = itemView.findViewById(R.id.image);
            holder.title = itemView.findViewById(R.id.title);
            holder.created = itemView.findViewById(R.id.created);
        }

        @Override
        public void bind(final TrackingNotification notification, int position) {
            holder.notification = notification;
            holder.title.setText(notification.getTitle());
            holder.created.setText(Utils.timeAgo(notification.getCreatedAt()));

            // Commands that match none of the cases keep this default alarm icon, and "ac_alarm"
            // maps to the same drawable. getCommand() must be non-null, because equals is called
            // on it.
            int image = R.drawable.car_ac_alarm;
            if(notification.getCommand().equals("panic")){
                image = R.drawable.car_panic;
            }
            else
            if(notification.getCommand().equals("low_battery")){
                image = R.drawable.low_battery;
            }
            else
            if(notification.getCommand().equals("move")){
                image = R.drawable.car_move;
            }
            else
            if(notification.getCommand().equals("speed")){
                image = R.drawable.car_speed;
            }
            else
            if(notification.getCommand().equals("stockade")){
                image = R.drawable.car_stockade;
            }
            else
            if(notification.getCommand().equals("ac_alarm")){
                image = R.drawable.car_ac_alarm;
            }
            else
            if(notification.getCommand().equals("door_alarm")){
                image = R.drawable.car_door;
            }
            else
            if(notification.getCommand().equals("sensor_alarm")){
                image = R.drawable.car_sensor;
            }
            else
            if(notification.getCommand().equals("acc_alarm")){
                image = R.drawable.car_engine;
            }
            else
            if(notification.getCommand().equals("accident_alarm")){
                image = R.drawable.car_accident_alarm;
            }
            else
            if(notification.getCommand().equals("bonnet_alarm")){
                image = R.drawable.car_bonnet;
            }
            else
            if(notification.getCommand().equals("footbreak_alarm")){
                image = R.drawable.car_footbreak;
            }
            else
            if(notification.getCommand().equals("temperature_alarm")){
                image = R.drawable.car_temperature;
            }
            else
            if(notification.getCommand().equals("oil_leak_alarm")){
                image = R.drawable.car_leak;
            }
            else
            if(notification.getCommand().equals("dtc")){
                image = R.drawable.car_dtc;
            }
            else
            if(notification.getCommand().equals("service")){
                image = R.drawable.car_service;
            }

            // Picasso is given a drawable resource id here, not a URL.
            Picasso.get().load(image).into(holder.image);

            // The position comes from this notification, but the photo comes from the
            // application's currentTracker, so it is read at tap time rather than at bind time.
            holder.item.setOnClickListener(view -> {
                Intent intent = new Intent(getActivity().getApplicationContext(), DirectionsActivity.class);
                intent.putExtra("type", "car");
                intent.putExtra("_title", getResources().getString(R.string.action_location) );
                intent.putExtra("title", notification.getTitle());
                intent.putExtra("tracked_at", notification.getCreatedAt());
                // An empty photo or the literal text "null" sends an empty image. Otherwise the
                // URL is s3 + "/photos/" + photo, so a photo "a.jpg" gives s3 followed by
                // "/photos/a.jpg".
                if(unomas.currentTracker.getPhoto().equals("") || unomas.currentTracker.getPhoto().equals("null")) intent.putExtra("image", "");
                else  intent.putExtra("image", s3.concat("/photos/").concat(unomas.currentTracker.getPhoto()));
                intent.putExtra("lat", notification.getLat());
                intent.putExtra("lng", notification.getLng());
                startActivity(intent);
            });
        }


        class ViewHolder {
            RelativeLayout item;
            ImageView image;
            TextView title;
            TextView created;
            TrackingNotification notification;
        }
    }

    /**
     * Supplies the refresh and load-more requests to RecyclerFragment. Both post to the same
     * endpoint with the same parameters, and they differ only in resetting skip and in clearing
     * the list.
     */
    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {

            // Reset before the request is queued, because getParams reads skip when Volley builds
            // the body, so the first page is requested with skip=0.
            skip = 0;
            RequestQueue mRequestQueue = NETWORK.requestQueue(getContext());
            final String URL = host.concat("tracking/notifications");
            Log.e("URL", URL);
            StringRequest mStringRequest = new StringRequest(Request.Method.POST, URL, response -> {
                // The response can arrive after the fragment has been detached. Without this
                // guard, getActivity() and getResources() below would fail.
                if (!isAdded()) return;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Flattens the top-level object into strings. The "notifications" array
                    // therefore arrives as JSON text and is parsed again as a JSONArray.
                    Iterator<?> keys = jsonObject.keys();
                    Map<String, String> map = new HashMap<String, String>();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        map.put(key, jsonObject.getString(key));
                    }

                    // A response without "status" leaves a null here, and calling equals on it
                    // throws.
                    if (map.get("status").equals("OK")) {
                        // The offset only advances on an OK response, so after a failure the same
                        // page is requested again.
                        skip += limit;
                        JSONArray array = new JSONArray(map.get("notifications"));
                        List<TrackingNotification> fetched = fillList(array);
                        // Clearing and refilling the shared list, instead of replacing it, keeps
                        // the adapter bound to it.
                        mItemList.clear();
                        mItemList.addAll(fetched);
                        getHeaderAdapter().notifyDataSetChanged();
                        // A short page ends paging. For example, 7 items with limit 20 calls
                        // requestComplete, while exactly 20 items calls requestMore, since another
                        // page may exist.
                        if (fetched.size() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        // A non-OK status is reported to the base class as a failure, and the
                        // server's "error" text is shown as a toast.
                        super.requestFailure();
                        Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A parse error is logged and shown as a connection error toast.
                    e.printStackTrace();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                if (!isAdded()) return;
                super.requestFailure();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("tracker_id", unomas.currentTracker.getId());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search", _search);
                    return params;
                }
            };
            // No retries are set, so each POST is sent once and any error goes straight to the
            // error callback.
            mStringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
            mRequestQueue.add(mStringRequest);
        }

        @Override
        public void requestMore() {
            RequestQueue mRequestQueue = NETWORK.requestQueue(getContext());
            final String URL = host.concat("tracking/notifications");
            StringRequest mStringRequest = new StringRequest(Request.Method.POST, URL, response -> {
                if (!isAdded()) return;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Iterator<?> keys = jsonObject.keys();
                    Map<String, String> map = new HashMap<String, String>();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        map.put(key, jsonObject.getString(key));
                    }

                    if (map.get("status").equals("OK")) {
                        skip += limit;
                        JSONArray array = new JSONArray(map.get("notifications"));
                        List<TrackingNotification> fetched = fillList(array);
                        // Appends rather than clears, so earlier pages stay visible.
                        mItemList.addAll(fetched);
                        getHeaderAdapter().notifyDataSetChanged();
                        if (fetched.size() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        super.requestFailure();
                        Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                if (!isAdded()) return;
                super.requestFailure();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("tracker_id", unomas.currentTracker.getId());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search", _search);
                    return params;
                }
            };
            mStringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
            mRequestQueue.add(mStringRequest);
        }
    }

    /**
     * Converts each array element into a TrackingNotification. The string fields go through a
     * per-object string map, while lat and lng are read directly as doubles.
     */
    private List<TrackingNotification> fillList(final JSONArray array){
        List<TrackingNotification> fetched = new ArrayList<>();

        try {
            // A JSONException on any element ends the loop, because the try wraps the whole loop.
            // Items parsed before that element are still returned.
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                Iterator<?> inner_keys = jsonObject.keys();
                Map<String, String> inner_map = new HashMap<String, String>();

                while (inner_keys.hasNext()) {
                    final String key = (String) inner_keys.next();
                    // getString also returns numbers and booleans as their text, so the map can
                    // hold any field type as a string.
                    inner_map.put(key, jsonObject.getString(key));
                }


                TrackingNotification notification = new TrackingNotification();
                // A missing key gives null here, because Map.get returns null for absent keys,
                // whereas lat and lng below throw instead.
                notification.setId(inner_map.get("id"));
                notification.setCommand(inner_map.get("command"));
                notification.setArgs(inner_map.get("args"));
                // lat and lng are read as numbers here; a null or missing one is a JSONException.
                // This is the position later passed to DirectionsActivity when the row is tapped.
                notification.setLat(jsonObject.getDouble("lat"));
                notification.setLng(jsonObject.getDouble("lng"));
                notification.setCreatedAt(inner_map.get("created_at"));

                fetched.add(notification);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The result can be shorter than the array after an error, and that shorter size also
        // counts in the callers' limit check for ending paging.
        return fetched;
    }
}
