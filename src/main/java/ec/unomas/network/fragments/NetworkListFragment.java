/*
 * Shows the signed-in user's network members as a paged, pull-to-refresh list. Each row shows
 * avatar, name, code and rank, active state, total points and side. onCreate registers this
 * fragment on the NETWORK application and reads the auth token, API URL and S3 base.
 * ItemInteractionListener POSTs token, limit and skip to network/list, and fillList turns the
 * returned network array into User objects with Profile, Network and Rango filled in. skip is
 * shared by every listener instance: refresh resets it, and each OK page advances it by limit.
 * Tapping a row puts that User in the application's currentUser and shows ViewNetworkerFragment.
 */
package ec.unomas.network.fragments;

import android.graphics.Bitmap;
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
import com.squareup.picasso.Picasso;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.adapter.RecyclerListAdapter;
import ec.unomas.network.dialogs.ViewNetworkerFragment;
import ec.unomas.network.models.Network;
import ec.unomas.network.models.Profile;
import ec.unomas.network.models.Rango;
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
 * The signed-in user's network as a paged list (POST network/list with limit and skip). A row
 * opens the member's details in ViewNetworkerFragment.
 */
public class NetworkListFragment extends RecyclerFragment<User> {

    /**
     * Rows shown: cleared when a refresh response arrives, and added to on every OK page.
     */
    private List<User> mItemList = new ArrayList<>();
    /**
     * Set in onViewCreated; row clicks use it to show the details dialog.
     */
    private FragmentManager fm;
    private NETWORK unomas;
    SessionManager session;
    private User usuario = new User();
    private String host;
    /**
     * Base URL for avatar images, read from the s3 resource in onCreate.
     */
    private String s3 = "";
    /**
     * Page size sent to the server; a page shorter than this ends paging.
     */
    private int limit = 20;
    /**
     * Offset of the next page: reset to 0 on refresh and advanced by limit on each OK page.
     */
    private int skip = 0;

    public NetworkListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unomas = (NETWORK) getActivity().getApplication();
        // Publishes this instance on the application, so reload can be called from outside the
        // fragment.
        unomas.networkListFragment = this;
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        // The load handlers change mItemList and then notify the header adapter.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                addViewType(User.class, parent -> new ItemViewHolder(parent));
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Starts a first-page load through a new listener: skip goes back to 0, and the list is
     * replaced when the response arrives.
     */
    public void reload() {
        new ItemInteractionListener().requestRefresh();
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<User> {
        private final RelativeLayout item;
        private final ImageView avatar;
        private final TextView name, rango, estado, puntos, side;

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_network, parent, false));
            item = itemView.findViewById(R.id.item);
            avatar = itemView.findViewById(R.id.avatar);
            name = itemView.findViewById(R.id.name);
            rango = itemView.findViewById(R.id.rango);
            estado = itemView.findViewById(R.id.estado);
            puntos = itemView.findViewById(R.id.puntos);
            side = itemView.findViewById(R.id.side);
        }

        @Override
        public void bind(User user, int position) {
            name.setText(user.getFullname().toUpperCase());
            // Joins code and rank name with a middle dot; for example, code X12 and rank Gold give
            // "X12 · Gold".
            rango.setText(user.getNetwork().getCode() + " · " + user.getNetwork().getRango().getName());
            // Active members get the uppercased activo label on the success background; others get
            // the inactive label on the dark one.
            if (user.getNetwork().isActive()) {
                estado.setText(getResources().getString(R.string.activo).toUpperCase());
                estado.setBackground(getResources().getDrawable(R.drawable.label_success));
            } else {
                estado.setText(getResources().getString(R.string.inactive));
                estado.setBackground(getResources().getDrawable(R.drawable.label_dark));
            }
            // Total is left plus right points, formatted in the default locale with grouping and
            // two decimals: 1234.5 + 10 gives "1,244.50 PTS" in an English locale.
            double total = user.getNetwork().getPuntosLeft() + user.getNetwork().getPuntosRight();
            puntos.setText(String.format("%,.2f", total) + " PTS");
            // Side "L" shows as A; any other value, including null, shows as B.
            side.setText("L".equals(user.getNetwork().getLado()) ? "A" : "B");

            // A non-empty avatar file name is loaded from s3 + "/avatars/", with a placeholder
            // while loading and a person icon on error; RGB_565 with fit and centerCrop decodes a
            // smaller bitmap sized to the view. With no avatar, gender picks a default image: "m"
            // gives the male one and anything else the female one.
            if (!user.getProfile().getAvatar().equals("")) {
                Picasso.get().load(s3 + "/avatars/" + user.getProfile().getAvatar())
                        .placeholder(R.drawable.baseline_timelapse_white_48)
                        .error(R.drawable.baseline_person_white_48)
                        .config(Bitmap.Config.RGB_565).fit().centerCrop().into(avatar);
            } else if (user.getProfile().getGender().equals("m")) {
                Picasso.get().load(R.mipmap.avatar_male).into(avatar);
            } else {
                Picasso.get().load(R.mipmap.avatar_female).into(avatar);
            }

            // The member is stored on the application before the dialog is shown under the
            // view_networker tag.
            item.setOnClickListener(v -> {
                unomas.currentUser = user;
                new ViewNetworkerFragment().show(fm, "view_networker");
            });
        }
    }

    /**
     * Serves pull-to-refresh and load-more for this list through load.
     */
    private class ItemInteractionListener extends RecyclerFragment<User>.InteractionListener {
        @Override
        public void requestRefresh() {
            skip = 0;
            load(true);
        }

        @Override
        public void requestMore() {
            load(false);
        }

        private void load(boolean refresh) {
            RequestQueue queue = NETWORK.requestQueue(getContext());
            String url = host + "network/list";
            Log.e("URL", url);
            // Top-level values are flattened to strings, so network arrives as JSON text and is
            // parsed again below.
            StringRequest postRequest = new StringRequest(Request.Method.POST, url, response -> {
                try {
                    JSONObject res = new JSONObject(response);
                    Iterator<String> keys = res.keys();
                    Map<String, String> map = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        map.put(key, res.getString(key));
                    }
                    if (map.get("status").equals("OK")) {
                        // skip moves before parsing: with limit 20, the first OK page sets it to
                        // 20 even if that page has fewer rows.
                        skip += limit;
                        List<User> itemList = fillList(new JSONArray(map.get("network")));
                        if (refresh) {
                            mItemList.clear();
                        }
                        mItemList.addAll(itemList);
                        getHeaderAdapter().notifyDataSetChanged();
                        // Fewer rows than limit ends paging, while a full page reports that more
                        // may be loaded. These super calls reach InteractionListener's own
                        // methods, not this class's overrides.
                        if (itemList.size() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        super.requestFailure();
                        Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Malformed JSON is reported the same way as a connection error.
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                super.requestFailure();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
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
            // No retries; a failure goes straight to the error listener.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
            queue.add(postRequest);
        }
    }

    /**
     * Copies each row into a string map, then builds a User with Profile, Network and Rango from
     * it. A JSONException ends the loop and returns the users built so far.
     */
    private List<User> fillList(JSONArray array) {
        List<User> users = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                Iterator<String> keys = obj.keys();
                Map<String, String> map = new HashMap<>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, obj.getString(key));
                }
                User user = new User();
                user.setId(map.get("id"));
                user.setFirstName(map.get("first_name"));
                user.setLastName(map.get("last_name"));
                user.setUsername(map.get("username"));
                user.setEmail(map.get("email"));

                Profile profile = new Profile();
                profile.setAvatar(map.get("avatar"));
                profile.setGender(map.get("gender"));
                profile.setPhone(map.get("phone"));
                // rank, puntos_left and puntos_right arrive as strings and are parsed as doubles.
                profile.setRank(Double.parseDouble(map.get("rank")));
                user.setProfile(profile);

                Network network = new Network();
                network.setCode(map.get("code"));
                network.setNivel(map.get("nivel"));
                network.setLado(map.get("lado"));
                network.setPuntosLeft(Double.parseDouble(map.get("puntos_left")));
                network.setPuntosRight(Double.parseDouble(map.get("puntos_right")));
                // Only the string "1" marks the member active; any other value means inactive.
                network.setActive(map.get("is_active").equals("1"));
                Rango rango = new Rango();
                rango.setName(map.get("rango"));
                network.setRango(rango);
                user.setNetwork(network);

                users.add(user);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return users;
    }
}
