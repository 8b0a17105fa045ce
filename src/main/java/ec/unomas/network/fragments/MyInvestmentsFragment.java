/*
 * Lists the user's investments in a paged, pull-to-refresh list and opens a detail or purchase
 * screen when one is tapped. onCreate reads the auth token and the API and image base URLs, and
 * onViewCreated hands mItemList to the adapter. The interaction listener posts to the
 * "inversiones" endpoint with token, limit and skip. A refresh resets skip and replaces the list,
 * a load-more appends to it, and both advance skip by limit after each OK reply. fillList turns
 * the reply's array into Investment objects, and ItemViewHolder draws each one and routes taps.
 */
package ec.unomas.network.fragments;

import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.adapter.RecyclerListAdapter;
import ec.unomas.network.investments.InvestActivity;
import ec.unomas.network.investments.InvestmentActivity;
import ec.unomas.network.models.Investment;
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

public class MyInvestmentsFragment extends RecyclerFragment<Investment> {
    private FragmentManager fm;
    private NETWORK unomas;
    /**
     * host prefixes the API endpoint and s3 prefixes image paths; both are read from string
     * resources in onCreate.
     */
    private String host, s3;
    private List<Investment> mItemList = new ArrayList<>();
    /**
     * Page size and offset sent with every request. Refresh and load-more share skip, and it moves
     * forward by limit after each successful page, so it runs 0, 20, 40 and so on.
     */
    private int limit = 20, skip = 0;
    private User usuario = new User();
    SessionManager session;

    public static MyInvestmentsFragment newInstance(){
        return new MyInvestmentsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment is not asked to prepare the options menu, so the hiding
        // in onPrepareOptionsMenu would not run.
        setHasOptionsMenu(true);
        unomas = (NETWORK) getActivity().getApplication();
        session = new SessionManager(getContext());
        HashMap<String, String> user = session.getUserDetails();
        // The token is sent as the "token" parameter of every request. It is read once here, so a
        // later change in the session is not picked up by this fragment instance.
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides each of these fourteen actions whenever this fragment's menu is prepared.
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
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        // The refresh and load-more handlers later clear and refill this same list object in place
        // and then notify the header adapter; they never pass a new list.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        // Double-brace initialisation: an anonymous adapter subclass whose initializer registers
        // ItemViewHolder as the holder for Investment items.
        return new RecyclerListAdapter() {{
            addViewType(Investment.class, (group) -> new ItemViewHolder(group));
        }};
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Starts a first-page load from outside the list's own refresh gesture. The new listener has
     * no fields of its own, so it works on the same fragment state (skip, mItemList) as the one
     * from createInteraction.
     */
    public void reload(){
        new ItemInteractionListener().requestRefresh();
    }

    private class ItemInteractionListener extends InteractionListener{
        @Override
        public void requestRefresh() {
            // Reset before the request is queued, because getParams reads skip when the request is
            // sent and the first page must start at offset zero.
            skip = 0;
            String url = host + "inversiones";

            Log.e("URL", url);

            RequestQueue requestQueue = NETWORK.requestQueue(getContext());
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
                try {
                    JSONObject jsonObject= new JSONObject(response);
                    Iterator<String> iterator = jsonObject.keys();
                    Map<String, String> json = new HashMap<>();
                    String key;
                    while (iterator.hasNext()){
                        key = iterator.next();
                        // getString turns every value into a string, arrays included, which is why
                        // the "inversiones" array is parsed again from text below.
                        json.put(key, jsonObject.getString(key));
                    }
                    if (json.get("status").equals("OK")){
                        // Advanced before the list is filled, so the next requestMore asks for the
                        // following page; after the first page, for example, skip goes from 0 to
                        // 20.
                        skip = skip+limit;
                        JSONArray jsonArray = new JSONArray(json.get("inversiones"));
                        List<Investment> itemList = fillList(jsonArray);
                        // A refresh replaces the whole list, unlike requestMore, which only
                        // appends.
                        mItemList.clear();
                        mItemList.addAll(itemList);
                        getHeaderAdapter().notifyDataSetChanged();
                        // A page shorter than limit ends paging, and a full page lets the list ask
                        // for more. The count is the server's page, before fillList's filter.
                        if (jsonArray.length() < limit){
                            // Inside the lambda, super refers to InteractionListener, so these
                            // calls run the base class's methods, not the overrides in this class.
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    }
                    else{
                        // The server's "error" text is shown as it arrives.
                        super.requestFailure();
                        Toast.makeText(getActivity(), json.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Reached when the reply or its "inversiones" text is not valid JSON; the list
                    // keeps what it already had.
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error->{
                // Network and HTTP errors only mark the request as failed; no message is shown,
                // unlike a parse failure.
                super.requestFailure();
            }){
                @NonNull
                @Override
                protected Map<String, String> getParams() {
                    final Map<String, String> params = new HashMap<>();
                    // Volley calls this when it builds the POST body, so limit and skip are read
                    // at send time.
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // Zero retries and zero backoff, so a failed request is not sent again.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    0,
                    0));
            requestQueue.add(stringRequest);
        }

        @Override
        public void requestMore() {
            // Same request as requestRefresh, except that skip is not reset and the new page is
            // appended.
            String url = host + "inversiones";

            Log.e("URL", url);

            RequestQueue requestQueue = NETWORK.requestQueue(getContext());
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
                try {
                    JSONObject jsonObject= new JSONObject(response);
                    Iterator<String> iterator = jsonObject.keys();
                    Map<String, String> json = new HashMap<>();
                    String key;
                    while (iterator.hasNext()){
                        key = iterator.next();
                        json.put(key, jsonObject.getString(key));
                    }
                    if (json.get("status").equals("OK")){
                        skip = skip+limit;
                        JSONArray jsonArray = new JSONArray(json.get("inversiones"));
                        List<Investment> itemList = fillList(jsonArray);
                        // Appended after the rows already shown.
                        mItemList.addAll(itemList);
                        getHeaderAdapter().notifyDataSetChanged();
                        // Same end-of-paging test as in requestRefresh, applied to the unfiltered
                        // page size.
                        if (jsonArray.length() < limit){
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    }
                    else{
                        super.requestFailure();
                        Toast.makeText(getActivity(), json.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error->{
                super.requestFailure();
            }){
                @NonNull
                @Override
                protected Map<String, String> getParams() {
                    final Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    0,
                    0));
            requestQueue.add(stringRequest);
        }
    }

    /**
     * Binds one Investment to a card_investment row, reusing the row's image, availability text
     * and footer views.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Investment> {
        private final ImageView _image = itemView.findViewById(R.id.image);
        private final TextView _disponibles = itemView.findViewById(R.id.disponibles);
        private final RelativeLayout _footer = itemView.findViewById(R.id.footer);

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.card_investment, parent, false));
        }

        @Override
        public void bind(Investment investment, int posicion) {
            // The image path is s3 + "/servicios/" + the investment's image name. The placeholder
            // shows while it loads, and default_image appears if loading fails.
            Picasso.get().load(s3 + "/servicios/" + investment.getImage()).placeholder(R.drawable.baseline_timelapse_black_48)
                    .error(R.mipmap.default_image).into(_image);
            // Set both ways because holders are reused. A total of zero hides the availability
            // footer.
            if (investment.getTotal() == 0){
                _footer.setVisibility(View.GONE);
            } else {
                _footer.setVisibility(View.VISIBLE);
            }
            // Reads as available of total; for example, 5 and 20 give "5 <of> 20", with the
            // localized word from R.string.of.
            _disponibles.setText(investment.getDisponible() + " " + getResources().getString(R.string.of) + " " + investment.getTotal());
            // Inactive investments are shown in grayscale
            if (investment.is_active()){
                ColorMatrix matrix = new ColorMatrix();
                // Saturation 1 leaves colours unchanged, which also clears a grayscale filter left
                // by an earlier bind of this reused holder.
                matrix.setSaturation(1);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                _image.setColorFilter(filter);
            } else {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                _image.setColorFilter(filter);
            }

            // Tapping the image routes by state. An inactive investment shows a notice, an active
            // one with units already acquired opens InvestmentActivity, and an active one with
            // none opens InvestActivity.
            _image.setOnClickListener(v -> {
                if (investment.is_active()){
                    // With getAdquirido above zero, only id, name and count are sent, with the id
                    // under "inversion_id". The purchase screen below gets the full record, with
                    // the id under "id".
                    if (investment.getAdquirido() > 0){
                        Intent i = new Intent(getContext(), InvestmentActivity.class);
                        i.putExtra("inversion_id", investment.getId());
                        i.putExtra("name", investment.getName());
                        i.putExtra("adquirido", investment.getAdquirido());
                        startActivity(i);
                    } else {
                        Intent i = new Intent(getContext(), InvestActivity.class);
                        i.putExtra("id", investment.getId());
                        i.putExtra("name", investment.getName());
                        i.putExtra("description", investment.getDescription());
                        i.putExtra("image", investment.getImage());
                        i.putExtra("video", investment.getVideo());
                        i.putExtra("total", investment.getTotal());
                        i.putExtra("disponible", investment.getDisponible());
                        i.putExtra("adquirido", investment.getAdquirido());
                        i.putExtra("estado", investment.getEstado());
                        i.putExtra("token_link", investment.getTokenLink());
                        i.putExtra("token_simbol", investment.getTokenSimbol());
                        i.putExtra("is_active", investment.is_active());
                        startActivity(i);
                    }
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.investment_not_yeat_enable),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Builds Investment objects from the server array and skips any whose name is exactly "UMC",
     * so the result can be shorter than the array.
     */
    private List<Investment> fillList(JSONArray jsonArray){
        List<Investment> tokens = new ArrayList<>();
        try{
            for (int i = 0; i < jsonArray.length(); i++){
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Iterator<String> iterator = jsonObject.keys();
                Map<String, String> json = new HashMap<>();
                String key;
                while (iterator.hasNext()){
                    key = iterator.next();
                    // As in the request handlers, every value is read as a string, so the numeric
                    // fields are parsed below with Integer.parseInt.
                    json.put(key, jsonObject.getString(key));
                }
                Investment investment = new Investment();
                investment.setId(json.get("id"));
                investment.setName(json.get("name"));
                investment.setDescription(json.get("description"));
                investment.setImage(json.get("image"));
                investment.setVideo(json.get("video"));
                investment.setTotal(Integer.parseInt(json.get("total")));
                investment.setDisponible(Integer.parseInt(json.get("disponible")));
                investment.setAdquirido(Integer.parseInt(json.get("adquirido")));
                investment.setEstado(json.get("estado"));
                investment.setTokenLink(json.get("token_link"));
                investment.setTokenSimbol(json.get("token_simbol"));
                // Active only when the value is the string "1"; "0", "true" or any other text
                // gives false.
                investment.setIsActive(json.get("is_active").equals("1"));
                // The filtered item is dropped here, after parsing, but the page-size checks in
                // the listener still count it.
                if (!investment.getName().equals("UMC")){
                    tokens.add(investment);
                }
            }
        } catch (JSONException e) {
            // A JSONException ends the loop, and the items built before it are still returned.
            e.printStackTrace();
        }
        return tokens;
    }
}
