/*
 * Lists the places of the tracker held in the NETWORK application object. The same object also
 * holds rutasActivity, the map screen that this dialog drives. onCreateView loads the session
 * token and starts loadRutas, which refills the shared rutas list behind the adapter. A row tap
 * centres the map on that place and closes the dialog. The remove icon asks for confirmation,
 * POSTs the removal, and only after an OK reply drops the place from the list and from the map.
 * currentTracker and rutasActivity must both be set before the dialog opens.
 */
package ec.unomas.network.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.models.Ruta;
import ec.unomas.network.models.User;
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
 * Places (rutas) of unomas.currentTracker. A row is located on RutasActivity's map; the remove
 * icon deletes the place on the server and then from the map.
 */
public class ListRutasFragment extends DialogFragment {
    /**
     * The application object, cast from getApplication. It is the source of the current tracker
     * and the map activity.
     */
    private NETWORK unomas;
    private User usuario = new User();
    private String host;
    private View mProgressView;
    private RutasListAdapter adapter;
    /**
     * The same list instance is given to the adapter. It is only cleared, filled and removed from,
     * never reassigned.
     */
    private List<Ruta> rutas = new ArrayList<>();

    public ListRutasFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_list_rutas, container, false);
        unomas = (NETWORK) getActivity().getApplication();

        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);

        mProgressView = view.findViewById(R.id.loading_progress);
        // The adapter is attached before loading, so the list first shows empty and then updates
        // in place.
        ListView listRutas = (ListView) view.findViewById(R.id.list_rutas);
        adapter = new RutasListAdapter(getActivity(), rutas);
        listRutas.setAdapter(adapter);

        loadRutas();
        return view;
    }

    private void loadRutas() {
        mProgressView.setVisibility(View.VISIBLE);
        String url = host + "tracking/rutas";
        RequestQueue queue = NETWORK.requestQueue(getActivity());
        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
            // The spinner is hidden before parsing, so it disappears on both success and failure.
            mProgressView.setVisibility(View.GONE);
            try {
                JSONObject json = new JSONObject(response);
                Iterator<String> keys = json.keys();
                Map<String, String> map = new HashMap<String, String>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, json.getString(key));
                }
                if (map.get("status").equals("OK")) {
                    // Cleared before refilling, so loading again does not duplicate places.
                    rutas.clear();
                    JSONArray array = new JSONArray(map.get("rutas"));
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        Ruta ruta = new Ruta();
                        ruta.setId(item.getString("id"));
                        ruta.setName(item.getString("name"));
                        ruta.setCode(item.getString("code"));
                        // radio, lat and lng are read as strings and then parsed. getString also
                        // turns numeric JSON values into text, so both forms are accepted.
                        ruta.setRadio(Integer.parseInt(item.getString("radio")));
                        ruta.setLat(Double.parseDouble(item.getString("lat")));
                        ruta.setLng(Double.parseDouble(item.getString("lng")));
                        rutas.add(ruta);
                    }
                    adapter.notifyDataSetChanged();
                    // An OK reply with no places shows a "no data" message instead of an empty
                    // dialog.
                    if (rutas.isEmpty()) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.no_data_found), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            mProgressView.setVisibility(View.GONE);
            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                // The tracker id is read when the request is sent, from whichever tracker is
                // current at that moment.
                params.put("tracker_id", unomas.currentTracker.getId());
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(sr);
    }

    private void confirmRemove(Ruta ruta) {
        // Nothing is removed unless the positive button is pressed. Cancel only closes the
        // confirmation.
        new MaterialDialog.Builder(getActivity())
                .title(ruta.getName())
                .content(R.string.confirm_delete_place)
                .positiveText(R.string.confirm)
                .onPositive((dialog, which) -> removeRuta(ruta))
                .negativeText(R.string.cancel)
                .show();
    }

    private void removeRuta(Ruta ruta) {
        mProgressView.setVisibility(View.VISIBLE);
        String url = host + "tracking/rutas/remove";
        RequestQueue queue = NETWORK.requestQueue(getActivity());
        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
            mProgressView.setVisibility(View.GONE);
            try {
                JSONObject json = new JSONObject(response);
                if (json.getString("status").equals("OK")) {
                    // The Ruta bound to the tapped row is removed, and the list is refreshed. The
                    // map is told afterwards, only once the server has confirmed.
                    rutas.remove(ruta);
                    adapter.notifyDataSetChanged();
                    unomas.rutasActivity.removeRuta(ruta);
                    Toast.makeText(getActivity(), getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                } else {
                    // A non-OK reply leaves both the list and the map unchanged.
                    Toast.makeText(getActivity(), json.optString("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            mProgressView.setVisibility(View.GONE);
            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("tracker_id", unomas.currentTracker.getId());
                // The place is identified by its id together with the current tracker's id.
                params.put("ruta_id", ruta.getId());
                return params;
            }
        };
        // Zero retries, so a failed removal reports an error once instead of being sent again.
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(sr);
    }

    private class RutasListAdapter extends BaseAdapter {
        private List<Ruta> listData;
        private LayoutInflater layoutInflater;

        private RutasListAdapter(Context aContext, List<Ruta> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(aContext);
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
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_rutas, null);
            }
            Ruta ruta = listData.get(position);
            ((TextView) convertView.findViewById(R.id.name)).setText(ruta.getName());
            ((TextView) convertView.findViewById(R.id.description)).setText("RADIO: " + ruta.getRadio() + " mts");
            // Tapping a row hands the place to the map activity to locate, then closes the dialog
            // so the map is visible.
            convertView.setOnClickListener(view -> {
                unomas.rutasActivity.locateRuta(ruta);
                dismiss();
            });
            // The remove icon has its own listener, so tapping it asks to delete instead of
            // locating the place.
            convertView.findViewById(R.id.remove).setOnClickListener(view -> confirmRemove(ruta));
            return convertView;
        }
    }
}
