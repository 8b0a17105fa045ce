/*
 * Shows a paged list of wallet movements, fetched by POST from host plus path with the auth token,
 * limit and skip as form fields. The RecyclerFragment base drives loading through the
 * InteractionListener: requestRefresh starts again from skip 0 and replaces the rows, and
 * requestMore appends the next page. Each successful page advances skip and tells the base whether
 * more pages may exist. mItemList is the one backing list shared with the adapter, so it is
 * changed in place and followed by notifyDataSetChanged. Subclasses change only path, moneda and
 * register.
 */
package ec.unomas.network.wallets;

import android.os.Bundle;
import android.util.Log;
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
import ec.unomas.network.models.Ganancia;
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

/**
 * Movements of the USDT wallet, 20 per page. Subclasses list other movements of the same shape
 * by setting path and moneda in their constructor.
 */
public class TransactionsUsdtFragment extends RecyclerFragment<Ganancia> {
    /**
     * The application object holds references to live fragments; register stores this one there so
     * other screens can call reload on it.
     */
    protected NETWORK unomas;
    /**
     * Appended to the api_url resource. Subclass constructors overwrite it, and they run before
     * onCreate.
     */
    protected String path = "wallet/usdt/transactions";
    /**
     * Suffix shown after every amount in bind.
     */
    protected String moneda = "USDT";
    private String host;
    /**
     * The same instance is handed to the adapter in onViewCreated. Pages clear it or append to it
     * but never replace it, so the adapter always sees the current rows.
     */
    private List<Ganancia> mItemList = new ArrayList<>();
    /**
     * Page size: sent as limit, added to skip after each page, and compared with the page length
     * to detect the last page.
     */
    private int limit = 20;
    /**
     * Offset of the next page, reset to 0 on refresh. Example: after two full pages skip is 40.
     */
    private int skip = 0;
    private User usuario = new User();
    SessionManager session;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unomas = (NETWORK) getActivity().getApplication();
        // register writes into unomas, so it must come after the cast above.
        register();
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        // The token and host are set here, before any request reads them in request or getParams.
        host = getString(R.string.api_url);
    }

    protected void register() {
        unomas.transactionsUsdtFragment = this;
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hands the backing list to the adapter, so rows loaded before the view existed appear at
        // once.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Every Ganancia maps to ItemViewHolder; the list has a single view type.
                addViewType(Ganancia.class, parent -> new ItemViewHolder(parent));
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    public void reload() {
        // Paging state lives in the fragment's fields rather than in the listener, so a fresh
        // listener can reset skip and reload the first page.
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Reads id, source, amount and created from each row and keeps amount as text, sign included.
     * If a row lacks a key, parsing stops there and the rows read so far are returned.
     */
    private List<Ganancia> fillList(JSONArray jsonArray) {
        List<Ganancia> itemList = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject row = jsonArray.getJSONObject(i);
                Ganancia item = new Ganancia();
                item.setId(row.getString("id"));
                item.setSource(row.getString("source"));
                item.setUsd(row.getString("amount"));
                item.setCreated(row.getString("created"));
                itemList.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return itemList;
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Ganancia> {
        private final TextView source, amount, created;

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_wallet_transactions, parent, false));
            source = itemView.findViewById(R.id.source);
            amount = itemView.findViewById(R.id.amount);
            created = itemView.findViewById(R.id.created);
        }

        @Override
        public void bind(Ganancia item, int position) {
            // The source text is upper-cased using the default locale.
            source.setText(item.getSource().toUpperCase());
            // Example: amount "+10.00" in the USDT list shows as "+10.00 USDT".
            amount.setText(item.getUsd() + " " + moneda);
            // Incoming amounts carry a "+".
            amount.setTextColor(getResources().getColor(item.getUsd().contains("+") ? R.color.money : R.color.red));
            // Goes through Utils.timeAgo, so an unparseable created value is shown as it is.
            created.setText(Utils.timeAgo(item.getCreated()));
        }
    }

    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            // skip is reset before queueing because getParams reads it only when Volley sends the
            // request.
            skip = 0;
            request(true);
        }

        @Override
        public void requestMore() {
            // Continues from the current skip without clearing the rows.
            request(false);
        }

        private void request(boolean refresh) {
            RequestQueue queue = NETWORK.requestQueue(getContext());
            // The URL is built per request, so a path set by a subclass applies.
            String url = host + path;
            Log.e("URL", url);
            StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
                try {
                    JSONObject json = new JSONObject(response);
                    // Every top-level value is copied as a string, so the transactions array
                    // arrives as JSON text and is parsed again below.
                    Iterator<String> keys = json.keys();
                    Map<String, String> result = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        result.put(key, json.getString(key));
                    }
                    if (result.get("status").equals("OK")) {
                        // skip advances by limit, not by the number of rows received; a short
                        // final page ends paging anyway.
                        skip += limit;
                        List<Ganancia> newItems = fillList(new JSONArray(result.get("transactions")));
                        // On refresh the old rows are dropped only after the new page has parsed,
                        // so a malformed reply leaves the current list on screen.
                        if (refresh) {
                            mItemList.clear();
                        }
                        mItemList.addAll(newItems);
                        getHeaderAdapter().notifyDataSetChanged();
                        // A page shorter than limit is treated as the last one: 20 rows means
                        // another page may exist, 7 rows ends paging. A full page followed by an
                        // empty one ends on the empty one.
                        if (newItems.size() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        // A non-OK status, malformed JSON and a network error (below) all report
                        // failure to the base, which ends its loading state.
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
                    // Volley builds these fields when it sends the request, so skip is read as it
                    // stands at that moment.
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // Sets maximum retries to 0, so each page POST is attempted once and errors go
            // straight to the error listener.
            request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
            queue.add(request);
        }
    }
}
