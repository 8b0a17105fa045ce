/*
 * Shows the signed-in user's friends in a list. Tapping one passes that friend, together with the
 * type, id and biz_id arguments, to unomas.trackingFragment.shareCarLocation and closes the
 * dialog. onCreateView reads the session token and the arguments, binds the adapter to the friends
 * list, then calls loadFriends. loadFriends posts the token to the friends endpoint and refills
 * that same list when the reply's status is OK. The fragment and FriendsListAdapter share one list
 * instance, so rows change only by clearing and adding to it and then notifying the adapter.
 */
package ec.unomas.network.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.models.Friend;
import ec.unomas.network.models.User;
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
 * Lists the user's friends; picking one shares the location given in the arguments (type, id,
 * biz_id) through TrackingFragment.shareCarLocation.
 */
public class SharePinFragment extends DialogFragment {
    /**
     * Application object; its trackingFragment receives the shared location when a row is tapped.
     */
    private NETWORK unomas;
    private User usuario = new User();
    private String host;
    private String s3;
    /**
     * Copied from the arguments in onCreateView and forwarded unchanged to shareCarLocation on
     * every tap.
     */
    private String type;
    private String id;
    private String biz_id;
    private View mProgressView;
    private FriendsListAdapter adapter;
    /**
     * The single list the adapter reads from; reassigning it would leave the adapter showing the
     * old instance, so it is only cleared and refilled.
     */
    private List<FriendRow> friends = new ArrayList<>();

    public SharePinFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_share_pin, container, false);
        unomas = (NETWORK) getActivity().getApplication();

        // The auth token stored in the session is what identifies the user in the friends request.
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);
        // Requires an arguments bundle; a key that is absent gives null, which is forwarded as is.
        type = getArguments().getString("type");
        id = getArguments().getString("id");
        biz_id = getArguments().getString("biz_id");

        mProgressView = view.findViewById(R.id.loading_progress);
        ListView listFriends = (ListView) view.findViewById(R.id.list_friends);
        adapter = new FriendsListAdapter(getActivity(), friends);
        listFriends.setAdapter(adapter);

        // Runs after the adapter is attached, so the reply can notify it.
        loadFriends();
        return view;
    }

    private void loadFriends() {
        // The spinner stays visible until either listener hides it.
        mProgressView.setVisibility(View.VISIBLE);
        String url = host + "friends";
        RequestQueue queue = NETWORK.requestQueue(getActivity());
        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
            mProgressView.setVisibility(View.GONE);
            try {
                // Every top-level value is copied into map as a string, so the friends array
                // arrives as JSON text and is parsed again below.
                JSONObject jsonData = new JSONObject(response);
                Iterator<String> keys = jsonData.keys();
                Map<String, String> map = new HashMap<String, String>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, jsonData.getString(key));
                }
                if (map.get("status").equals("OK")) {
                    // Cleared only on an OK reply, so a rejected or failed reload leaves the rows
                    // already shown.
                    friends.clear();
                    JSONArray jsonArray = new JSONArray(map.get("friends"));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        FriendRow row = new FriendRow();
                        row.friend = new Friend();
                        // The Friend handed over on tap carries only this user id.
                        row.friend.setUserId(jsonObject.getString("user_id"));
                        row.name = jsonObject.getString("name");
                        // avatar may be absent; optString then gives the empty string, which
                        // getView treats as no photo.
                        row.avatar = jsonObject.optString("avatar", "");
                        friends.add(row);
                    }
                    // Notified before the empty check, so stale rows disappear even when the new
                    // list is empty.
                    adapter.notifyDataSetChanged();
                    if (friends.isEmpty()) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.no_data_found), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Shows the server's own text from the error key.
                    Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A reply that cannot be parsed, or lacks user_id or name on any item, is reported
                // with the same connection message as a network failure.
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            mProgressView.setVisibility(View.GONE);
            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        // No retries: a failed POST goes straight to the error listener and is never resent.
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(sr);
    }

    /**
     * One list entry: the Friend sent on tap plus the name and avatar file name to display.
     */
    private static class FriendRow {
        Friend friend;
        String name;
        String avatar;
    }

    /**
     * Adapter over the fragment's friends list; rows reuse recycled views, so every field of a row
     * is set again on each getView call.
     */
    private class FriendsListAdapter extends BaseAdapter {
        private List<FriendRow> listData;
        private LayoutInflater layoutInflater;

        private FriendsListAdapter(Context aContext, List<FriendRow> listData) {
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when the list has no recycled view to offer.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_friends_white, null);
            }
            FriendRow row = listData.get(position);
            CircularImageView avatar = (CircularImageView) convertView.findViewById(R.id.avatar);
            ((TextView) convertView.findViewById(R.id.name)).setText(row.name);
            // Both an empty name and the text null mean no photo. For an avatar of abc.jpg the
            // image comes from {s3}/photos/abc.jpg, with the placeholder shown until it loads.
            if (!row.avatar.equals("") && !row.avatar.equals("null")) {
                Picasso.get().load(s3 + "/photos/" + row.avatar)
                        .placeholder(R.drawable.baseline_timelapse_white_48)
                        .fit().centerCrop()
                        .into(avatar);
            } else {
                // Clears the image a recycled view may still hold from another friend.
                avatar.setImageDrawable(null);
            }
            // Set again on every bind, so a recycled view shares the friend now at this position,
            // not the one it showed before.
            convertView.setOnClickListener(view -> {
                unomas.trackingFragment.shareCarLocation(row.friend, type, id, biz_id);
                dismiss();
            });
            return convertView;
        }
    }
}
