/*
 * Shows and changes the alarm and reporting settings of the tracker stored in the application's
 * currentTracker field, over both HTTP and a shared Socket.IO connection. Building the toolbar
 * ends by posting to tracking/config; the reply fills a VehiculoConfig, which fillCommands turns
 * into a list of CarConfig switch rows chosen by the tracker's tipo. Tapping a row sends that
 * row's code either as a POST to tracking/commands/send or as a "vehicle_command" socket event,
 * depending on the code and on the is_active flag set by "vehicle_online" echoes. Tapping the
 * toolbar lists the user's trackers; picking one swaps currentTracker, resets is_active and
 * rebuilds the toolbar, which reloads the config.
 */
package ec.unomas.network.tracking.config;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.models.CarConfig;
import ec.unomas.network.models.Tracker;
import ec.unomas.network.models.User;
import ec.unomas.network.models.VehiculoConfig;
import ec.unomas.network.utils.SessionManager;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request and socket message here reads the selected tracker from unomas.currentTracker, so
 * that field must be set before the activity starts and is changed only by the device picker.
 */
public class TrackingConfigActivity extends AppCompatActivity {
    /**
     * Application instance cast to NETWORK; it owns the shared socket and the currentTracker field
     * that this screen reads and, from the device picker, overwrites.
     */
    private NETWORK unomas;
    SessionManager session;

    private View mProgressView;
    private ListView list_configs;
    private String host,s3Url;

    private Socket mSocket;
    /**
     * Last config parsed by loadCarConfig; fillCommands reads it, so it must be assigned before
     * fillCommands runs.
     */
    private VehiculoConfig config;
    /**
     * Created while the activity is constructed, which happens on the main thread, so posts
     * through it run on the main looper.
     */
    private Handler handler = new Handler();
    /**
     * True only after the socket echoed "vehicle_online" with the current tracker's IMEI; it picks
     * socket or HTTP delivery for some commands and decides whether the less-GPRS row is shown.
     */
    private Boolean is_active = false;

    /**
     * Filled from the session in onCreate; its id and auth token go into every request and socket
     * command.
     */
    private User usuario = new User();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking_config);

        unomas = (NETWORK)getApplication();
        list_configs = (ListView) findViewById(R.id.list_configs);

        // session class instance
        session = new SessionManager(getApplicationContext());

        // get user data from session
        HashMap<String, String> user = session.getUserDetails();
        // Each value comes straight from the session map, so a key missing there leaves that field
        // null.
        usuario.setId(user.get("_id"));
        usuario.setFirstName(user.get("first_name"));
        usuario.setLastName(user.get("last_name"));
        usuario.setAuthToken(user.get("auth_token"));

        mSocket = unomas.getSocket();
        // Announces the user on the shared socket before asking about the tracker, so later events
        // can be tied to this user.
        mSocket.emit("register",usuario.getId());
        // Asks whether the current tracker is online; a matching "vehicle_online" echo is what
        // sets is_active.
        mSocket.emit("vehicle_online",unomas.currentTracker.getImei());

        mSocket.on("vehicle_response", vehicleResponse);
        // Sets is_active only when the echoed IMEI equals the current tracker's; any other IMEI,
        // or a bad argument, leaves it unchanged.
        mSocket.on("vehicle_online", args -> {
            try {
                String imei = String.valueOf(args[0]);
                if(unomas.currentTracker.getImei().equals(imei)){
                    is_active = true;
                }
            }catch (Exception ignored){}
        });

        // Base API address; request URLs are built by appending a path, e.g. host +
        // "tracking/config", so it has to end with its own separator.
        host = getString(R.string.api_url);
        s3Url = getString(R.string.s3);

        mProgressView = findViewById(R.id.loading_progress);

        // Must run after host, s3Url and mProgressView are set, because it builds photo URLs and
        // starts loadCarConfig, which toggles the progress view.
        customToolbar();
    }

    /**
     * Socket.IO listeners are not called on the main thread, so the handler moves parsing and the
     * toast onto the main looper before touching the UI.
     */
    private Emitter.Listener vehicleResponse = args -> handler.post(() -> runOnUiThread(() -> {
        try {
            // Every top-level value is flattened to its string form; only "imei" and "message" are
            // read.
            JSONObject json = new JSONObject(String.valueOf(args[0]));
            Iterator<?> keys = json.keys();
            Map<String, String> contentHash = new HashMap<>();
            while (keys.hasNext()) {
                String k = (String) keys.next();
                contentHash.put(k, json.getString(k));
            }
            String imei = contentHash.get("imei");
            String message = contentHash.get("message");
            handler.post(() -> {
                try {
                    // Messages about any tracker other than the selected one are dropped without a
                    // toast.
                    if(imei.equals(unomas.currentTracker.getImei()))
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                } catch (Exception ignored){}
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }));

    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow closes this screen.
        if(item.getItemId()==android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the custom action bar for whatever tracker is current and then reloads its config,
     * so calling it again after a tracker change refreshes both header and switches.
     */
    public void customToolbar(){
        View view = getLayoutInflater().inflate(R.layout.custom_action_bar_layout, null);
        TextView toolbar_title = (TextView)view.findViewById(R.id.toolbar_title);
        toolbar_title.setText(unomas.currentTracker.getName());
        TextView toolbar_subtitle = (TextView)view.findViewById(R.id.toolbar_subtitle);
        toolbar_subtitle.setText(getResources().getString(R.string.config));

        ImageView status = (ImageView)view.findViewById(R.id.status);
        // The status icon from the shared bar layout is hidden on this screen.
        status.setVisibility(View.GONE);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        // Icon choice by tipo: "P" gives the watch icon, "M" the two-wheeler, any other value the
        // car; it is used as fallback or as the image itself.
        int icon = R.drawable.baseline_directions_car_white_48;
        CircularImageView imageView = view.findViewById(R.id.toolbar_logo);
        if(unomas.currentTracker.getTipo().equals("P")){
            icon = R.drawable.baseline_watch_white_48;
        }else if(unomas.currentTracker.getTipo().equals("M")){
            icon = R.drawable.baseline_two_wheeler_white_48;
        }
        // A non-empty photo name is loaded from the S3 base, e.g. photo "a.jpg" gives s3Url +
        // "/photos/a.jpg", with the type icon shown if that load fails.
        if(!unomas.currentTracker.getPhoto().equals("")) {
            Picasso.get()
                    .load(s3Url+"/photos/"+unomas.currentTracker.getPhoto())
                    .placeholder(R.drawable.baseline_timelapse_white_48)
                    .error(icon)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(imageView);
        }else{
            Picasso.get()
                    .load(icon)
                    .fit()
                    .centerCrop()
                    .into(imageView);
        }
        // Tapping the header opens the tracker picker by fetching the user's device list.
        view.setOnClickListener(v -> {
            loadTracking();
        });

        actionBar.setCustomView(view);

        // Every toolbar rebuild, including one after picking another tracker, fetches that
        // tracker's config anew.
        loadCarConfig();
    }

    /**
     * Posts the auth token to host + "tracking" under a modal progress dialog and, on an "OK"
     * status, turns the "devices" array into Tracker objects for the picker dialog.
     */
    public void loadTracking(){
        showProgress(getResources().getString(R.string.loading));
        String url = host+"tracking";
        Log.e("URL",url);

        RequestQueue queue = NETWORK.requestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                // Top-level values are flattened to strings; "devices" holds the array's JSON text
                // and is parsed again below.
                JSONObject json = new JSONObject(response);
                Iterator<?> keys = json.keys();
                Map<String, String> contentHash = new HashMap<>();
                while( keys.hasNext() ){
                    String k = (String) keys.next();
                    contentHash.put(k,json.getString(k));
                }
                // The reply must carry a "status" key; any value other than "OK" shows the
                // server's "error" text instead of the picker.
                if (contentHash.get("status").equals("OK")){
                    JSONArray jsonArray = new JSONArray(contentHash.get("devices"));
                    ArrayList<Tracker> list = new ArrayList<>();
                    for (int i=0; i<jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        keys = object.keys();
                        contentHash = new HashMap<>();
                        while( keys.hasNext() ){
                            String k = (String) keys.next();
                            contentHash.put(k,object.getString(k));
                        }
                        Tracker device = new Tracker();
                        device.setId(contentHash.get("id"));
                        device.setTipo(contentHash.get("tipo"));
                        device.setPhoto(contentHash.get("photo"));
                        device.setName(contentHash.get("name"));
                        device.setImei(contentHash.get("imei"));
                        device.setPhone(contentHash.get("phone"));
                        device.setPassword(contentHash.get("password"));

                        // Location is read as a two-element array in longitude, latitude order:
                        // "[-78.5,-0.2]" gives lat -0.2 and lng -78.5.
                        JSONArray position = new JSONArray(contentHash.get("location"));
                        device.setLat(Double.parseDouble(position.get(1).toString()));
                        device.setLng(Double.parseDouble(position.get(0).toString()));
                        // Speed must be numeric text; "42.5" gives 42.5.
                        device.setSpeed(Double.parseDouble(contentHash.get("speed")));
                        device.setEngine(contentHash.get("engine"));
                        device.setTrackedAt(contentHash.get("tracked_at"));
                        device.setUserId(contentHash.get("user_id"));

                        list.add(device);
                    }
                    // The picker is opened only once every device parsed; one bad entry ends in
                    // the JSONException path with no dialog.
                    showDevicesBox(list);
                }else{
                    Toast.makeText(getApplicationContext(),contentHash.get("error"),Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
        }){
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("token",usuario.getAuthToken());
                return params;
            }
        };

        // Zero retries, so Volley never sends this request a second time.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(stringRequest);
    }

    private MaterialDialog devices_dialog;
    /**
     * Builds and shows the picker dialog; its rows are rendered by DevicesListAdapter, whose click
     * handler closes this same dialog through the devices_dialog field.
     */
    private void showDevicesBox(ArrayList<Tracker> data){
        devices_dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.devices))
                .customView(R.layout.content_devices, true)
                .negativeText(R.string.close)
                .build();

        // The list comes from the custom view passed to the builder, so it can be found only after
        // build().
        ListView list_devices = (ListView) devices_dialog.findViewById(R.id.list_devices);

        DevicesListAdapter devicesListAdapter= new DevicesListAdapter(this,data);
        list_devices.setAdapter(devicesListAdapter);
        devices_dialog.show();
    }

    /**
     * Inline progress used by loadCarConfig: swaps the settings list and the spinner view, unlike
     * the String overload, which opens a modal dialog.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set at once and again when the fade ends, so both views end in the
            // right state even if the animation is cut short.
            list_configs.setVisibility(show ? View.GONE : View.VISIBLE);
            list_configs.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    list_configs.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            list_configs.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Posts the token and tracker id to host + "tracking/config" and turns the returned "config"
     * object into the VehiculoConfig that drives the switch list.
     */
    private void loadCarConfig(){
        showProgress(true);

        String url = host+"tracking/config";
        Log.e("URL",url);

        RequestQueue queue = NETWORK.requestQueue(getApplicationContext());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            // The spinner is hidden before parsing, so it goes away on both success and parse
            // failure.
            showProgress(false);
            try {
                JSONObject json = new JSONObject(response);
                Iterator<?> keys = json.keys();
                Map<String, String> contentHash = new HashMap<>();
                while( keys.hasNext() ){
                    String k = (String) keys.next();
                    contentHash.put(k,json.getString(k));
                }
                if (contentHash.get("status").equals("OK")){
                    // "config" arrives as the JSON text of a nested object and is flattened into a
                    // fresh map of its own keys.
                    json = new JSONObject(contentHash.get("config"));
                    keys = json.keys();
                    contentHash = new HashMap<>();
                    while( keys.hasNext() ){
                        String k = (String) keys.next();
                        contentHash.put(k,json.getString(k));
                    }
                    config = new VehiculoConfig();
                    config.setId(contentHash.get("_id"));
                    config.setVehiculoId(contentHash.get("vehiculo_id"));
                    ArrayList<String> phones = new ArrayList<>();
                    // Phone entries are stored as their string forms in the order the server sent
                    // them.
                    JSONArray array = new JSONArray(contentHash.get("phones"));
                    for (int i = 0; i < array.length(); i++){
                        phones.add(array.get(i).toString());
                    }
                    config.setPhones(phones);
                    // "time" must be integer text and "kmh" numeric text; a value such as "60"
                    // gives 60.
                    config.setTime(Integer.parseInt(contentHash.get("time")));
                    // Boolean.parseBoolean returns true only for "true" in any letter case; any
                    // other text, or a missing key, gives false.
                    config.setSpeed(Boolean.parseBoolean(contentHash.get("speed")));
                    config.setKmh(Double.parseDouble(contentHash.get("kmh")));
                    config.setMove(Boolean.parseBoolean(contentHash.get("move")));
                    config.setArm(Boolean.parseBoolean(contentHash.get("arm")));
                    config.setStop(Boolean.parseBoolean(contentHash.get("stop")));
                    config.setQuickstop(Boolean.parseBoolean(contentHash.get("quickstop")));
                    config.setSilent(Boolean.parseBoolean(contentHash.get("silent")));
                    config.setTracker(Boolean.parseBoolean(contentHash.get("tracker")));
                    config.setLessgprs(Boolean.parseBoolean(contentHash.get("lessgprs")));
                    config.setLowbattery(Boolean.parseBoolean(contentHash.get("lowbattery")));
                    config.setExtpower(Boolean.parseBoolean(contentHash.get("extpower")));
                    config.setAcc(Boolean.parseBoolean(contentHash.get("acc")));

                    // Rebuilds the switch rows only after all fields are set, since fillCommands
                    // reads many of them.
                    fillCommands();
                }else{
                    Toast.makeText(getApplicationContext(),contentHash.get("error"),Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            showProgress(false);
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
        }){
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("token",usuario.getAuthToken());
                params.put("tracker_id",unomas.currentTracker.getId());
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(stringRequest);
    }

    /**
     * Builds the rows for the current tipo: "P" gets two switches, "M" three, and every other tipo
     * up to ten. Each row's code is chosen from the flag's current value, e.g. a true tracker flag
     * yields code "tracker" with the switch checked, a false one yields "monitor" unchecked.
     */
    private void fillCommands(){
        ArrayList<CarConfig> commands = new ArrayList<>();
        if(unomas.currentTracker.getTipo().equals("P")){
            commands.add(new CarConfig((config.getTracker()?"tracker":"monitor"),getResources().getString(R.string.commands_10),config.getTracker()));
            commands.add(new CarConfig((config.getLowbattery()?"lowbattery_off":"lowbattery_on"),getResources().getString(R.string.lowbattery_on),config.getLowbattery()));
        }else {
            if(unomas.currentTracker.getTipo().equals("M")) {
                commands.add(new CarConfig((config.getTracker()?"tracker":"monitor"),getResources().getString(R.string.commands_10),config.getTracker()));
                commands.add(new CarConfig((config.getSpeed()?"Y":"X"),getResources().getString(R.string.commands_5),config.getSpeed()));
                commands.add(new CarConfig((config.getMove()?"F":"G"),getResources().getString(R.string.set_movement_alarm),config.getMove()));
            } else {
                commands.add(new CarConfig((config.getStop()?"K":"J"),getResources().getString(R.string.commands_3),config.getStop()));
                commands.add(new CarConfig((config.getQuickstop()?"noquickstop":"quickstop"),getResources().getString(R.string.quickstop),config.getQuickstop()));
                commands.add(new CarConfig((config.getTracker()?"tracker":"monitor"),getResources().getString(R.string.commands_10),config.getTracker()));
                commands.add(new CarConfig((config.getSpeed()?"Y":"X"),getResources().getString(R.string.commands_5),config.getSpeed()));
                commands.add(new CarConfig((config.getMove()?"F":"G"),getResources().getString(R.string.set_movement_alarm),config.getMove()));
                commands.add(new CarConfig((config.getArm()?"M":"L"),getResources().getString(R.string.commands_7),config.getArm()));
                commands.add(new CarConfig((config.getSilent()?"laud":"silent"),getResources().getString(R.string.silent),config.getSilent()));
                // The less-GPRS switch is listed only when a "vehicle_online" echo for the current
                // IMEI arrived before the config response was handled. is_active is set back to
                // false when another tracker is picked, until that tracker answers.
                if(is_active)
                    commands.add(new CarConfig((config.getLessgprs()?"T":"S"),getResources().getString(R.string.set_less_gprs_traffic),config.getLessgprs()));
                // Low battery and external power rows close the list for this tipo, after the
                // optional less-GPRS row.
                commands.add(new CarConfig((config.getLowbattery()?"lowbattery_off":"lowbattery_on"),getResources().getString(R.string.lowbattery_on),config.getLowbattery()));
                commands.add(new CarConfig((config.getExtpower()?"extpower_off":"extpower_on"),getResources().getString(R.string.extpower_on),config.getExtpower()));
            }
        }
        // A new adapter replaces the old one, so reloading the config redraws every row from the
        // new VehiculoConfig.
        CustomListAdapter adapter= new CustomListAdapter(getApplicationContext(),commands);

        list_configs.setAdapter(adapter);
    }

    /**
     * Holds the most recent modal dialog; the response and error handlers of loadTracking and
     * sendSMSCommand dismiss whichever dialog the field holds when they run.
     */
    private ProgressDialog progressDialog;

    /**
     * Shows a modal, non-cancelable spinner with the given text; it stays until a request callback
     * calls dismiss.
     */
    public void showProgress(String msg){
        progressDialog = new ProgressDialog(this,R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Adapter for the settings switches; each row's Switch sends the code of the CarConfig bound
     * to it when clicked.
     */
    private class CustomListAdapter extends BaseAdapter{
        private ArrayList<CarConfig> listData;
        private LayoutInflater layoutInflater;

        private CustomListAdapter(Context context, ArrayList<CarConfig> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(context);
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Reused rows keep their holder in the tag, so only a new row inflates the layout and
            // looks up the Switch.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_configs, null);
                holder = new ViewHolder();
                holder.name = (Switch) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.info = listData.get(position);
            holder.name.setText(listData.get(position).getName());
            holder.name.setChecked(listData.get(position).getEnable());
            // The holder is also tagged on the Switch, so the click handler reads the CarConfig
            // bound at click time rather than one captured earlier.
            holder.name.setTag(holder);
            // Clicking the Switch flips its checked state at once; the CarConfig and its code stay
            // as built until loadCarConfig runs again.
            holder.name.setOnClickListener(c -> {
                ViewHolder h = (ViewHolder) c.getTag();
                // These ten codes always go over HTTP, whatever is_active says.
                if(h.info.getCode().equals("silent") ||
                        h.info.getCode().equals("laud") ||
                        h.info.getCode().equals("extpower_on") ||
                        h.info.getCode().equals("extpower_off") ||
                        h.info.getCode().equals("lowbattery_on") ||
                        h.info.getCode().equals("lowbattery_off") ||
                        h.info.getCode().equals("quickstop") ||
                        h.info.getCode().equals("noquickstop") ||
                        h.info.getCode().equals("tracker") ||
                        h.info.getCode().equals("monitor")
                ){
                    sendSMSCommand(h.info.getCode(),"");
                }else{
                    // All other codes go over the socket while the tracker is known to be online
                    // and fall back to HTTP otherwise.
                    if(is_active) {
                        sendCommand(h.info,"");
                    }else{
                        sendSMSCommand(h.info.getCode(),"");
                    }
                }
            });
            return convertView;
        }

        class ViewHolder {
            Switch name;
            CarConfig info;
        }
    }

    /**
     * Posts token, tracker id, command and arg to host + "tracking/commands/send" under a modal
     * spinner and toasts the result. Both callers in this class pass an empty arg.
     */
    private void sendSMSCommand(String command,String arg){
        showProgress(getResources().getString(R.string.sending));
        String url = host+"tracking/commands/send";
        Log.e("URL",url);

        RequestQueue queue = NETWORK.requestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject json = new JSONObject(response);
                Iterator<?> keys = json.keys();
                Map<String, String> contentHash = new HashMap<>();
                while( keys.hasNext() ){
                    String k = (String) keys.next();
                    contentHash.put(k,json.getString(k));
                }
                // The reply must carry a "status" key; only "OK" counts as sent, anything else
                // shows the server's "error" text.
                if (contentHash.get("status").equals("OK")){
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.sended),Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getApplicationContext(),contentHash.get("error"),Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
        }){
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("token",usuario.getAuthToken());
                params.put("tracker_id",unomas.currentTracker.getId());
                params.put("command",command);
                params.put("arg",arg);
                return params;
            }
        };

        // With no retries, a command that times out is not posted again by Volley.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(stringRequest);
    }

    /**
     * Emits a "vehicle_command" event carrying the user, the current tracker's IMEI, the row's
     * label and the command text; no reply is awaited here.
     */
    private void sendCommand(CarConfig info,String arg){
        try {
            JSONObject device = new JSONObject();
            device.put("user_id", usuario.getId());
            device.put("name", usuario.getFullname());
            device.put("imei", unomas.currentTracker.getImei());
            device.put("description", info.getName());
            String cmd = info.getCode();
            // A non-empty arg is joined after a comma, e.g. code "F" and arg "30" give "F,30"; the
            // only caller passes "" so the code goes alone.
            if(!arg.isEmpty()){
                cmd +=","+arg;
            }
            device.put("command", cmd);
            mSocket.emit("vehicle_command", device);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adapter for the tracker picker; a row click makes that tracker current for the whole screen.
     */
    private class DevicesListAdapter extends BaseAdapter {
        private List<Tracker> listData;
        private LayoutInflater layoutInflater;

        private DevicesListAdapter(Context context, List<Tracker> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(context);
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
            final DevicesListAdapter.ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_friends_white, null);
                holder = new DevicesListAdapter.ViewHolder();
                holder.avatar = (CircularImageView) convertView.findViewById(R.id.avatar);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (DevicesListAdapter.ViewHolder) convertView.getTag();
            }
            holder.info = listData.get(position);
            holder.name.setText(listData.get(position).getName());

            // Same icon rule as the toolbar: "P" watch, "M" two-wheeler, anything else car.
            int icon = R.drawable.baseline_directions_car_white_48;
            if(listData.get(position).getTipo().equals("P")){
                icon = R.drawable.baseline_watch_white_48;
            }else if(listData.get(position).getTipo().equals("M")){
                icon = R.drawable.baseline_two_wheeler_white_48;
            }
            // With a photo, the remote image is loaded with the type icon as the error fallback;
            // with none, the icon itself is shown.
            if(!listData.get(position).getPhoto().equals("")) {
                Picasso.get()
                        .load(s3Url+"/photos/"+listData.get(position).getPhoto())
                        .placeholder(R.drawable.baseline_timelapse_white_48)
                        .error(icon)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.avatar);
            }else{
                Picasso.get()
                        .load(icon)
                        .into(holder.avatar);
            }

            // The listener reads the tracker from the row's tag, so a recycled row selects the
            // tracker it currently shows.
            convertView.setOnClickListener(v -> {
                DevicesListAdapter.ViewHolder tag = (DevicesListAdapter.ViewHolder) v.getTag();
                // Writes the choice into the application object, so every later request and socket
                // message in this activity uses the new tracker.
                unomas.currentTracker = tag.info;
                // The new tracker counts as offline until it answers vehicle_online itself.
                is_active = false;
                // The reset comes before this query, so only an echo for the new IMEI can set
                // is_active again.
                mSocket.emit("vehicle_online", unomas.currentTracker.getImei());
                // Rebuilding the toolbar also reloads the config for the new tracker.
                customToolbar();
                devices_dialog.dismiss();
            });
            return convertView;
        }

        class ViewHolder {
            CircularImageView avatar;
            TextView name;
            Tracker info;
        }
    }

    /**
     * The socket belongs to the application and outlives this screen, so the listeners bound here
     * are taken off to stop them running against a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // off with only an event name removes every listener on that event from the shared socket,
        // not just the ones added here.
        mSocket.off("vehicle_response");
        mSocket.off("vehicle_online");
    }

}
