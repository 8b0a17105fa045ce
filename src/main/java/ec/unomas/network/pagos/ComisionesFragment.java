/*
 * Shows the signed-in user's commission payments as a paged, pull-to-refresh list. In onCreate the
 * auth token is read from the session, and POST requests send it with limit and skip to the
 * commissions endpoint. requestRefresh starts again from offset zero and replaces the list, while
 * requestMore appends the next page. Each JSON response is flattened to strings, and fillList
 * turns its commission array into Comision objects. The shared mItemList is updated before the
 * header adapter is notified. ItemViewHolder shows each commission's sponsored user, amount and
 * age, and a tap opens that user's details dialog.
 */
package ec.unomas.network.pagos;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.adapter.RecyclerListAdapter;
import ec.unomas.network.dialogs.ViewNetworkerFragment;
import ec.unomas.network.models.Comision;
import ec.unomas.network.models.Network;
import ec.unomas.network.models.Profile;
import ec.unomas.network.models.Rango;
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

public class ComisionesFragment extends RecyclerFragment<Comision> {

    /**
     * Captured in onCreate so onViewCreated and the network callbacks can reach the activity.
     */
    private FragmentActivity activity;
    private FragmentManager fm;
    private String host;
    private String s3;

    private NETWORK unomas;
    SessionManager session;

    /**
     * Backing list handed to the adapter in onViewCreated; refreshes clear and refill this same
     * instance rather than replacing it.
     */
    private List<Comision> mItemList = new ArrayList<>();

    /**
     * Page size sent to the server, and also the threshold that decides whether another page is
     * expected.
     */
    private int limit = 20;
    /**
     * Offset of the next page to fetch. requestRefresh resets it to 0, and each successful
     * response advances it by limit, e.g. 0, then 20, then 40.
     */
    private int skip = 0;
    /**
     * Only its auth token is set, from the session in onCreate; that token is sent as the token
     * parameter of every request.
     */
    private User usuario = new User();

    public static ComisionesFragment newInstance() {
        return new ComisionesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application cast to NETWORK; its currentUser field is set when an item is tapped.
        unomas = (NETWORK) getActivity().getApplication();
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));

        activity = getActivity();
        // Base API URL; endpoint paths such as network/pagos/comisiones are appended with no
        // separator, so this string must end with one.
        host = getResources().getString(R.string.api_url);
        // Base address used to build avatar URLs in bind.
        s3 = getResources().getString(R.string.s3);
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

        // Looked up here rather than in onCreate and kept for showing the details dialog from item
        // clicks.
        fm = activity.getSupportFragmentManager();
        getOriginAdapter().setItemList(mItemList);

        getHeaderAdapter().notifyDataSetChanged(); // Manually make first update.
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        // Anonymous adapter whose instance initializer registers ItemViewHolder as the view holder
        // for Comision items.
        return new RecyclerListAdapter() {
            {
                addViewType(Comision.class, parent -> new ItemViewHolder(parent));
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Builds a new listener and refreshes through it, which resets skip to 0 and reloads the first
     * page.
     */
    public void reload() {
        ItemInteractionListener listener = new ItemInteractionListener();
        listener.requestRefresh();
    }

    /**
     * Converts the server's commission array into Comision objects, each with its sponsored user,
     * profile, network and rank filled from the nested patrocinado object.
     */
    private List<Comision> fillList(JSONArray arreglo) {
        List<Comision> commissions = new ArrayList<>();
        try {
            for (int i = 0; i < arreglo.length(); i++) {
                JSONObject objeto = arreglo.getJSONObject(i);
                Iterator<String> claves = objeto.keys();
                Map<String, String> comision = new HashMap<>();
                while (claves.hasNext()) {
                    String k = claves.next();
                    // getString returns non-string values as their text, so the nested patrocinado
                    // object arrives here as a JSON string and is parsed again below.
                    comision.put(k, objeto.getString(k));
                }
                Comision c = new Comision();
                c.setId(comision.get("id"));
                c.setAmount(Double.parseDouble(comision.get("amount")));
                c.setCreated(comision.get("created"));

                JSONObject patrocinado_obj = new JSONObject(comision.get("patrocinado"));
                Iterator<String> claves_patrocinado = patrocinado_obj.keys();
                Map<String, String> patrocinado = new HashMap<>();
                while (claves_patrocinado.hasNext()) {
                    String k = claves_patrocinado.next();
                    patrocinado.put(k, patrocinado_obj.getString(k));
                }

                User referido = new User();
                referido.setId(patrocinado.get("id"));
                referido.setFirstName(patrocinado.get("first_name"));
                referido.setLastName(patrocinado.get("last_name"));
                referido.setUsername(patrocinado.get("username"));
                referido.setEmail(patrocinado.get("email"));

                Profile profile = new Profile();
                profile.setAvatar(patrocinado.get("avatar"));
                profile.setGender(patrocinado.get("gender"));
                profile.setPhone(patrocinado.get("phone"));
                // Numeric fields arrive as text and are parsed as doubles, so "3" becomes 3.0.
                profile.setRank(Double.parseDouble(patrocinado.get("rank")));

                referido.setProfile(profile);

                Network network = new Network();
                network.setCode(patrocinado.get("code"));
                network.setNivel(patrocinado.get("nivel"));
                network.setPuntosLeft(Double.parseDouble(patrocinado.get("puntos_left")));
                network.setPuntosRight(Double.parseDouble(patrocinado.get("puntos_right")));

                Rango rango = new Rango();
                rango.setName(patrocinado.get("rango"));

                network.setRango(rango);

                referido.setNetwork(network);

                c.setPatrocinado(referido);

                commissions.add(c);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return commissions;
    }

    /**
     * Binds one commission row, showing the sponsored user's avatar, full name, time since
     * creation and amount.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Comision> {

        class ViewHolder {
            RelativeLayout item;
            ImageView avatar;
            TextView name;
            TextView created;
            TextView amount;
        }

        /**
         * View lookups are done once in the constructor and reused on every bind.
         */
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_comisiones, parent, false));
            holder.item = itemView.findViewById(R.id.item);
            holder.avatar = itemView.findViewById(R.id.avatar);
            holder.name = itemView.findViewById(R.id.name);
            holder.created = itemView.findViewById(R.id.created);
            holder.amount = itemView.findViewById(R.id.amount);
        }

        @Override
        public void bind(final Comision comision, int position) {

            // When the avatar name is empty, a bundled default is chosen by gender: "m" gives the
            // male image, and any other value the female one.
            if(!comision.getPatrocinado().getProfile().getAvatar().equals("")) {
                // RGB_565 uses half the memory per pixel of ARGB_8888, and fit sizes the image to
                // the ImageView bounds.
                Picasso.get().load(s3 + "/avatars/" + comision.getPatrocinado().getProfile().getAvatar()).placeholder(R.drawable.baseline_timelapse_white_48).error(R.drawable.baseline_person_white_48).config(Bitmap.Config.RGB_565).fit().centerCrop().into(holder.avatar);
            } else {
                if(comision.getPatrocinado().getProfile().getGender().equals("m")) {
                    Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
                } else {
                    Picasso.get().load(R.mipmap.avatar_female).into(holder.avatar);
                }
            }

            holder.name.setText(comision.getPatrocinado().getFullname());
            holder.created.setText(Utils.timeAgo(comision.getCreated()));
            // For example, 1234.5 becomes "1,234.50 USD" in an English locale; separators follow
            // the device's default locale.
            holder.amount.setText(String.format("%,.2f", comision.getAmount())+" USD");

            // The tapped row's sponsored user is stored in the application's currentUser before
            // the dialog tagged view_networker is shown.
            holder.item.setOnClickListener(v -> {
                unomas.currentUser = comision.getPatrocinado();
                ViewNetworkerFragment dialogFragment = new ViewNetworkerFragment();
                dialogFragment.show(fm,"view_networker");
            });

        }
    }

    private class ItemInteractionListener extends InteractionListener {

        @Override
        public void requestRefresh() {
            // Reset before the request is built, so getParams sends skip=0 for the first page.
            skip = 0;

            RequestQueue cola = NETWORK.requestQueue(activity);
            String url = host + "network/pagos/comisiones";
            StringRequest peticion = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Responses that arrive after the fragment is detached are ignored, because
                    // getResources and getActivity below need an attached fragment.
                    if (!isAdded()) return;
                    try {
                        JSONObject objeto = new JSONObject(response);
                        // Top-level values are flattened to strings; the comisiones array arrives
                        // as its JSON text and is parsed again further down.
                        Iterator<String> claves = objeto.keys();
                        Map<String, String> resultado = new HashMap<>();
                        while (claves.hasNext()) {
                            String k = claves.next();
                            resultado.put(k, objeto.getString(k));
                        }
                        // Any status other than OK counts as a failure, and the server's error
                        // text is shown in a toast.
                        if (resultado.get("status").equals("OK")) {
                            skip += limit;

                            JSONArray comisiones = new JSONArray(resultado.get("comisiones"));
                            List<Comision> nuevos = fillList(comisiones);
                            // Clearing before addAll makes a refresh replace the list instead of
                            // adding to it.
                            mItemList.clear();
                            mItemList.addAll(nuevos);
                            getHeaderAdapter().notifyDataSetChanged();

                            // A page shorter than limit means nothing is left. With limit 20, 13
                            // items lead to requestComplete, while a full 20 lead to requestMore.
                            // ItemInteractionListener.super reaches InteractionListener's own
                            // methods, not the overrides in this class.
                            if (nuevos.size() < limit) {
                                ItemInteractionListener.super.requestComplete();
                            } else {
                                ItemInteractionListener.super.requestMore();
                            }

                        } else {
                            ItemInteractionListener.super.requestFailure();
                            Toast.makeText(activity, resultado.get("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException ex) {
                        // Malformed JSON is reported like a connection error: the listener is told
                        // the request failed and a generic toast is shown.
                        ex.printStackTrace();
                        ItemInteractionListener.super.requestFailure();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Transport errors are ignored once detached; otherwise they are reported as a
                    // failure with the generic connection message.
                    if (!isAdded()) return;
                    ItemInteractionListener.super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));

                    return params;
                }
            };

            // The last argument, zero, is the maximum retry count, so Volley sends the request
            // once and does not retry it.
            peticion.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    0,
                    0
            ));
            cola.add(peticion);
        }

        /**
         * Fetches the page at the current skip offset from the same endpoint and appends it to the
         * list already shown.
         */
        @Override
        public void requestMore() {

            RequestQueue cola = NETWORK.requestQueue(getContext());
            String url = host + "network/pagos/comisiones";
            StringRequest peticion = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (!isAdded()) return;
                    try {
                        JSONObject objeto = new JSONObject(response);
                        Iterator<String> claves = objeto.keys();
                        Map<String, String> resultado = new HashMap<>();
                        while (claves.hasNext()) {
                            String k = claves.next();
                            resultado.put(k, objeto.getString(k));
                        }
                        if (resultado.get("status").equals("OK")) {
                            // Advanced before parsing, so after a first page of 20 the next call
                            // asks for skip=40 only once this response succeeds.
                            skip += limit;

                            JSONArray comisiones = new JSONArray(resultado.get("comisiones"));
                            List<Comision> nuevos = fillList(comisiones);
                            // Appended without clearing, so earlier pages stay in the list.
                            mItemList.addAll(nuevos);
                            getHeaderAdapter().notifyDataSetChanged();

                            // Same rule as in requestRefresh: a page shorter than limit ends
                            // paging.
                            if (nuevos.size() < limit) {
                                ItemInteractionListener.super.requestComplete();
                            } else {
                                ItemInteractionListener.super.requestMore();
                            }

                        } else {
                            ItemInteractionListener.super.requestFailure();
                            Toast.makeText(activity, resultado.get("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        ItemInteractionListener.super.requestFailure();
                        Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (!isAdded()) return;
                    ItemInteractionListener.super.requestFailure();
                    Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));

                    return params;
                }
            };

            peticion.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    0,
                    0
            ));

            cola.add(peticion);
        }
    }
}
