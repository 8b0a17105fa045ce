/*
 * Shows the users returned by the network/frontales/b endpoint as a pull-to-refresh list, with an
 * option to move some of them with a side change. A refresh POSTs the session auth token and
 * parses the "frontales" array into User objects through fillList. Those users are kept in
 * allItems and copied into mItemList, the list the adapter was given, and search filters that copy
 * again. Each row shows name, rank, active state, summed points and avatar, and tapping a row
 * opens a networker dialog. Rows whose user is unregistered and has no sponsored users also offer
 * a side change. Once confirmed, that change is POSTed and the list reloads on success.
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
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LadoBFragment extends RecyclerFragment<User> {
    /**
     * Set in onViewCreated and used only by row clicks to show the networker dialog, so rows can't
     * be tapped before the view exists.
     */
    private FragmentManager fm;
    /**
     * Handed to the adapter in onViewCreated, then only changed in place with clear, addAll and
     * remove, each followed by notifyDataSetChanged, so the adapter keeps seeing the same list
     * object.
     */
    private List<User> mItemList = new ArrayList<>();
    // The whole list of the last refresh, from which each search filters again.
    private List<User> allItems = new ArrayList<>();
    /**
     * Row clicks write the tapped user into its currentUser field just before the networker dialog
     * is shown.
     */
    private NETWORK unomas;
    /**
     * Holds only the auth token read from the session in onCreate, which both POST requests send
     * as the "token" parameter.
     */
    private User usuario = new User();
    SessionManager session;
    private String host;
    /**
     * Created by showProgress and dismissed by the changeSide callbacks, whether the request
     * succeeds or fails.
     */
    private ProgressDialog progressDialog;
    /**
     * Base URL that avatar file names are appended to, with "/avatars/" in between.
     */
    private String s3 = "";

    public static LadoBFragment newInstance() {
        return new LadoBFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the application object to be a NETWORK, or onCreate throws
        // ClassCastException.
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
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        // The list is still empty here; rows appear only after a refresh fills it.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }


    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Registers ItemViewHolder as the row type for every User item the adapter holds.
                addViewType(User.class, parent -> new ItemViewHolder(parent));
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Builds a new listener and calls requestRefresh on it directly, so the list is fetched again
     * without a pull gesture; used by an empty search and after a successful side change.
     */
    public void reload() {
        new ItemInteractionListener().requestRefresh();
    }

    public void search(String text) {
        // Empty text reloads from the server; any other text filters the whole list of the last
        // refresh, so a broader search brings back users an earlier filter removed.
        if (text.equals("")){
            reload();
        }else{
            //busca en la base interna
            mItemList.clear();
            mItemList.addAll(allItems);
            // Walks backwards so a removal never shifts an index not yet visited. For example,
            // with [Ana, Bob, Anabel] and text "ANA", i=2 keeps Anabel, i=1 removes Bob and i=0
            // keeps Ana. The match is a case-insensitive substring test on the full name.
            for (int i = mItemList.size() - 1; i >= 0; i--) {
                if (!mItemList.get(i).getFullname().toLowerCase().contains(text.toLowerCase())) {
                    mItemList.remove(i);
                }
            }
            getHeaderAdapter().notifyDataSetChanged();
        }
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<User> {
        /**
         * The views are found once in the constructor and kept here, so bind only sets values on
         * them.
         */
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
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
        public void bind(final User user, int position) {
            holder.user = user;
            holder.name.setText(user.getFullname().toUpperCase());
            holder.rango.setText(user.getNetwork().getRango().getName());
            // Label text and background both follow isActive: the active text in upper case on the
            // success background, the inactive text on the dark one.
            holder.estado.setText(user.getNetwork().isActive()?getResources().getString(R.string.activo).toUpperCase():getResources().getString(R.string.inactive));
            if (user.getNetwork().isActive()) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_success));
            } else {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_dark));
            }
            // Left and right points are summed and shown with grouping and two decimals, using the
            // default locale's separators. For example, 1234.5 and 10 give 1244.5, shown as
            // "1,244.50 PTS" in an English locale.
            double puntos = user.getNetwork().getPuntosLeft() + user.getNetwork().getPuntosRight();
            holder.puntos.setText(String.format("%,.2f", puntos) + " PTS");
            // An empty avatar name loads the bundled default image. Otherwise the remote file is
            // loaded with a placeholder while loading and the default image on error. RGB_565 uses
            // two bytes per pixel, half of ARGB_8888, and fit with centerCrop scales the image to
            // the view's size.
            if (!user.getProfile().getAvatar().equals("")) {
                Picasso.get().load(s3 + "/avatars/" + user.getProfile().getAvatar())
                        .placeholder(R.drawable.baseline_timelapse_white_48)
                        .error(R.mipmap.avatar_male)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.avatar);
            } else {
                Picasso.get().load(R.mipmap.avatar_male)
                        .into(holder.avatar);
            }
            // The user is stored on the application object before the dialog is shown.
            holder.item.setOnClickListener(v -> {
                unomas.currentUser = user;
                ViewNetworkerFragment viewNetworkerDialog = new ViewNetworkerFragment();
                viewNetworkerDialog.show(fm, "view_networker");
            });
            // The side-change arrow appears only when the user is not registered and has exactly
            // zero sponsored users; any other case hides it.
            if (!user.getNetwork().isRegistered() && user.getNetwork().getPatrocinados() == 0) {
                holder.changeSide.setVisibility(View.VISIBLE);
                holder.changeSide.setImageDrawable(getResources().getDrawable(R.drawable.baseline_west_white_36));
                holder.changeSide.setOnClickListener(v-> confirmChangeSide(user));
            }else{
                holder.changeSide.setVisibility(View.GONE);
            }
        }

        class ViewHolder {
            RelativeLayout item;
            ImageView changeSide;
            ImageView avatar;
            TextView name, rango, estado, puntos;
            User user;
        }
    }

    /**
     * Converts each array element into a User with a Profile, a Network and a Rango. Every value
     * is read as a string into a map first, then parsed where a number or flag is needed. A
     * JSONException ends the loop, and the users built before it are still returned.
     */
    private List<User> fillList(JSONArray jsonArray) {
        List<User> users = new ArrayList<>();
        try {

            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject jsonObject = jsonArray.getJSONObject(i);
                Iterator<String> keys = jsonObject.keys();
                Map<String, String> responseMap = new HashMap<>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    responseMap.put(key, jsonObject.getString(key));
                }

                User u = new User();
                u.setId(responseMap.get("id"));
                u.setFirstName(responseMap.get("first_name"));
                u.setLastName(responseMap.get("last_name"));
                u.setUsername(responseMap.get("username"));
                u.setEmail(responseMap.get("email"));
                Profile p = new Profile();
                p.setAvatar(responseMap.get("avatar"));
                p.setGender(responseMap.get("gender"));
                p.setPhone(responseMap.get("phone"));
                // requireNonNull throws NullPointerException when the "rank" key is absent, and
                // the same holds for both point fields below.
                p.setRank(Double.parseDouble(Objects.requireNonNull(responseMap.get("rank"))));
                u.setProfile(p);
                Network net = new Network();
                net.setCode(responseMap.get("code"));
                net.setPuntosLeft(Double.parseDouble(Objects.requireNonNull(responseMap.get("puntos_left"))));
                net.setPuntosRight(Double.parseDouble(Objects.requireNonNull(responseMap.get("puntos_right"))));
                // A flag is true only when its string is exactly "1"; "0", "true" or any other
                // value gives false.
                net.setActive(responseMap.get("is_active").equals("1"));
                net.setRegistered(responseMap.get("is_registered").equals("1"));
                net.setPatrocinados(Integer.parseInt(responseMap.get("patrocinados")));
                Rango r = new Rango();
                r.setName(responseMap.get("rango"));
                net.setRango(r);
                u.setNetwork(net);
                users.add(u);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return users;
    }

    /**
     * Feeds the base RecyclerFragment refresh cycle: requestRefresh fetches the whole list in one
     * POST. requestMore completes at once, because there is no paging to load.
     */
    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            RequestQueue queue = NETWORK.requestQueue(getContext());
            String url = host + "network/frontales/b";
            Log.e("URL", url);
            StringRequest postRequest = new StringRequest(Request.Method.POST, url, response -> {
                // Once the fragment is detached, the response is dropped, since getActivity and
                // getResources can no longer be used.
                if (!isAdded()) return;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Iterator<String> keys = jsonObject.keys();
                    Map<String, String> responseMap = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        responseMap.put(key, jsonObject.getString(key));
                    }
                    // Only status "OK" replaces the list; any other status keeps the rows already
                    // shown and reports the server's "error" text in a toast.
                    if (responseMap.get("status").equals("OK")) {
                        JSONArray users = new JSONArray(responseMap.get("frontales"));
                        List<User> lista = fillList(users);
                        // allItems takes the parsed list itself, while mItemList receives a copy
                        // of its elements. Later clear and remove calls in search then empty only
                        // mItemList and never the stored full list.
                        allItems = lista;
                        mItemList.clear();
                        mItemList.addAll(lista);
                        getHeaderAdapter().notifyDataSetChanged();
                        // Tells the base listener the refresh ended, only after the rows have been
                        // swapped and the adapter notified.
                        super.requestComplete();
                    } else {
                        super.requestFailure();
                        Toast.makeText(getActivity(), responseMap.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response body that is not valid JSON, or a missing "frontales" array, ends
                    // here as a failed refresh with the connection-error toast.
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                if (!isAdded()) return;
                super.requestFailure();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // Volley sends these values as form fields in the POST body.
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    return params;
                }
            };
            // A 30 second timeout, zero retries and no backoff mean the request is sent once and
            // never repeated by Volley, and a stalled connection fails after 30 seconds.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0.0f));
            queue.add(postRequest);
        }

        @Override
        public void requestMore() {
            super.requestComplete();
        }
    }

    /**
     * The side change runs only from the positive button; cancelling or dismissing the dialog
     * sends nothing.
     */
    private void confirmChangeSide(User user){
        new MaterialDialog.Builder(getActivity())
                .title(R.string.change_side)
                .content(R.string.confirm_change_side)
                .positiveText(R.string.change)
                .onPositive((dialog, which) -> changeSide(user))
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Shows a modal, non-cancellable spinner that neither back nor an outside touch closes. A
     * NullPointerException while building it is swallowed, and no dialog is shown.
     */
    public void showProgress(String txt){
        try{
            progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(txt);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }catch (NullPointerException ignore){}
    }

    /**
     * Shows the progress dialog, then POSTs the chosen user's id with lado "L". A success reloads
     * the list and shows the changed message, while a failure shows the server error or the
     * connection error.
     */
    private void changeSide(User u){
        showProgress(getResources().getString(R.string.changing_side));
        String url = host + "network/frontales/change/side";
        Log.e("URL", url);
        RequestQueue queue = NETWORK.requestQueue(getActivity());
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, response -> {
            if (!isAdded()) return;
            // Dismissed before parsing so the progress dialog closes whatever the response holds.
            progressDialog.dismiss();
            try {
                final JSONObject jsonObject = new JSONObject(response);
                Iterator<String> keys = jsonObject.keys();
                Map<String, String> responseMap = new HashMap<>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    responseMap.put(key, jsonObject.getString(key));
                }
                if (responseMap.get("status").equals("OK")) {
                    // Reloading fetches the list again from the server rather than editing the
                    // local list, so the rows match the server after the change.
                    reload();
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.changed), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), responseMap.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            if (!isAdded()) return;
            progressDialog.dismiss();
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // Taken from the User captured when the row's arrow was tapped, not from the
                // list's current contents.
                params.put("frontal_id", u.getId());
                params.put("lado", "L");
                return params;
            }
        };
        // Sent once with no retry, so a side change is never posted twice for one confirmation; a
        // stalled connection fails after 30 seconds and closes the progress dialog.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0.0f));
        queue.add(postRequest);
    }
}
