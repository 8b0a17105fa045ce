/*
 * Shows a grid of tracking module tiles and opens the screen behind whichever tile is tapped.
 * onCreate reads the saved user id and auth token from SessionManager, looks up the views and the
 * API base URL, then calls loadModules. loadModules POSTs the token and user_id to the modules
 * endpoint. On an OK status, each returned module becomes a Module, and fillList turns known codes
 * into App tiles (icon, code, label). fillApps binds those tiles to the grid through
 * CustomListAdapter, whose click handler maps a tile's code to an Activity. showProgress swaps the
 * grid and the spinner around the request.
 */
package ec.unomas.network.tracking;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.models.App;
import ec.unomas.network.models.User;
import ec.unomas.network.tracking.area.RestringirAreaActivity;
import ec.unomas.network.tracking.commands.TrackingSendCommandsActivity;
import ec.unomas.network.tracking.config.TrackingConfigActivity;
import ec.unomas.network.tracking.historial.TrackingHistoryActivity;
import ec.unomas.network.tracking.notifications.TrackingNotificationsActivity;
import ec.unomas.network.tracking.report.TrackingReportActivity;
import ec.unomas.network.tracking.rutas.RutasActivity;
import ec.unomas.network.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminTrackingActivity extends AppCompatActivity {

    /**
     * The grid and the spinner are always shown alternately by showProgress, so both must be set
     * before the first call.
     */
    private GridView gridView;
    private View mProgressView;

    SessionManager session;
    /**
     * Holds only the id and token taken from the session; getParams reads them again for every
     * request.
     */
    private User usuario;
    /**
     * The endpoint path is appended with no separator, so this resource value must supply any
     * trailing slash.
     */
    private String host;
    private String s3Url;
    private NETWORK unomas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_vehicle);
        // This cast throws ClassCastException if the application object is not a NETWORK.
        unomas = (NETWORK) getApplication();

        // session manager
        session = new SessionManager(getApplicationContext());
        // A missing "_id" or "auth_token" key yields null, which is then passed into the User and
        // later into the request parameters.
        HashMap<String, String> user = session.getUserDetails();
        usuario = new User();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        // progess
        mProgressView = findViewById(R.id.loading_progress);
        // Both views are looked up here because loadModules calls showProgress at once.
        gridView = (GridView) findViewById(R.id.grid_view);

        // urls
        s3Url = getString(R.string.s3);
        host = getString(R.string.api_url);

        // load modules
        loadModules();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home (up) button simply closes this screen instead of navigating to a parent.
        if(item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showProgress(final boolean show)
    {
        // On newer versions, visibility is set at once and alpha is also animated. Each end
        // listener re-applies the same visibility so the final state matches show. With show=true,
        // the grid becomes GONE and fades to 0, while the spinner becomes VISIBLE and fades to 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            // System short animation duration, in milliseconds.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            gridView.setVisibility(show ? View.GONE : View.VISIBLE);
            gridView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    gridView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // Older versions flip visibility with no animation.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            gridView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    private void loadModules()
    {
        // The spinner goes up before sending; both the success and the error callback hide it
        // again.
        showProgress(true);
        // llamada web
        final String requestUrl = host + "tracking/modules";
        RequestQueue requestQueue = NETWORK.requestQueue(getApplicationContext());
        // Volley delivers both callbacks on the main thread, which lets them update views and show
        // toasts directly.
        StringRequest postRequest = new StringRequest(Request.Method.POST, requestUrl,
                response -> {
                    showProgress(false);
                    try {
                        JSONObject jObj = new JSONObject(response);
                        // Every top-level value is read with getString. A nested array such as
                        // "modules" is therefore stored as its JSON text and parsed again further
                        // down.
                        Iterator<?> keys = jObj.keys();
                        Map<String, String> map = new HashMap<String, String>();
                        while (keys.hasNext())
                        {
                            String key = (String) keys.next();
                            String value = jObj.getString(key);
                            map.put(key, value);
                        }

                        // Only the exact string "OK" counts as success; any other status shows the
                        // server's "error" text as a toast.
                        if (map.get("status").equals("OK"))
                        {
                            ArrayList<ec.unomas.network.models.Module> models = new ArrayList<>();
                            JSONArray modules = new JSONArray(map.get("modules"));
                            for (int i = 0; i < modules.length(); i++)
                            {
                                // If an element is not an object, a JSONException is thrown. The
                                // catch below then shows the connection error, and fillList is
                                // never reached, so no partial grid appears.
                                JSONObject jObjModules = modules.getJSONObject(i);
                                Iterator<?> modulesKeys = jObjModules.keys();
                                Map<String, String> modulesMap = new HashMap<String, String>();
                                // Each module's fields are flattened the same way; only id, code
                                // and name are kept, and a missing one becomes null.
                                while (modulesKeys.hasNext())
                                {
                                    String key = (String) modulesKeys.next();
                                    String value = jObjModules.getString(key);
                                    modulesMap.put(key, value);
                                }
                                ec.unomas.network.models.Module moduleItem = new ec.unomas.network.models.Module();
                                moduleItem.setId(modulesMap.get("id"));
                                moduleItem.setCode(modulesMap.get("code"));
                                moduleItem.setName(modulesMap.get("name"));

                                models.add(moduleItem);
                            }
                            fillList(models);
                        } else {
                            Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException je) {
                        // Malformed JSON is reported with the same message as a network failure.
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // Volley calls this for failures such as no connection, a timeout or a
                    // non-success HTTP status.
                    showProgress(false);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                })
        {
            @Override
            protected Map<String, String> getParams()
            {
                // For a POST StringRequest, Volley sends these form-encoded in the request body.
                Map<String, String>  params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("user_id", usuario.getId());

                return params;
            }
        };

        // agregar tiempo para timeout =====================================
        int MY_SOCKET_TIMEOUT_MS=0;
        // Uses a 0 ms initial timeout, zero retries and a 0 backoff multiplier, so the request is
        // sent once and never retried. How a zero timeout is treated depends on the queue's
        // network stack.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                0,
                0.0f));
        // =================================================================

        requestQueue.add(postRequest);
    }

    /**
     * Codes are matched exactly and case-sensitively, and server order is kept. Unknown codes are
     * skipped, and a repeated code gives a repeated tile. For example, modules [report, foo,
     * devices] give two tiles: report, then devices.
     */
    private void fillList(ArrayList<ec.unomas.network.models.Module> modules)
    {
        ArrayList<App> list = new ArrayList<>();
        for (ec.unomas.network.models.Module m : modules)
        {
            if (m.getCode().equals("devices"))
            {
                list.add(new App(R.drawable.ic_gps, "devices", getResources().getString(R.string.tracking_devices)));
            }
            else if (m.getCode().equals("historial"))
            {
                list.add(new App(R.drawable.ic_routes, "historial", getResources().getString(R.string.historial)));
            }
            else if (m.getCode().equals("restringir_area"))
            {
                list.add(new App(R.drawable.ic_restringir_area, "restringir_area", getResources().getString(R.string.restringir_area)));
            }
            else if (m.getCode().equals("notifications"))
            {
                list.add(new App(R.drawable.ic_sms, "notifications", getResources().getString(R.string.notifications)));
            }
            else if (m.getCode().equals("commands"))
            {
                // The server code "commands" is stored as tile code "terminal", and the click
                // handler matches "terminal", so the two strings must change together.
                list.add(new App(R.drawable.ic_terminal, "terminal", getResources().getString(R.string.send_commands)));
            }
            else if (m.getCode().equals("config"))
            {
                list.add(new App(R.drawable.ic_config, "config", getResources().getString(R.string.config)));
            }
            else if (m.getCode().equals("rutas"))
            {
                list.add(new App(R.drawable.ic_rutas, "rutas", getResources().getString(R.string.rutas)));
            }
            else if (m.getCode().equals("report"))
            {
                list.add(new App(R.drawable.ic_report, "report", getResources().getString(R.string.reporte)));
            }
        }

        // An empty list leaves the grid empty, with no message.
        fillApps(list);

    }

    private void fillApps(ArrayList<App> apps)
    {
        // The adapter keeps the list it is given; it makes no copy.
        CustomListAdapter adapter = new CustomListAdapter(AdminTrackingActivity.this, apps);
        gridView.setAdapter(adapter);
    }

    /**
     * Adapts the App tiles to the grid, reusing recycled views through a ViewHolder stored as each
     * view's tag.
     */
    private class CustomListAdapter extends BaseAdapter
    {
        private ArrayList<App> listData;
        private LayoutInflater layoutInflater;

        private CustomListAdapter(Context context, ArrayList<App> listData)
        {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            return listData.size();
        }

        @Override
        public Object getItem(int position)
        {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Position doubles as the item id, so ids are not stable if the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // A new row is inflated only when the grid supplies no recycled view.
            if(convertView == null)
            {
                convertView = layoutInflater.inflate(R.layout.list_apps, null);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            // Reassigned on every bind, so a recycled view's click acts on the App shown now, not
            // the one it was first built for.
            holder.app = listData.get(position);
            Picasso.get().load(listData.get(position).getImage()).into(holder.image);
            holder.name.setText(listData.get(position).getName());
            // The listener is replaced on every bind and reads the App from the view's tag at
            // click time; a code with no matching branch does nothing.
            convertView.setOnClickListener(v -> {
                ViewHolder holderItem = (ViewHolder) v.getTag();
                if (holderItem.app.getCode().equals("devices"))
                {
                    // startActivity here is the enclosing Activity's method, so the application
                    // context only names the target component and no new-task flag is needed.
                    startActivity(new Intent(getApplicationContext(), TrackingDevicesActivity.class));
                }
                else if (holderItem.app.getCode().equals("historial"))
                {
                    startActivity(new Intent(getApplicationContext(), TrackingHistoryActivity.class));
                }
                else if (holderItem.app.getCode().equals("restringir_area"))
                {
                    startActivity(new Intent(getApplicationContext(), RestringirAreaActivity.class));
                }
                else if (holderItem.app.getCode().equals("notifications"))
                {
                    startActivity(new Intent(getApplicationContext(), TrackingNotificationsActivity.class));
                }
                else if (holderItem.app.getCode().equals("terminal"))
                {
                    startActivity(new Intent(getApplicationContext(), TrackingSendCommandsActivity.class));
                }
                else if (holderItem.app.getCode().equals("config"))
                {
                    startActivity(new Intent(getApplicationContext(), TrackingConfigActivity.class));
                }
                else if (holderItem.app.getCode().equals("rutas"))
                {
                    startActivity(new Intent(getApplicationContext(), RutasActivity.class));
                }
                else if (holderItem.app.getCode().equals("report"))
                {
                    startActivity(new Intent(getApplicationContext(), TrackingReportActivity.class));
                }
            });
            return convertView;
        }

        /**
         * Cached per row view through setTag and read back both when recycling and when clicking.
         */
        class ViewHolder
        {
            App app;
            ImageView image;
            TextView name;
        }
    }
}
