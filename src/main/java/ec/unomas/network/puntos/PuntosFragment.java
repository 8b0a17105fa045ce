/*
 * Lists the point entries for one side, 20 per page, inside RecyclerFragment's pull-to-refresh and
 * load-more framework. onCreate registers the fragment on the NETWORK application object, so
 * PuntosActivity's search can set _search and call reload. It also reads the token, the avatar
 * base URL, the API URL and the side from the host activity's intent. ItemInteractionListener
 * posts limit, skip, lado and search to network/puntos/lista. A refresh replaces mItemList and a
 * load-more appends to it. Each success advances the shared skip by limit and tells the base
 * listener whether another page may follow. fillList turns each JSON entry into a Punto with a
 * nested User and Profile, and ItemViewHolder renders each row.
 */
package ec.unomas.network.puntos;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.adapter.RecyclerListAdapter;
import ec.unomas.network.models.Profile;
import ec.unomas.network.models.Punto;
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

public class PuntosFragment extends RecyclerFragment<Punto> {

    /**
     * Application object; onCreate stores this fragment on it as puntosFragment.
     */
    private NETWORK unomas;
    private FragmentManager fragmentManager;

    SessionManager session;
    /**
     * Backing list given to the adapter in onViewCreated. The listeners change it in place and
     * then notify, so the adapter keeps this same list instance.
     */
    private List<Punto> mItemList = new ArrayList<Punto>();
    private String host;

    /**
     * Set from outside by PuntosActivity.doSearch with trimmed text and sent as the "search"
     * parameter. It is empty until a search is made.
     */
    public String _search = "";
    /**
     * Side read from the host activity's "lado" extra, so the list matches the total the activity
     * shows.
     */
    private String _lado = "";

    private String s3Url = "" ;

    /**
     * Page size. It is also the end test: a page shorter than this means no more pages.
     */
    private int limit = 20;
    /**
     * Offset of the next page to request. It is reset to 0 on refresh and advanced by limit after
     * each successful page. For example, the first refresh asks for skip 0, leaves 20, and the
     * next load-more asks for skip 20, leaving 40.
     */
    private int skip = 0;

    /**
     * Only the auth token is set; it is sent as "token".
     */
    private User usuario = new User();

    public static PuntosFragment newInstance() {
        return new PuntosFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        unomas = ((NETWORK) getActivity().getApplication());
        // Makes this instance reachable from PuntosActivity's search. A fragment created later
        // replaces it.
        unomas.puntosFragment = this;

        session = new SessionManager(getActivity().getApplicationContext());

        HashMap<String, String> user = session.getUserDetails();

        // getUserDetails returns a map keyed by field name; only "auth_token" is used here.
        usuario.setAuthToken(user.get("auth_token"));
        s3Url = this.getString(R.string.s3);

        host = this.getString(R.string.api_url);

        Intent i = getActivity().getIntent();
        _lado = i.getStringExtra("lado");

    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fragmentManager = getActivity().getSupportFragmentManager();

        // Attaches the shared list, so the adapter shows whatever the listeners put into it.
        getOriginAdapter().setItemList(mItemList);
        // The listeners notify this same header adapter after each change to mItemList.
        getHeaderAdapter().notifyDataSetChanged();

        // Supplies the distance converter the refresh layout uses while the list is pulled down.
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }


    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Maps Punto items to ItemViewHolder rows; no other view type is registered.
                addViewType(Punto.class, parent -> new ItemViewHolder(parent));
            }
        };
    }

    @Override
    protected RecyclerFragment<Punto>.InteractionListener createInteraction() {
        // The framework drives refresh and load-more through this listener.
        return new ItemInteractionListener();
    }

    /**
     * Restarts the list from the first page with the current _search. It runs a refresh on a new
     * ItemInteractionListener, and the response replaces mItemList.
     */
    public void reload(){
        this.skip = 0;
        ItemInteractionListener listener = new ItemInteractionListener();
        listener.requestRefresh();
    }


    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Punto> {
        /**
         * Row views are looked up once per inflated row and reused on every bind.
         */
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity())
                    .inflate(R.layout.list_puntos, parent, false));

            holder.item = (RelativeLayout) itemView.findViewById(R.id.item);
            holder.name = (TextView) itemView.findViewById(R.id.name);
            holder.value = (TextView) itemView.findViewById(R.id.value);
            holder.image = (RoundedImageView) itemView.findViewById(R.id.image);
            holder.description = (TextView) itemView.findViewById(R.id.description);
            holder.motivo = (TextView) itemView.findViewById(R.id.motivo);
            holder.comisionable = (TextView) itemView.findViewById(R.id.comisionable);
        }

        @Override
        public void bind(Punto item, int position) {
            // A non-empty avatar is loaded from s3Url + "/avatars/" + file name. It shows the
            // timelapse drawable while loading and the person drawable on error. RGB_565 uses 2
            // bytes per pixel, and fit with centerCrop scales the image to the view's size.
            if (!item.getUser().getProfile().getAvatar().equals("")){
                Picasso.get()
                        .load(s3Url + "/avatars/" + item.getUser().getProfile().getAvatar())
                        .placeholder(R.drawable.baseline_timelapse_white_48)
                        .error(R.drawable.baseline_person_white_48)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.image);

            } else {
                // Without an avatar, gender "m" gets the male default and any other value gets the
                // female default.
                if (item.getUser().getProfile().getGender().equals("m")){
                    Picasso.get().load(R.mipmap.avatar_male).into(holder.image);
                } else {
                    Picasso.get().load(R.mipmap.avatar_female).into(holder.image);
                }
            }

            // Tapping the avatar sends an ACTION_VIEW intent for a profile URL built from the
            // entry's user id, opened by whichever app handles it.
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String id_user = item.getUser().getId();
                    String url = "https://social.example/user/" + id_user;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            });


            // getFullname is read from the User that fillList filled with first and last name.
            holder.name.setText(item.getUser().getFullname());
            holder.description.setText(Utils.timeAgo(item.getDescription()));

            holder.motivo.setText(item.getMotivo());

            // Thousands separator and two decimals in the default locale. For example, 1234.5
            // shows as "1,234.50 PTS" in an English locale.
            holder.value.setText(String.format("%,.2f", item.getValue()) + " PTS");

            // Only the exact reason "RENOVACIÓN" gets the primary label; every other reason gets
            // the success label.
            if (item.getMotivo().equals("RENOVACI\u00d3N")){
                holder.motivo.setBackground(getResources().getDrawable(R.drawable.label_primary));
            } else {
                holder.motivo.setBackground(getResources().getDrawable(R.drawable.label_success));
            }

            // The commissionable flag parsed in fillList picks both the label text and its
            // background.
            if (item.isComisionable()){
                holder.comisionable.setText(getResources().getString(R.string.comisionable));
                holder.comisionable.setBackground(getResources().getDrawable(R.drawable.label_info));
            } else {
                holder.comisionable.setText(getResources().getString(R.string.no_comisionable));
                holder.comisionable.setBackground(getResources().getDrawable(R.drawable.label_dark));
            }
        }

        /**
         * Plain cache of one row's views, filled once in the ItemViewHolder constructor.
         */
        class ViewHolder {
            RelativeLayout item;
            TextView name;
            TextView value;
            TextView description;
            ImageView image;
            TextView motivo;
            TextView comisionable;
        }
    }

    /**
     * Overrides the framework's refresh and load-more callbacks to fetch pages from the server.
     * Calls through ItemInteractionListener.super reach the base class's state methods, which
     * update the framework's loading state.
     */
    private class ItemInteractionListener extends InteractionListener {
        public void requestRefresh() {
            // getParams reads skip when Volley builds the request body, so the reset has to come
            // before the request is queued.
            skip = 0;

            RequestQueue queue = NETWORK.requestQueue(getContext());

            String url = host + "network/puntos/lista";

            Log.e("URL", url);

            StringRequest postRequest =  new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response) {
                            // Responses that arrive after the fragment is detached are dropped
                            // before getActivity or getResources is used.
                            if (!isAdded()) return;
                            try {
                                JSONObject myObject = new JSONObject(response);
                                Iterator<String> keys = myObject.keys();
                                Map<String,String> res = new HashMap<String,String>();

                                while( keys.hasNext() ){
                                    String key = keys.next();
                                    res.put(key, myObject.getString(key));
                                }

                                if (res.get("status").equals("OK")){
                                    // After the first page, skip becomes 20, where the next
                                    // load-more starts.
                                    skip = skip + limit;

                                    // The "puntos" array arrived as JSON text through the string
                                    // map and is parsed again here.
                                    JSONArray puntos = new JSONArray(res.get("puntos"));

                                    List<Punto> _puntos = fillList(puntos);

                                    // A refresh replaces all earlier pages with the new first
                                    // page.
                                    PuntosFragment.this.mItemList.clear();
                                    PuntosFragment.this.mItemList.addAll(_puntos);
                                    PuntosFragment.this.getHeaderAdapter().notifyDataSetChanged();

                                    // Base listener state updates, not the overridden network calls
                                    if (_puntos.size() < limit){
                                        // A short page, such as 7 of 20, marks the list complete.
                                        // A full page of 20 keeps load-more available.
                                        ItemInteractionListener.super.requestComplete();
                                    } else {
                                        ItemInteractionListener.super.requestMore();
                                    }

                                } else {
                                    // The server answered with a status other than OK; its "error"
                                    // text is shown.
                                    ItemInteractionListener.super.requestFailure();

                                    Toast.makeText(getActivity(), res.get("error"), Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Unparseable responses end the request as a failure, with the
                                // connection-error message.
                                ItemInteractionListener.super.requestFailure();

                                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (!isAdded()) return;
                            ItemInteractionListener.super.requestFailure();

                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams()
                {
                    Map<String, String>  params = new HashMap<>();

                    params.put("token", usuario.getAuthToken());
                    // Sent as decimal strings, for example limit "20" with skip "0" on a refresh.
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("lado", _lado);
                    params.put("search", _search);

                    return params;
                }
            };

            // Single attempt with no retries; a failed page goes straight to the error listener.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
            queue.add(postRequest);
        }

        /**
         * Same endpoint and parameters as requestRefresh, but skip is not reset, so the request
         * continues from where the last page ended. The results are appended.
         */
        public void requestMore() {
            RequestQueue queue = NETWORK.requestQueue(getContext());

            String url = host + "network/puntos/lista";

            StringRequest postRequest =  new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response) {
                            if (!isAdded()) return;
                            try {
                                JSONObject myObject = new JSONObject(response);
                                Iterator<String> keys = myObject.keys();
                                Map<String,String> res = new HashMap<String,String>();

                                while( keys.hasNext() ){
                                    String key = keys.next();
                                    res.put(key, myObject.getString(key));
                                }

                                if (res.get("status").equals("OK")){
                                    skip = skip + limit;

                                    JSONArray puntos = new JSONArray(res.get("puntos"));

                                    List<Punto> _puntos = fillList(puntos);

                                    // Appending keeps the earlier pages on screen.
                                    PuntosFragment.this.mItemList.addAll(_puntos);
                                    PuntosFragment.this.getHeaderAdapter().notifyDataSetChanged();

                                    // Same end test as the refresh: fewer than limit entries means
                                    // complete.
                                    if (_puntos.size() < limit){
                                        ItemInteractionListener.super.requestComplete();
                                    } else {
                                        ItemInteractionListener.super.requestMore();
                                    }

                                } else {
                                    ItemInteractionListener.super.requestFailure();

                                    Toast.makeText(getActivity(), res.get("error"), Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                ItemInteractionListener.super.requestFailure();

                                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (!isAdded()) return;
                            // Network errors mark the load-more as failed and show the
                            // connection-error message.
                            ItemInteractionListener.super.requestFailure();

                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams()
                {
                    Map<String, String>  params = new HashMap<>();

                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("lado", _lado);
                    params.put("search", _search);

                    return params;
                }
            };

            postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
            queue.add(postRequest);
        }
    }

    /**
     * Builds one Punto per array entry, reading every field as a string first. A JSONException
     * stops the loop, and the entries converted so far are still returned.
     */
    private List<Punto> fillList(JSONArray puntos){
        List<Punto> puntosList = new ArrayList<Punto>();

        try{
            for (int i = 0; i < puntos.length(); i++) {
                JSONObject point = puntos.getJSONObject(i);
                Iterator<String> keys = point.keys();
                Map<String,String> values = new HashMap<String,String>();

                while( keys.hasNext() ){
                    String key = keys.next();
                    values.put(key, point.getString(key));
                }

                Punto p = new Punto();
                p.setId(values.get("id"));
                // For example, "12.5" becomes 12.5.
                p.setValue(Double.parseDouble(values.get("value")));
                p.setDescription(values.get("description"));
                p.setMotivo(values.get("motivo"));
                // Boolean.parseBoolean gives true only for "true", ignoring case; any other value,
                // including a missing one, gives false.
                p.setComisionable(Boolean.parseBoolean(values.get("comisionable")));

                User u = new User();

                // User fields come flat in the same entry as the point fields.
                u.setId(values.get("user_id"));
                u.setFirstName(values.get("first_name"));
                u.setLastName(values.get("last_name"));

                // A new Profile per entry carries the avatar and gender that bind reads.
                Profile pr = new Profile();
                pr.setAvatar(values.get("avatar"));
                pr.setGender(values.get("gender"));

                u.setProfile(pr);

                p.setUser(u);

                puntosList.add(p);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return puntosList;
    }

}
