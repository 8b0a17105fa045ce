/*
 * Shows the commands that can be sent to the currently selected tracker and sends them either as a
 * socket.io "vehicle_command" event or as a POST to the tracking/commands/send endpoint. onCreate
 * reads the stored user, registers on the application's socket and asks whether the current
 * tracker's IMEI is online. customToolbar builds the header and calls loadCarConfig, which fetches
 * the tracker's config and only then calls fillCommands to build the command list. A tap on a
 * command goes through CustomListAdapter to one of three confirm dialogs, and the is_active flag
 * set by the socket decides which transport is used. A tap on the header loads the user's trackers
 * into a picker; choosing one replaces unomas.currentTracker, clears is_active and rebuilds the
 * header, config and list in that order.
 */
package ec.unomas.network.tracking.commands;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.google.android.gms.common.util.ArrayUtils;
import com.squareup.picasso.Picasso;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.models.Info;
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

public class TrackingSendCommandsActivity extends AppCompatActivity {

    /**
     * Command list; showProgress(boolean) hides it while the config request is running.
     */
    private ListView list_commands;
    /**
     * Replaced by each call to showProgress(String) and dismissed by the success and error
     * callbacks of the request that opened it.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept so that a tap on a device row can close the picker.
     */
    private MaterialDialog devices_dialog;
    /**
     * API base URL; paths are appended with no separator, as in host + "tracking/config".
     */
    private String host;
    private String s3Url;
    private NETWORK unomas;
    private View mProgressView;
    /**
     * Set by loadCarConfig just before fillCommands runs, so the first command list only appears
     * once a config has been parsed; the speed and time dialogs pre-fill their input from it.
     */
    private VehiculoConfig config;
    /**
     * Created when the activity is constructed on the main thread, so posts to it run on the UI
     * thread.
     */
    private Handler handler = new Handler();
    /**
     * Socket owned by the application object and shared with it; this activity only adds and
     * removes its own event listeners.
     */
    private Socket mSocket;
    /**
     * Starts false, so commands go through the HTTP endpoint until the socket confirms that the
     * tracker is online.
     */
    private Boolean is_active = false;

    /**
     * Read once in onCreate; usuario's auth token is sent as "token" with every HTTP request made
     * here.
     */
    SessionManager session;
    private User usuario = new User();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking_send_commands);

        unomas = (NETWORK) getApplication();
        list_commands = (ListView) findViewById(R.id.list_commands);

        // Copies id, names and auth token from the stored session map into usuario; any key the
        // session lacks stays null.
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setFirstName(user.get("first_name"));
        usuario.setLastName(user.get("last_name"));
        usuario.setAuthToken(user.get("auth_token"));

        // Registers this user's id on the socket first, then asks whether the current tracker's
        // IMEI is online; the answer arrives through the listener below.
        mSocket = unomas.getSocket();
        mSocket.emit("register", usuario.getId());
        mSocket.emit("vehicle_online", unomas.currentTracker.getImei());
        mSocket.on("vehicle_response", vehicleResponse);
        // is_active is raised only when the reply names the current tracker's IMEI, and set back to
        // false when another tracker is picked. It decides whether commands go over the socket or
        // through the SMS endpoint.
        mSocket.on("vehicle_online", args -> {
            try {
                // String.valueOf accepts any payload type, so a numeric IMEI is compared by its
                // text form.
                String imei = String.valueOf(args[0]);
                if (unomas.currentTracker.getImei().equals(imei)) {
                    is_active = true;
                }
            } catch (Exception e) {
            }
        });

        // Both URLs come from string resources; s3Url is used to build photo addresses under
        // "/photos/".
        host = getString(R.string.api_url);
        s3Url = getString(R.string.s3);
        mProgressView = findViewById(R.id.loading_progress);

        // Se especifica el toolbar
        customToolbar();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the action bar's home (up) button is handled, and it closes the activity; every
        // other item falls through to the default handling.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the custom header for unomas.currentTracker and ends by reloading the config, so it
     * also serves as the refresh path for the command list after a new tracker is picked.
     */
    public void customToolbar() {
        View mCustomView = getLayoutInflater().inflate(R.layout.custom_action_bar_layout, null);

        TextView toolbar_title = (TextView) mCustomView.findViewById(R.id.toolbar_title);
        toolbar_title.setText(unomas.currentTracker.getName());

        TextView toolbar_subtitle = (TextView) mCustomView.findViewById(R.id.toolbar_subtitle);
        toolbar_subtitle.setText(getResources().getString(R.string.send_commands));

        ImageView status = (ImageView) mCustomView.findViewById(R.id.status);
        status.setVisibility(View.GONE);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        CircularImageView logo = (CircularImageView) mCustomView.findViewById(R.id.toolbar_logo);
        // Tipo "P" gets the watch icon, "M" the two-wheeler icon, and any other value the car
        // icon; that icon is the fallback image.
        int placeholder;
        if(unomas.currentTracker.getTipo().equals("P"))
            placeholder = R.drawable.baseline_watch_white_48;
        else if(unomas.currentTracker.getTipo().equals("M"))
            placeholder = R.drawable.baseline_two_wheeler_white_48;
        else
            placeholder = R.drawable.baseline_directions_car_white_48;

        // A non-empty photo name is loaded from the S3 address, showing the timelapse drawable
        // while loading and the type icon on error; RGB_565 uses two bytes per pixel instead of
        // four.
        if(!unomas.currentTracker.getPhoto().equals("")) {
            Picasso.get()
                    .load(s3Url + "/photos/" + unomas.currentTracker.getPhoto())
                    .placeholder(R.drawable.baseline_timelapse_white_48)
                    .error(placeholder)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(logo);
        } else {
            // No photo name means the type icon is shown directly.
            Picasso.get().load(placeholder).fit().centerCrop().into(logo);
        }

        // A tap anywhere on the header opens the device picker.
        mCustomView.setOnClickListener(view -> loadTracking());

        actionBar.setCustomView(mCustomView);

        // Runs on every header rebuild, so the command list always follows the tracker shown in
        // the header.
        loadCarConfig();
    }

    public void loadTracking() {
        // Modal, non-cancellable dialog; both callbacks below dismiss it.
        showProgress(getResources().getString(R.string.loading));
        String url = host + "tracking";
        Log.e("URL", url);
        RequestQueue queue = NETWORK.requestQueue(this);
        StringRequest jsObjRequest = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject jobject = new JSONObject(response);
                // Flattens the top-level keys into a map of strings; nested arrays are stored as
                // JSON text and parsed again below.
                Iterator<?> keys = jobject.keys();
                Map<String, String> jsonResponse = new HashMap<>();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    jsonResponse.put(key, jobject.getString(key));
                }
                // Any status other than "OK" shows the server's "error" text and opens no picker.
                if (jsonResponse.get("status").equals("OK")) {
                    ArrayList<Tracker> listado = new ArrayList<>();

                    JSONArray array = new JSONArray(jsonResponse.get("devices"));
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject resJSONObject = array.getJSONObject(i);
                        keys = resJSONObject.keys();
                        Map<String, String> jsonDevices = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            jsonDevices.put(key, resJSONObject.getString(key));
                        }
                        Tracker device = new Tracker();
                        device.setId(jsonDevices.get("id"));
                        device.setTipo(jsonDevices.get("tipo"));
                        device.setPhoto(jsonDevices.get("photo"));
                        device.setName(jsonDevices.get("name"));
                        device.setImei(jsonDevices.get("imei"));
                        device.setPhone(jsonDevices.get("phone"));
                        device.setPassword(jsonDevices.get("password"));
                        // The location array holds longitude first: for [-78.5, -0.2], index 1
                        // gives lat -0.2 and index 0 gives lng -78.5.
                        JSONArray json_location = new JSONArray(jsonDevices.get("location"));
                        device.setLat(Double.parseDouble(json_location.get(1).toString()));
                        device.setLng(Double.parseDouble(json_location.get(0).toString()));
                        device.setSpeed(Double.parseDouble(jsonDevices.get("speed")));
                        device.setEngine(jsonDevices.get("engine"));
                        device.setTrackedAt(jsonDevices.get("tracked_at"));
                        device.setUserId(jsonDevices.get("user_id"));
                        listado.add(device);
                    }
                    // The picker opens only after every device has been parsed.
                    showDevicesBox(listado);
                } else {
                    Toast.makeText(getApplicationContext(), jsonResponse.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Malformed JSON gets the same toast as a network failure.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());

                return params;
            }
        };
        // Zero retries, so Volley sends each request once and does not resend it after a failure.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0));
        queue.add(jsObjRequest);

    }

    /**
     * Builds the dialog first so that the list inside its custom layout can be found and given an
     * adapter before it is shown.
     */
    private void showDevicesBox(ArrayList<Tracker> listado) {
        devices_dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.devices))
                .customView(R.layout.content_devices, true)
                .negativeText(R.string.close)
                .build();

        // Looked up on the dialog, since the list lives in R.layout.content_devices and not in the
        // activity layout.
        final ListView list = (ListView) devices_dialog.findViewById(R.id.list_devices);
        list.setAdapter(new DevicesListAdapter(TrackingSendCommandsActivity.this, listado));

        devices_dialog.show();
    }

    /**
     * Swaps the command list and the in-layout spinner. On API 13 and later it also fades their
     * alpha over the system short animation time.
     */
    public void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set at once and set again when the fade ends, so both views end in the
            // same state whether or not the animation runs.
            list_commands.setVisibility(show ? View.GONE : View.VISIBLE);
            list_commands.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    list_commands.setVisibility(show ? View.GONE : View.VISIBLE);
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
            // Older API levels only switch visibility, with no fade.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            list_commands.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Fetches the config of unomas.currentTracker. Unlike the other requests it uses the in-layout
     * spinner rather than a modal dialog, so the header stays usable while it loads.
     */
    private void loadCarConfig() {
        showProgress(true);
        String url = host + "tracking/config";
        Log.e("URL", url);
        RequestQueue queue = NETWORK.requestQueue(getApplicationContext());
        StringRequest jsObjRequest = new StringRequest(Request.Method.POST, url, response -> {
            showProgress(false);

            try {
                JSONObject jobject = new JSONObject(response);
                Iterator<?> keys = jobject.keys();
                Map<String, String> jsonResponse = new HashMap<>();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    jsonResponse.put(key, jobject.getString(key));
                }
                // On a non-"OK" status fillCommands is not called, so the previous command list,
                // if any, stays on screen.
                if (jsonResponse.get("status").equals("OK")) {
                    JSONObject jobject_config = new JSONObject(jsonResponse.get("config"));
                    keys = jobject_config.keys();
                    Map<String, String> jsonConfig = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        jsonConfig.put(key, jobject_config.getString(key));
                    }
                    config = new VehiculoConfig();
                    config.setId(jsonConfig.get("_id"));
                    config.setVehiculoId(jsonConfig.get("vehiculo_id"));
                    ArrayList<String> phones = new ArrayList<>();
                    // "phones" arrives as JSON text and is parsed into a list of strings, one
                    // entry per array element.
                    JSONArray array = new JSONArray(jsonConfig.get("phones"));
                    for (int i = 0; i < array.length(); i++) {
                        phones.add(array.get(i).toString());
                    }
                    config.setPhones(phones);
                    // "time" is an integer number of seconds; confirmSendSMSWithArgDialog turns it
                    // into an "h", "m" or "s" value for display.
                    config.setTime(Integer.parseInt(jsonConfig.get("time")));
                    // Boolean.parseBoolean returns true only for "true" in any letter case; any
                    // other text or a missing key gives false.
                    config.setSpeed(Boolean.parseBoolean(jsonConfig.get("speed")));
                    config.setKmh(Double.parseDouble(jsonConfig.get("kmh")));
                    config.setMove(Boolean.parseBoolean(jsonConfig.get("move")));
                    config.setArm(Boolean.parseBoolean(jsonConfig.get("arm")));
                    config.setStop(Boolean.parseBoolean(jsonConfig.get("stop")));
                    config.setSilent(Boolean.parseBoolean(jsonConfig.get("silent")));
                    config.setTracker(Boolean.parseBoolean(jsonConfig.get("tracker")));
                    config.setLowbattery(Boolean.parseBoolean(jsonConfig.get("lowbattery")));
                    config.setExtpower(Boolean.parseBoolean(jsonConfig.get("extpower")));
                    config.setAcc(Boolean.parseBoolean(jsonConfig.get("acc")));
                    // Runs only after the whole config parsed without a JSONException.
                    fillCommands();
                } else {
                    Toast.makeText(getApplicationContext(), jsonResponse.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            showProgress(false);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("tracker_id", unomas.currentTracker.getId());
                // The auth token is kept out of the log
                Map<String, String> logged = new HashMap<>(params);
                logged.remove("token");
                Log.e("PARAMS", logged.toString());

                return params;
            }
        };
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0));
        queue.add(jsObjRequest);

    }

    /**
     * Builds the rows for the tracker's tipo. "P" and "M" get the same two rows, and any other
     * tipo gets eight. Each Info pairs a label with the command code that CustomListAdapter uses
     * to pick a dialog.
     */
    private void fillCommands() {
        ArrayList<Info> listado = new ArrayList<>();
        if (unomas.currentTracker.getTipo().equals("P")) {
            listado.add(new Info(getResources().getString(R.string.commands_1), "help me"));
            listado.add(new Info(getResources().getString(R.string.commands_2), "C"));
        } else if (unomas.currentTracker.getTipo().equals("M")) {
            listado.add(new Info(getResources().getString(R.string.commands_1), "help me"));
            listado.add(new Info(getResources().getString(R.string.commands_2), "C"));
        } else {
            listado.add(new Info(getResources().getString(R.string.commands_3), "J"));
            listado.add(new Info(getResources().getString(R.string.commands_4), "K"));
            listado.add(new Info(getResources().getString(R.string.commands_1), "help me"));
            listado.add(new Info(getResources().getString(R.string.commands_2), "C"));
            listado.add(new Info(getResources().getString(R.string.set_overspeed_alarm), "H"));
            listado.add(new Info(getResources().getString(R.string.data_load), "Q"));
            listado.add(new Info(getResources().getString(R.string.cancel_data_load), "R"));
            listado.add(new Info(getResources().getString(R.string.clean_data_load), "clear"));
        }

        // Replacing the adapter discards any list built for a previously selected tracker.
        list_commands.setAdapter(new CustomListAdapter(getApplicationContext(), listado));
    }

    /**
     * Always goes through the HTTP endpoint with an empty arg, whatever is_active says.
     */
    private void confirmSendSMSDialog(Info tag) {
        new MaterialDialog.Builder(this)
                .title(R.string.confirm)
                .content(tag.getName())
                .positiveText(R.string.send)
                .onPositive((dialog, which) -> sendSMSCommand(tag.getValue(), ""))
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Always emits over the socket with an empty arg; it is only reached while is_active is true.
     */
    private void confirmSendGPRSDialog(Info tag) {
        new MaterialDialog.Builder(this)
                .title(R.string.confirm)
                .content(tag.getName())
                .positiveText(R.string.send)
                .onPositive((dialog, which) -> sendCommand(tag, ""))
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Handles "H" (speed), "C" (time) and, while the tracker is offline, every command except
     * those routed to confirmSendSMSDialog. Only H and C show an input field; the rest use the
     * dialog as a plain confirmation.
     */
    private void confirmSendSMSWithArgDialog(Info tag) {
        String title;
        String value = "";
        if(tag.getValue().equals("H")) {
            title = getResources().getString(R.string.p_speed);
            // The speed field starts with the stored km/h limit.
            value = config.getKmh().toString();
        } else if(tag.getValue().equals("C")) {
            title = getResources().getString(R.string.p_time);
            // The stored time is in seconds; it is shown in the form the list below accepts.
            int time = config.getTime();
            // Picks the largest whole unit: 3600 gives "1h", 300 gives "5m", 45 gives "45s", and 0
            // gives "0h".
            value = time % 3600 == 0 ? time / 3600 + "h" : time % 60 == 0 ? time / 60 + "m" : time + "s";
        } else {
            title = tag.getName();
        }
        // autoDismiss(false) keeps the dialog open after Send, so a rejected value can be
        // corrected; the callback closes it only when it sends. The number input type is used for
        // speed only.
        MaterialDialog materialDialog = new MaterialDialog.Builder(this)
                .title(R.string.confirm)
                .content(title)
                .autoDismiss(false)
                .positiveText(R.string.send)
                .inputType(tag.getValue().equals("H") ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT)
                .input(R.string.cantidad, R.string.empty, (dialog, input) -> {
                    // Empty input for speed or time shows a prompt and leaves the dialog open;
                    // the other commands take no argument and are sent with an empty one.
                    if (!input.toString().isEmpty() || (!tag.getValue().equals("H") && !tag.getValue().equals("C"))) {
                        // Only the speed is numeric; times are values like "10s"
                        double cantidad = tag.getValue().equals("H") ? Double.parseDouble(input.toString()) : 0;

                        // The speed must be between 10 and 300 inclusive; 9 and 301 are refused.
                        if (tag.getValue().equals("H") && (cantidad < 10 || cantidad > 300)) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.speed_invalid), Toast.LENGTH_SHORT).show();
                        } else if (tag.getValue().equals("C") && !ArrayUtils.contains(
                                new String[]{"10s", "15s", "20s", "30s", "1m", "5m", "10m", "30m", "1h", "5h", "10h", "24h"},
                                input.toString().trim())) {
                            // Reached when the trimmed time is not exactly one of the twelve
                            // listed values; the match is case-sensitive, so "5M" is refused.
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.choose_time), Toast.LENGTH_SHORT).show();
                        } else {
                            String formated = "";
                            if (tag.getValue().equals("H")) {
                                // Pads the speed to three digits after dropping any fraction: 80
                                // gives "080", 120 gives "120".
                                formated = String.format("%03d", (int) cantidad);
                            } else if (tag.getValue().equals("C")) {
                                // Commands other than H and C keep the empty arg.
                                formated = input.toString().trim();
                            }
                            // Online, the socket gets the command and arg joined, for example
                            // "H,080"; offline, the HTTP request sends "H" and "080" as separate
                            // fields.
                            if(is_active) {
                                sendCommand(tag, formated);
                            } else {
                                sendSMSCommand(tag.getValue(), formated);
                            }
                            // Reached only after a send, so invalid input leaves the dialog open.
                            dialog.dismiss();
                        }
                    } else {
                        // Empty input for H or C is refused here with a prompt.
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_value), Toast.LENGTH_SHORT).show();
                    }
                }).build();
        // The input field exists even for commands that take no argument; it is pre-filled and
        // then hidden for those.
        EditText editText = materialDialog.getInputEditText();
        editText.setText(value);
        if (!tag.getValue().equals("H") && !tag.getValue().equals("C")) editText.setVisibility(View.GONE);
        materialDialog.show();
    }

    /**
     * Creates a new modal dialog on each call and stores it in progressDialog. It cannot be
     * cancelled by the back key or an outside tap, so only the request callbacks close it.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * POSTs token, tracker_id, command and arg to the send endpoint; arg is empty for commands
     * without a value. The toast reports the server's status, or a connection error.
     */
    private void sendSMSCommand(String command, String arg) {
        showProgress(getResources().getString(R.string.sending));

        String url = host + "tracking/commands/send";
        Log.e("URL", url);
        RequestQueue queue = NETWORK.requestQueue(this);
        StringRequest jsObjRequest = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject jobject = new JSONObject(response);
                Iterator<?> keys = jobject.keys();
                Map<String, String> jsonResponse = new HashMap<>();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    jsonResponse.put(key, jobject.getString(key));
                }
                // "OK" shows the sent message; otherwise the server's "error" text is shown.
                if (jsonResponse.get("status").equals("OK")) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), jsonResponse.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("tracker_id", unomas.currentTracker.getId());
                params.put("command", command);
                params.put("arg", arg);
                // The auth token is kept out of the log
                Map<String, String> logged = new HashMap<>(params);
                logged.remove("token");
                Log.e("PARAMS", logged.toString());

                return params;
            }
        };
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0));
        queue.add(jsObjRequest);

    }

    /**
     * Emits one "vehicle_command" event without waiting for an answer; any reply arrives later
     * through vehicleResponse. The payload names the user, the tracker's IMEI and the command's
     * label.
     */
    private void sendCommand(Info tag, String arg) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("user_id", usuario.getId());
            payload.put("name", usuario.getFullname());
            payload.put("imei", unomas.currentTracker.getImei());
            payload.put("description", tag.getName());
            String command = tag.getValue();
            // Joins command and arg with a comma when arg is non-empty: ("H", "080") gives
            // "H,080", and ("J", "") gives "J".
            payload.put("command", !arg.isEmpty() ? command + "," + arg : command);
            mSocket.emit("vehicle_command", payload);
        } catch (JSONException e) {
            // A JSON error is only printed, and nothing is sent.
            e.printStackTrace();
        }
    }

    /**
     * The socket callback is moved to the UI thread through handler and runOnUiThread. The reply's
     * keys are flattened to strings, and its "message" is shown as a toast only when "imei"
     * matches the current tracker, so replies for other trackers are dropped. A reply without an
     * imei throws inside the inner try and is dropped too.
     */
    private Emitter.Listener vehicleResponse = args -> handler.post(
            () -> runOnUiThread(() -> {
                try {
                    JSONObject jobject = new JSONObject(String.valueOf(args[0]));
                    Iterator<?> keys = jobject.keys();
                    Map<String, String> jsonResponse = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        jsonResponse.put(key, jobject.getString(key));
                    }
                    final String imei = jsonResponse.get("imei");
                    final String response = jsonResponse.get("message");
                    handler.post(
                            () -> {
                                try {
                                    if(imei.equals(unomas.currentTracker.getImei())) {
                                        Toast.makeText(getApplicationContext(), response, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                }
                            }
                    );
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            })
    );


    /**
     * Adapter for the command rows. Each row's click handler reads the row's ViewHolder and picks
     * the confirm dialog from the command code and is_active.
     */
    private class CustomListAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;
        private ArrayList<Info> listData;

        /**
         * fillCommands passes the application context, which is used only to inflate the rows.
         */
        private CustomListAdapter(Context context, ArrayList<Info> listData) {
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
            ViewHolder holder;
            // Inflates a row only when no recycled view is given and keeps its holder in the view
            // tag for reuse.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_commands, null);
                holder = new ViewHolder();

                holder.name = (TextView) convertView.findViewById(R.id.name);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Set on every bind, so a recycled row's click handler acts on the item it now shows.
            holder.info = listData.get(position);
            holder.name.setText(listData.get(position).getName());

            convertView.setOnClickListener(v -> {
                // The holder is read from the clicked view at tap time, not captured at bind time.
                ViewHolder row = (ViewHolder) v.getTag();
                // These codes always take the HTTP-only confirm; of the codes fillCommands
                // produces, only "help me" and "clear" are in this list.
                if (
                        row.info.getValue().equals("help me")
                                || row.info.getValue().equals("silent")
                                || row.info.getValue().equals("laud")
                                || row.info.getValue().equals("extpower_on")
                                || row.info.getValue().equals("extpower_off")
                                || row.info.getValue().equals("lowbattery_on")
                                || row.info.getValue().equals("lowbattery_off")
                                || row.info.getValue().equals("quickstop")
                                || row.info.getValue().equals("noquickstop")
                                || row.info.getValue().equals("tracker")
                                || row.info.getValue().equals("monitor")
                                || row.info.getValue().equals("clear")) {
                    confirmSendSMSDialog(row.info);
                } else {
                    // Online, H and C open the value dialog and the other codes use the socket
                    // confirm. Offline, every code opens the value dialog, which sends J, K, Q or
                    // R over HTTP with an empty arg.
                    if(is_active) {
                        if(row.info.getValue().equals("H")
                                || row.info.getValue().equals("C")) {
                            confirmSendSMSWithArgDialog(row.info);
                        } else {
                            confirmSendGPRSDialog(row.info);
                        }
                    } else {
                        confirmSendSMSWithArgDialog(row.info);
                    }

                }
            });

            return convertView;
        }

        /**
         * Holds the row's TextView and the Info currently bound to it.
         */
        class ViewHolder {
            Info info;
            TextView name;
        }
    }

    /**
     * Adapter for the device picker. It uses the same tipo icons and photo rules as the header,
     * and a tap makes the chosen tracker current.
     */
    private class DevicesListAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;
        private List<Tracker> listData;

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
            ViewHolder holder;
            if (convertView == null) {
                // Inflates the shared avatar-and-name row layout; the holder is kept in the view
                // tag as in the command list.
                convertView = layoutInflater.inflate(R.layout.list_friends_white, null);
                holder = new ViewHolder();

                holder.avatar = (CircularImageView) convertView.findViewById(R.id.avatar);
                holder.name = (TextView) convertView.findViewById(R.id.name);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.tracker = listData.get(position);
            holder.name.setText(listData.get(position).getName());
            int placeholder;
            if(listData.get(position).getTipo().equals("P"))
                placeholder = R.drawable.baseline_watch_white_48;
            else if(listData.get(position).getTipo().equals("M"))
                placeholder = R.drawable.baseline_two_wheeler_white_48;
            else
                placeholder = R.drawable.baseline_directions_car_white_48;

            // A non-empty photo name is loaded from S3 with the type icon as its error image;
            // without one the type icon is loaded as is, with no fit or crop.
            if(!listData.get(position).getPhoto().equals("")) {
                Picasso.get()
                        .load(s3Url + "/photos/" + listData.get(position).getPhoto())
                        .placeholder(R.drawable.baseline_timelapse_white_48)
                        .error(placeholder)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.avatar);
            } else {
                Picasso.get().load(placeholder).into(holder.avatar);
            }
            convertView.setOnClickListener(v -> {
                ViewHolder tag = (ViewHolder) v.getTag();
                // Stored on the application object, so the socket checks, the header and every
                // later request use this tracker.
                unomas.currentTracker = tag.tracker;
                // The new tracker counts as offline until it answers vehicle_online itself.
                is_active = false;
                // Asks again whether the new tracker is online; the listener set in onCreate
                // raises is_active if its IMEI answers.
                mSocket.emit("vehicle_online", unomas.currentTracker.getImei());
                // Rebuilds the header, which reloads the config and then the command list.
                customToolbar();
                devices_dialog.dismiss();
            });

            return convertView;
        }

        class ViewHolder {
            Tracker tracker;
            CircularImageView avatar;
            TextView name;

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSocket.off("vehicle_response");
        mSocket.off("vehicle_online");
    }


}
