/*
 * Lists the frontales loaded from the network/frontales/a endpoint and lets the user move eligible
 * ones with a change-side request. A refresh comes either from the listener returned by
 * createInteraction or from reload. It posts the session's auth token, turns the JSON reply into
 * User objects with fillList, stores them in allItems and copies them into mItemList, the list
 * object the adapter holds since onViewCreated. search filters mItemList in place from allItems by
 * name, and an empty filter starts a new refresh instead. A row's change-side button asks for
 * confirmation, posts the move, shows a blocking progress dialog until the reply, and reloads the
 * list on success.
 */
package ec.unomas.network.frontales;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;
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

public class LadoAFragment extends RecyclerFragment<User> {

    /**
     * Read only in onCreate, to fetch the stored user details that supply the auth token.
     */
    SessionManager session;
    private FragmentManager fm;
    /**
     * The adapter is given this exact object in onViewCreated, so refresh and search must clear
     * and refill it in place; assigning a new list here would leave the adapter showing the old
     * one.
     */
    private List<User> mItemList = new ArrayList<>();
    // The whole list of the last refresh, from which each search filters again.
    private List<User> allItems = new ArrayList<>();
    private NETWORK unomas;
    /**
     * Holds only the auth token from the session; both requests send it as the "token" parameter.
     */
    private User usuario = new User();
    private String host;
    /**
     * Base address that avatar file names are appended to, as s3 + "/avatars/" + name.
     */
    private String s3 = "";
    /**
     * Created by showProgress before a change-side request and dismissed by that request's
     * response and error callbacks.
     */
    private ProgressDialog progressDialog;

    public static LadoAFragment newInstance() {
        return new LadoAFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so a row tap can set the application-wide currentUser before the detail dialog
        // opens.
        unomas = (NETWORK) getActivity().getApplication();
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
        setHasOptionsMenu(true);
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
        // Hands over the shared list; every later change to it is followed by notifyDataSetChanged
        // on the header adapter, as here.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter(){
        // Registers a single view type, so every User item is drawn by an ItemViewHolder built
        // from list_network_frontales.
        return new RecyclerListAdapter() {
            {
                addViewType(
                        User.class,
                        parent -> new ItemViewHolder(parent));
            }
        };
    }

    /**
     * Makes a new listener and calls requestRefresh on it directly, so the same POST as a
     * pull-to-refresh is sent.
     */
    public void reload() {
        InteractionListener listener = new ItemInteractionListener();
        listener.requestRefresh();
    }

    public void search(final String filter) {
        // An empty filter does not just copy allItems back; it fetches the whole list again from
        // the server.
        if (filter.equals("")) {
            reload();
        } else {
            // filteredList is the same list object the adapter shows, not a copy. It is refilled
            // with the whole list of the last refresh first, so a broader search brings back the
            // users an earlier filter removed.
            List<User> filteredList = mItemList;
            filteredList.clear();
            filteredList.addAll(allItems);
            // Walking from the end keeps remove(i) from shifting an unchecked item into the index
            // just visited. With filter "an", "Ana Ruiz" stays and "Luis Mora" is removed.
            for (int i = filteredList.size() - 1; i >= 0; i--) {
                User item = filteredList.get(i);
                // Both sides are lowercased, so the match is a case-insensitive substring test on
                // the full name.
                if (item.getFullname().toLowerCase().contains(filter.toLowerCase()) == false) {
                    filteredList.remove(i);
                }
            }
            getHeaderAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<User> {
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            // Inflating with attachToRoot false leaves adding the row to the RecyclerView, which
            // needs the parent only for layout parameters.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_network_frontales, parent, false));
            holder.item = itemView.findViewById(R.id.item);
            holder.avatar = itemView.findViewById(R.id.avatar);
            holder.name = itemView.findViewById(R.id.name);
            holder.rango = itemView.findViewById(R.id.rango);
            holder.estado = itemView.findViewById(R.id.estado);
            holder.puntos = itemView.findViewById(R.id.puntos);
            holder.changeSide = itemView.findViewById(R.id.changeSide);
        }

        @Override
        public void bind(User item, int position) {
            holder.user = item;
            holder.name.setText(item.getFullname().toUpperCase());
            holder.rango.setText(item.getNetwork().getRango().getName());
            // Active status comes from the network flag, not from the status text.
            String status = (item.getNetwork().isActive())
                    ? getResources().getString(R.string.activo).toUpperCase()
                    : getResources().getString(R.string.inactive);
            holder.estado.setText(status);
            // Rows are recycled, so both branches set a background; otherwise a reused row could
            // keep the previous user's label colour.
            if (item.getNetwork().isActive()) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_success));
            } else {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_dark));
            }

            // Points are the sum of both sides, formatted with grouping and two decimals; 1234.5 +
            // 100 shows as "1,334.50 PTS" in an English locale.
            double total = item.getNetwork().getPuntosLeft() + item.getNetwork().getPuntosRight();
            String puntos = String.format("%,.2f", total) + " PTS";
            holder.puntos.setText(puntos);

            // RGB_565 uses two bytes per pixel instead of four, and fit with centerCrop sizes the
            // bitmap to the avatar view.
            if (!item.getProfile().getAvatar().equals("")) {
                Picasso.get()
                        .load(s3 + "/avatars/" + item.getProfile().getAvatar())
                        .placeholder(R.drawable.baseline_timelapse_white_48)
                        .error(R.mipmap.avatar_male)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.avatar);
            } else {
                // Loading the default picture here also replaces a remote avatar left in a
                // recycled row.
                Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
            }

            holder.item.setOnClickListener(view -> {
                // Sets the shared currentUser before showing the dialog, so it holds the tapped
                // user when the dialog opens.
                unomas.currentUser = item;
                new ViewNetworkerFragment().show(fm, "view_networker");
            });

            // Only unregistered frontales without sponsored members can be moved to the other side
            if (!item.getNetwork().isRegistered() && item.getNetwork().getPatrocinados() == 0) {
                holder.changeSide.setVisibility(View.VISIBLE);
                holder.changeSide.setImageDrawable(getResources().getDrawable(R.drawable.baseline_east_white_36));
                holder.changeSide.setOnClickListener(view -> {
                    confirmChangeSide(item);
                });
            } else {
                // Hiding the button is needed because a recycled row may have shown it for an
                // eligible user.
                holder.changeSide.setVisibility(View.GONE);
            }
        }

        /**
         * Caches the row's views, found once in the constructor, so bind does not search the
         * layout each time.
         */
        class ViewHolder {
            RelativeLayout item;
            ImageView avatar;
            TextView name;
            TextView rango;
            TextView estado;
            User user;
            TextView puntos;
            ImageView changeSide;
        }
    }

    /**
     * Fetches the whole list in one request; completion and failure are reported to the base
     * InteractionListener so the refresh state ends either way.
     */
    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            RequestQueue queue = NETWORK.requestQueue(getContext());
            String url = host + "network/frontales/a";
            Log.e("URL", url);
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    response -> {
                        // A reply can arrive after the fragment has been detached; getActivity and
                        // getResources would then fail, so the reply is dropped.
                        if (!isAdded()) return;
                        try {
                            // Every top-level value is read as a string, so the "frontales" array
                            // arrives as JSON text and is parsed again into a JSONArray.
                            JSONObject JSON = new JSONObject(response);
                            Iterator<String> iterator = JSON.keys();
                            Map<String, String> map = new HashMap<>();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                map.put(key, JSON.getString(key));
                            }

                            // Any status other than "OK" ends the refresh as a failure and shows
                            // the server's "error" text.
                            if (map.get("status").equals("OK")) {
                                JSONArray frontales = new JSONArray(map.get("frontales"));
                                List<User> users = fillList(frontales);
                                // allItems is replaced with the new list while mItemList is
                                // refilled in place, keeping the adapter's reference valid and
                                // giving search a full copy to filter from.
                                allItems = users;
                                mItemList.clear();
                                mItemList.addAll(users);
                                getHeaderAdapter().notifyDataSetChanged();
                                // Reported only after the adapter is notified, so the refresh ends
                                // with the new rows already bound.
                                super.requestComplete();
                            } else {
                                super.requestFailure();
                                Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(
                                    getActivity(),
                                    getResources().getString(R.string.error_conexion),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    },
                    error -> {
                        if (!isAdded()) return;
                        super.requestFailure();
                        Toast.makeText(
                                getActivity(),
                                getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT)
                                .show();
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> parameters = new HashMap<>();
                    // The body is form-encoded by Volley from this map.
                    parameters.put("token", usuario.getAuthToken());
                    return parameters;
                }
            };
            // A 30 second timeout with zero retries and zero backoff means Volley makes a single
            // attempt and gives up on a server that does not answer in 30 seconds. The same policy
            // is used in changeSide.
            int socketTimeout = 30000;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0.0F);
            postRequest.setRetryPolicy(policy);
            queue.add(postRequest);
        }

        @Override
        public void requestMore() {
            // No paging: the whole list comes in the refresh reply, so a request for more ends at
            // once.
            super.requestComplete();
        }
    }

    /**
     * Maps each JSON object to a User with its Profile, Network and Rango filled from the object's
     * fields.
     */
    private List<User> fillList(JSONArray frontales) {
        List<User> frontalesList = new ArrayList<>();

        try {
            for (int i = 0; i < frontales.length(); i++) {
                JSONObject JSON = frontales.getJSONObject(i);
                Iterator<String> iterator = JSON.keys();
                Map<String, String> map = new HashMap<>();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // getString coerces numbers and booleans to text, which is why the numeric
                    // fields below go through parseDouble and parseInt.
                    map.put(key, JSON.getString(key));
                }

                User frontal = new User();
                frontal.setId(map.get("id"));
                frontal.setFirstName(map.get("first_name"));
                frontal.setLastName(map.get("last_name"));
                frontal.setUsername(map.get("username"));
                frontal.setEmail(map.get("email"));

                Profile profile = new Profile();
                profile.setAvatar(map.get("avatar"));
                profile.setGender(map.get("gender"));
                profile.setPhone(map.get("phone"));
                // The numeric fields must hold parsable numbers; a JSONException inside the loop
                // is caught below, but a NumberFormatException here is not.
                profile.setRank(Double.parseDouble(map.get("rank")));
                frontal.setProfile(profile);

                Network network = new Network();
                network.setCode(map.get("code"));
                network.setPuntosLeft(Double.parseDouble(map.get("puntos_left")));
                network.setPuntosRight(Double.parseDouble(map.get("puntos_right")));
                // Flags count as true only for the exact text "1"; "true" or "0" both give false.
                network.setActive(map.get("is_active").equals("1"));
                network.setRegistered(map.get("is_registered").equals("1"));
                network.setPatrocinados(Integer.parseInt(map.get("patrocinados")));

                Rango rango = new Rango();
                rango.setName(map.get("rango"));
                network.setRango(rango);

                frontal.setNetwork(network);

                frontalesList.add(frontal);
            }
        } catch (JSONException e) {
            // A JSONException stops the loop, so the users parsed before the bad element are still
            // returned.
            e.printStackTrace();
        }

        return frontalesList;
    }

    /**
     * The change is sent only when the positive button is pressed; cancel just closes the dialog.
     */
    private void confirmChangeSide(User item) {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.change_side)
                .content(R.string.confirm_change_side)
                .positiveText(R.string.change)
                .onPositive((dialog, which) -> {
                    changeSide(item);
                })
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Builds a new indeterminate dialog each call and keeps it in progressDialog so the request
     * callbacks can dismiss it.
     */
    public void showProgress(String msg) {
        try {
            progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
            // The transparent window background leaves only the styled progress content visible.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(msg);
            // The user cannot dismiss the dialog by Back or by touching outside, so it stays until
            // a request callback dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (NullPointerException ex) {
        }

    }

    /**
     * Sends the move for one frontal, then reloads the list on success so the moved user drops off
     * or shows its new state.
     */
    private void changeSide(User item) {
        showProgress(getResources().getString(R.string.changing_side));
        String url = host + "network/frontales/change/side";
        Log.e("URL", url);
        RequestQueue queue = NETWORK.requestQueue(getActivity());
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    if (!isAdded()) return;
                    // Dismissed before parsing, so the dialog closes on a good reply, a server
                    // error and a JSON error alike.
                    progressDialog.dismiss();
                    try {
                        JSONObject JSON = new JSONObject(response);
                        Iterator<String> iterator = JSON.keys();
                        Map<String, String> map = new HashMap<>();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            map.put(key, JSON.getString(key));
                        }

                        if (map.get("status").equals("OK")) {
                            // Starts a fresh refresh rather than removing the row locally, so the
                            // list matches the server after the move.
                            reload();
                            Toast.makeText(
                                    getActivity().getApplicationContext(),
                                    getResources().getString(R.string.changed),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            Toast.makeText(
                                    getActivity().getApplicationContext(),
                                    map.get("error"),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(
                                getActivity().getApplicationContext(),
                                getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                },
                error -> {
                    if (!isAdded()) return;
                    progressDialog.dismiss();
                    Toast.makeText(
                            getActivity().getApplicationContext(),
                            getResources().getString(R.string.error_conexion),
                            Toast.LENGTH_SHORT)
                            .show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("token", usuario.getAuthToken());
                // The frontal is identified by its id as read by fillList, along with the token
                // and the fixed side value.
                parameters.put("frontal_id", item.getId());
                parameters.put("lado", "R");
                return parameters;
            }
        };
        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0.0F);
        postRequest.setRetryPolicy(policy);
        queue.add(postRequest);
    }
}
