/*
 * Shows the signed-in user's profile by copying the stored session details into a User, turning
 * them into label and value rows for a ListView, and loading an avatar image. A POST to the
 * account verification endpoint then decides which badges and which verification button state
 * appear. onCreateView hides both badges and the button first, then calls loadList, which always
 * ends by calling loadVerification, so the server reply is what reveals them. The options menu
 * keeps only the edit action, which opens the profile editor.
 */
package ec.unomas.network.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.models.City;
import ec.unomas.network.models.Country;
import ec.unomas.network.models.Info;
import ec.unomas.network.models.Profession;
import ec.unomas.network.models.Province;
import ec.unomas.network.models.User;
import ec.unomas.network.profile.EditProfileActivity;
import ec.unomas.network.profile.UserVerificationActivity;
import ec.unomas.network.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {

    private NETWORK unomas;
    private FragmentActivity activity;
    private String host;
    private ListView list_data;
    private ImageView verification_crt, socio_crt;
    private Button verificar_btn;
    /**
     * Filled from the session by loadList; its auth token is the only value loadVerification
     * posts.
     */
    private User usuario = new User();
    /**
     * Created in onCreateView, so loadList cannot be called before the view exists.
     */
    SessionManager session;
    private CircularImageView avatar;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        unomas = (NETWORK) getActivity().getApplication();
        // Stores this instance on the application object, so code holding the application can
        // reach the current profile screen.
        unomas.profileFragment = this;
        activity = getActivity();
        host = getString(R.string.api_url);

        list_data = view.findViewById(R.id.list_data);

        verificar_btn = view.findViewById(R.id.verificar_btn);
        verification_crt = view.findViewById(R.id.verification_crt);
        socio_crt = view.findViewById(R.id.socio_crt);
        session = new SessionManager(activity.getApplicationContext());
        avatar = view.findViewById(R.id.avatar);

        // All three stay hidden until the verification reply chooses what to show.
        verificar_btn.setVisibility(View.GONE);
        verification_crt.setVisibility(View.GONE);
        socio_crt.setVisibility(View.GONE);

        // Needed so that onPrepareOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
        loadList();
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_add_publication);
        item.setVisible(false);
        item = menu.findItem(R.id.action_notifications);
        item.setVisible(false);
        item = menu.findItem(R.id.action_chat);
        item.setVisible(false);
        item = menu.findItem(R.id.action_edit);
        item.setVisible(true);
        item = menu.findItem(R.id.action_mark_as_read);
        item.setVisible(false);
        item = menu.findItem(R.id.action_send);
        item.setVisible(false);
        item = menu.findItem(R.id.action_ganancias);
        item.setVisible(false);
        item = menu.findItem(R.id.action_conyuge);
        item.setVisible(false);
        item = menu.findItem(R.id.action_reportes);
        item.setVisible(false);
        item = menu.findItem(R.id.action_deleted_points);
        item.setVisible(false);
        item = menu.findItem(R.id.acciones_winner);
        item.setVisible(false);
        item = menu.findItem(R.id.action_scann);
        item.setVisible(false);
        item = menu.findItem(R.id.action_add);
        item.setVisible(false);
        item = menu.findItem(R.id.administration);
        item.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only edit is acted on; every item, including edit, still goes on to the superclass.
        if (item.getItemId() == R.id.action_edit) {
            startActivity(new Intent(activity.getApplicationContext(), EditProfileActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns each Info into one row, with its name and value shown in two text views; the list is
     * held by reference, not copied.
     */
    private class CustomListAdapter extends BaseAdapter {

        private LayoutInflater layoutInflater;
        private ArrayList<Info> listData;

        private CustomListAdapter(Context context, ArrayList<Info> listData) {
            this.listData = listData;
            this.layoutInflater = LayoutInflater.from(context);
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
            ViewHolder holder;
            // A row view is inflated only when no recycled one is given; the holder kept in the
            // view's tag skips the lookups on reuse.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_data, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.valueView = (TextView) convertView.findViewById(R.id.value);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.info = listData.get(position);
            holder.nameView.setText(listData.get(position).getName());
            holder.valueView.setText(listData.get(position).getValue());
            return convertView;
        }

        class ViewHolder {
            TextView nameView;
            TextView valueView;
            Info info;
        }
    }

    /**
     * Copies the session details into usuario, builds twenty rows in a fixed order, sets them on
     * the list, loads the avatar, and then starts the verification request.
     */
    public void loadList() {
        // Any exception in this block stops the remaining steps and is discarded, but
        // loadVerification below still runs.
        try {
            HashMap<String, String> user = session.getUserDetails();
            // Every value comes from the session's map; a key the session lacks yields null.
            usuario.setId(user.get("_id"));
            usuario.setAuthToken(user.get("auth_token"));
            usuario.getProfile().setAvatar(user.get("avatar"));
            Country country = new Country();
            country.setId(user.get("country_id"));
            country.setName(user.get("country_name"));
            usuario.getProfile().setCountry(country);
            Province province = new Province();
            province.setId(user.get("province_id"));
            province.setName(user.get("province_name"));
            usuario.getProfile().setProvince(province);
            City city = new City();
            city.setId(user.get("city_id"));
            city.setName(user.get("city_name"));
            usuario.getProfile().setCity(city);
            Profession profession = new Profession();
            profession.setId(user.get("profession_id"));
            profession.setName(user.get("profession_name"));
            usuario.getProfile().setProfession(profession);
            usuario.setFirstName(user.get("first_name"));
            usuario.setLastName(user.get("last_name"));
            usuario.setUsername(user.get("username"));
            usuario.setEmail(user.get("email"));
            usuario.getProfile().setPhone(user.get("phone"));
            usuario.getProfile().setCedula(user.get("cedula"));
            usuario.getProfile().setAboutMe(user.get("about_me"));
            usuario.getProfile().setGender(user.get("gender"));
            usuario.getProfile().setDateOfBirth(user.get("date_of_birth"));
            usuario.getProfile().setWebsite(user.get("website"));
            usuario.getProfile().setFacebook(user.get("facebook"));
            usuario.getProfile().setLinkedin(user.get("linkedin"));
            usuario.getProfile().setTwitter(user.get("twitter"));
            usuario.getProfile().setYoutube(user.get("youtube"));
            usuario.getProfile().setInstagram(user.get("instagram"));
            usuario.getProfile().setWhatsapp(user.get("whatsapp"));
            String genero;
            int avatar_default;
            // Gender "m" gives the masculine label and the male default avatar; any other value
            // gives the feminine label and the female one.
            if (usuario.getProfile().getGender().equals("m")) {
                genero = getResources().getString(R.string.masculino);
                avatar_default = R.mipmap.avatar_male;
            } else {
                genero = getResources().getString(R.string.femenino);
                avatar_default = R.mipmap.avatar_female;
            }
            // Rows appear in the order added; each Info takes the user's value first and the
            // localized label second.
            ArrayList<Info> input = new ArrayList<Info>();
            input.add(new Info(usuario.getProfile().getCountry().getName(),
                    getResources().getString(R.string.country)));
            input.add(new Info(usuario.getProfile().getProvince().getName(),
                    getResources().getString(R.string.province)));
            input.add(new Info(usuario.getProfile().getCity().getName(),
                    getResources().getString(R.string.city)));
            input.add(new Info(usuario.getFirstName(),
                    getResources().getString(R.string.prompt_first_name)));
            input.add(new Info(usuario.getLastName(),
                    getResources().getString(R.string.prompt_last_name)));
            input.add(new Info(usuario.getUsername(),
                    getResources().getString(R.string.prompt_username)));
            input.add(new Info(usuario.getEmail(),
                    getResources().getString(R.string.prompt_email)));
            input.add(new Info(usuario.getProfile().getPhone(),
                    getResources().getString(R.string.prompt_phone)));
            input.add(new Info(usuario.getProfile().getAboutMe(),
                    getResources().getString(R.string.about_me)));
            input.add(new Info(usuario.getProfile().getProfession().getName(),
                    getResources().getString(R.string.profession)));
            input.add(new Info(usuario.getProfile().getCedula(),
                    getResources().getString(R.string.cedula)));
            input.add(new Info(genero,
                    getResources().getString(R.string.genero)));
            input.add(new Info(usuario.getProfile().getDateOfBirth(),
                    getResources().getString(R.string.born_date)));
            input.add(new Info(usuario.getProfile().getWebsite(),
                    getResources().getString(R.string.website)));
            input.add(new Info(usuario.getProfile().getFacebook(),
                    getResources().getString(R.string.facebook)));
            input.add(new Info(usuario.getProfile().getLinkedin(),
                    getResources().getString(R.string.linkedin)));
            input.add(new Info(usuario.getProfile().getTwitter(),
                    getResources().getString(R.string.twitter)));
            input.add(new Info(usuario.getProfile().getYoutube(),
                    getResources().getString(R.string.youtube)));
            input.add(new Info(usuario.getProfile().getInstagram(),
                    getResources().getString(R.string.instagram)));
            input.add(new Info(usuario.getProfile().getWhatsapp(),
                    getResources().getString(R.string.whatsapp)));
            // A new adapter is built on each call, so calling loadList again replaces the rows
            // rather than appending.
            list_data.setAdapter(new ProfileFragment.CustomListAdapter(getContext(), input));
            final String s3 = getString(R.string.s3);
            // An empty avatar name loads the bundled default; otherwise the image is fetched from
            // s3 + "/avatars/" + name, so a name "a.jpg" ends the URL in "/avatars/a.jpg", and the
            // default is shown if that load fails.
            if (usuario.getProfile().getAvatar().equals(""))
                Picasso.get().load(avatar_default).into(avatar);
            else
                Picasso.get().load(s3 + "/avatars/" + usuario.getProfile().getAvatar()).error(avatar_default).into(avatar);

        } catch (Exception ignored) {
        }
        // Runs after usuario has received its token, whether or not the block above finished.
        loadVerification();
    }

    /**
     * Shows the reason text sent by the server in a dialog that has only a close button.
     */
    private void showMotivo(String motivo) {
        new MaterialDialog.Builder(activity)
                .title(R.string.motivo)
                .content(motivo)
                .negativeText(R.string.close)
                .show();
    }

    /**
     * Posts the auth token to the verification endpoint and sets the partner badge, the verified
     * badge and the verification button from the reply; the retry policy allows no retries, so one
     * failed attempt goes straight to the error listener.
     */
    private void loadVerification() {
        String url = host + "account/verification";
        Log.e("URL", url);
        RequestQueue requestQueue = NETWORK.requestQueue(activity);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            // The reply can arrive after the fragment is detached, and getResources and
            // startActivity need it attached, so late replies are dropped.
            if (!isAdded()) return;
            try {

                JSONObject reply = new JSONObject(response);
                // Flattens every top-level key into a string map; non-string values are kept in
                // their string form.
                Iterator<String> keys = reply.keys();
                Map<String, String> map = new HashMap<>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = reply.getString(key);
                    map.put(key, value);
                }
                // Partner status "SI" shows its badge regardless of the verification status below.
                if (map.get("socio").equals("SI"))
                    socio_crt.setVisibility(View.VISIBLE);

                // Only an "OK" status leads to a check of the verification state.
                if (map.get("status").equals("OK")) {
                    // Pending: the button is shown but disabled, grayed and relabeled, with no
                    // click action set here.
                    if (map.get("verified").equals("PENDIENTE")) {
                        verificar_btn.setVisibility(View.VISIBLE);
                        verificar_btn.setEnabled(false);
                        verificar_btn.setBackgroundColor(getResources().getColor(R.color.gray));
                        verificar_btn.setText(getResources().getString(R.string.verificacion_pendiente));
                    } else if (map.get("verified").equals("VERIFICADO")) {
                        // Verified: the button is removed and the verified badge is shown.
                        verificar_btn.setVisibility(View.GONE);
                        verification_crt.setVisibility(View.VISIBLE);
                    } else if (map.get("verified").equals("NUEVO")) {
                        // New: an enabled button opens the verification screen.
                        verificar_btn.setVisibility(View.VISIBLE);
                        verificar_btn.setEnabled(true);
                        verificar_btn.setOnClickListener(v -> startActivity(new Intent(getActivity().getApplicationContext(), UserVerificationActivity.class)));
                    } else {

                        // Any other verified value is treated as failed: a red button opens a
                        // dialog with the server's reason, which the click lambda captures.
                        String motivo = map.get("motivo");

                        verificar_btn.setVisibility(View.VISIBLE);
                        verificar_btn.setEnabled(true);
                        verificar_btn.setBackgroundColor(getResources().getColor(R.color.red));
                        verificar_btn.setText(getResources().getString(R.string.verificacion_fallida));

                        verificar_btn.setOnClickListener(v -> showMotivo(motivo));
                    }
                } else {
                    // A status other than "OK" still offers the verification screen through an
                    // enabled button.
                    verificar_btn.setVisibility(View.VISIBLE);
                    verificar_btn.setEnabled(true);
                    verificar_btn.setOnClickListener(v -> startActivity(new Intent(getActivity().getApplicationContext(), UserVerificationActivity.class)));
                }
            } catch (JSONException e) {
                // A reply that is not valid JSON logs the trace and shows the same connection
                // error as a network failure.
                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            // Network errors get the same detached-fragment guard before the toast.
            if (!isAdded()) return;
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            // The token is sent as a form field in the POST body; Volley reads it when the request
            // runs, after loadList has set it.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };

        // Set retry policy
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0f));

        // Add the request to the queue
        requestQueue.add(stringRequest);

    }
}
