/*
 * Shows the signed-in user's domains as a pull-to-refresh, paged list of name and state rows.
 * onCreate reads the auth token from the session and the API base URL, and onViewCreated gives
 * mItemList to the adapter. Refresh and load-more requests from the list go to
 * ItemInteractionListener. It POSTs token, limit and skip to the domains endpoint, turns the
 * returned domains array into Dict items with fillList, then replaces or extends mItemList. skip
 * is state shared across requests: requestRefresh resets it to 0 and each successful page advances
 * it by limit.
 */
package ec.unomas.network.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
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
import ec.unomas.network.models.Dict;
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
 * The user's domains (name and state), 20 per page.
 */
public class MyDomainsFragment extends RecyclerFragment<Dict> {
    /**
     * API base URL from the api_url string resource; endpoint paths are appended to it directly,
     * as in host + "domains".
     */
    private String host;
    private List<Dict> mItemList = new ArrayList<>();
    /**
     * Page size sent to the server, and also the threshold that decides whether more pages may
     * exist.
     */
    private int limit = 20;
    /**
     * Offset of the next page: advanced by limit on each OK response and reset to 0 by
     * requestRefresh.
     */
    private int skip = 0;
    private User usuario = new User();
    SessionManager session;

    public MyDomainsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides each of the listed actions of the activity's menu while this screen is shown.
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

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The response handlers later change mItemList and then call notifyDataSetChanged on the
        // header adapter.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Every Dict item in the list is drawn by ItemViewHolder.
                addViewType(Dict.class, parent -> new ItemViewHolder(parent));
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Builds one Dict per row, taking name from "name" and value from "estado". If a row is not an
     * object or lacks either key, the JSONException ends the loop and the rows parsed so far are
     * returned, so a bad row cuts the page short instead of failing it.
     */
    private List<Dict> fillList(JSONArray jsonArray) {
        List<Dict> itemList = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject row = jsonArray.getJSONObject(i);
                Dict item = new Dict();
                item.setName(row.getString("name"));
                item.setValue(row.getString("estado"));
                itemList.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return itemList;
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Dict> {
        private final TextView name, estado;

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_domains, parent, false));
            name = itemView.findViewById(R.id.name);
            estado = itemView.findViewById(R.id.estado);
        }

        @Override
        public void bind(Dict item, int position) {
            name.setText(item.getName());
            estado.setText(item.getValue());
        }
    }

    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            // Goes back to the first page; request(true) then replaces the list instead of
            // appending to it.
            skip = 0;
            request(true);
        }

        @Override
        public void requestMore() {
            request(false);
        }

        private void request(boolean refresh) {
            RequestQueue queue = NETWORK.requestQueue(getContext());
            String url = host + "domains";
            Log.e("URL", url);
            // The top-level JSON is flattened to strings, so the domains array arrives as JSON
            // text and is parsed again below.
            StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
                try {
                    JSONObject json = new JSONObject(response);
                    Iterator<String> keys = json.keys();
                    Map<String, String> result = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        result.put(key, json.getString(key));
                    }
                    if (result.get("status").equals("OK")) {
                        // Example: with skip 0 and limit 20, an OK page moves skip to 20 before
                        // its items are added, so the next requestMore asks for rows 20 to 39.
                        skip += limit;
                        List<Dict> newItems = fillList(new JSONArray(result.get("domains")));
                        if (refresh) {
                            mItemList.clear();
                        }
                        mItemList.addAll(newItems);
                        getHeaderAdapter().notifyDataSetChanged();
                        // A short page ends paging: 20 items means more may exist, while 7 items
                        // marks loading complete. These super calls reach InteractionListener's
                        // own methods, not the overrides in this class.
                        if (newItems.size() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        super.requestFailure();
                        Toast.makeText(getActivity(), result.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> super.requestFailure()) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // No retries: a failed request goes straight to the error listener.
            request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
            queue.add(request);
        }
    }
}
