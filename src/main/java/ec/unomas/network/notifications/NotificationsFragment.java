/*
 * Lists the user's unread notifications, fetched from the server one page at a time, and marks one
 * read when it is tapped. RecyclerFragment drives loading through the InteractionListener.
 * requestRefresh resets skip and replaces the items, and requestMore appends the next page. Each
 * load then reports to the base listener whether the list is complete, still has more, or failed.
 * mItemList is the one list given to the adapter, so every change mutates it in place and then
 * notifies through getHeaderAdapter. reload is public so a refresh can be started from outside.
 */
package ec.unomas.network.notifications;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.adapter.RecyclerListAdapter;
import ec.unomas.network.models.Notification;
import ec.unomas.network.models.User;
import ec.unomas.network.utils.DragDistanceConverterEg;
import ec.unomas.network.utils.RecyclerFragment;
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
 * Paged list of the user's unread notifications. Tapping one marks it read on the server, and it
 * leaves the list.
 */
public class NotificationsFragment extends RecyclerFragment<Notification> {
    /**
     * Shared by reference with the adapter; it is only cleared, added to or removed from, never
     * reassigned.
     */
    private List<Notification> mItemList = new ArrayList<>();
    private String host;
    private NETWORK unomas;
    /**
     * Page size: sent as limit and compared with each page's length to tell whether it was the
     * last.
     */
    private int limit = 20;
    /**
     * Offset of the next page; advanced after each successful load and reset to 0 by a refresh.
     */
    private int skip = 0;
    /**
     * Only the auth token is set on this object, and it goes into every request.
     */
    private User usuario = new User();

    public NotificationsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unomas = (NETWORK) getActivity().getApplication();
        // Stores this instance on the application object, replacing any earlier one.
        unomas.notificationsFragment = this;

        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));

        host = getString(R.string.api_url);
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hands over the same list instance, so later in-place changes appear after a notify.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // The instance initializer registers ItemViewHolder for Notification items when
                // the adapter is built.
                addViewType(Notification.class, ItemViewHolder::new);
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    public void reload() {
        // A fresh listener runs requestRefresh: skip goes back to 0 and the first page replaces
        // the list.
        new ItemInteractionListener().requestRefresh();
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Notification> {
        private final TextView title;
        private final TextView description;

        ItemViewHolder(ViewGroup parent) {
            // Inflated without attaching; the RecyclerView attaches the row itself.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_notifications, parent, false));
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
        }

        @Override
        public void bind(final Notification notification, int position) {
            title.setText(notification.getTitle());
            description.setText(notification.getDescription());
            // Set on every bind, so a recycled row always acts on the notification it currently
            // shows.
            itemView.setOnClickListener(v -> markAsRead(notification));
        }
    }

    /**
     * POSTs notifications/readed with the id; on "OK" the notification is removed from the list.
     */
    private void markAsRead(Notification notification) {
        RequestQueue queue = NETWORK.requestQueue(getContext());
        StringRequest sr = new StringRequest(Request.Method.POST, host + "notifications/readed", response -> {
            try {
                JSONObject obj = new JSONObject(response);
                if (obj.getString("status").equals("OK")) {
                    // The item is removed only after the server confirms, so a failed request
                    // leaves it in the list.
                    mItemList.remove(notification);
                    getHeaderAdapter().notifyDataSetChanged();
                    Toast.makeText(getActivity(), getString(R.string.marked_as_read), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), obj.optString("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getActivity(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(getActivity(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("id", notification.getId());
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(sr);
    }

    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            // A refresh always starts from the first page.
            skip = 0;
            load(true);
        }

        @Override
        public void requestMore() {
            load(false);
        }

        /**
         * POSTs notifications with token, limit and skip; a refresh replaces the list, a next page
         * is appended.
         */
        private void load(boolean refresh) {
            RequestQueue queue = NETWORK.requestQueue(getContext());
            StringRequest sr = new StringRequest(Request.Method.POST, host + "notifications", response -> {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Copies every top-level value as a string; the notifications array becomes
                    // its JSON text and is parsed again below.
                    Iterator<String> keys = jsonObject.keys();
                    Map<String, String> map = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        map.put(key, jsonObject.getString(key));
                    }
                    if (map.get("status").equals("OK")) {
                        // skip grows by limit, not by the count received: after a first page at
                        // skip 0, the next request asks for skip 20.
                        skip += limit;
                        List<Notification> fetched = fillList(new JSONArray(map.get("notifications")));
                        // Cleared only after a successful response, so a failed refresh keeps the
                        // old items on screen.
                        if (refresh) mItemList.clear();
                        mItemList.addAll(fetched);
                        getHeaderAdapter().notifyDataSetChanged();
                        // The empty message shows only for a refresh that found nothing, not for
                        // an empty extra page.
                        if (refresh && mItemList.isEmpty()) {
                            Toast.makeText(getActivity(), getString(R.string.no_notifications), Toast.LENGTH_SHORT).show();
                        }
                        // A short page marks the end: 7 of 20 calls requestComplete, while a full
                        // 20 calls the base requestMore.
                        if (fetched.size() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        // Both failure paths below report requestFailure to the base listener
                        // before showing the toast.
                        super.requestFailure();
                        Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    super.requestFailure();
                    Toast.makeText(getActivity(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                super.requestFailure();
                Toast.makeText(getActivity(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    // limit and skip are read when the body is built, so the request sends the
                    // offset current at that moment.
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
            queue.add(sr);
        }
    }

    /**
     * Builds one Notification per element; image is optional and becomes "" when absent. A
     * JSONException stops the loop and returns what was parsed so far, so if element 3 lacks a
     * title, elements 0 to 2 come back.
     */
    private List<Notification> fillList(JSONArray array) {
        List<Notification> fetched = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                Notification notification = new Notification();
                notification.setId(item.getString("id"));
                notification.setTitle(item.getString("title"));
                notification.setDescription(item.getString("description"));
                notification.setImage(item.optString("image"));
                fetched.add(notification);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fetched;
    }
}
