/*
 * Shows the signed-in user's GPS trackers as markers on a Mapbox map and keeps them current.
 * onCreateView reads the user from the session, subscribes to socket events, registers the user id
 * with the socket and asks for the map. onMapReady picks a style and, once location permission is
 * held, starts the phone's own location updates, installs the marker info window and calls
 * loadTracking, which POSTs the auth token and rebuilds both the trackers list and the markers.
 * Socket "location", "acc_on" and "acc_off" events then move markers and swap icons, matching each
 * marker to a tracker by the tracker id stored as the marker title. Menu actions add a device
 * through two chained dialogs or open the admin screen, and the devices button lists trackers and
 * focuses one as currentTracker; every request shares the single progressDialog field.
 */
package ec.unomas.network.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.android.core.permissions.PermissionsListener;
import com.mapbox.android.core.permissions.PermissionsManager;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.squareup.picasso.Picasso;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.dialogs.SharePinFragment;
import ec.unomas.network.models.Friend;
import ec.unomas.network.models.Info;
import ec.unomas.network.models.Tracker;
import ec.unomas.network.models.User;
import ec.unomas.network.tracking.AdminTrackingActivity;
import ec.unomas.network.tracking.TrackingDeviceActivity;
import ec.unomas.network.utils.SessionManager;
import ec.unomas.network.utils.Utils;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Acts as the map's ready callback and as the permission listener, so both the style setup and the
 * permission answer come back into this class.
 */
public class TrackingFragment  extends Fragment implements OnMapReadyCallback, PermissionsListener {
    /**
     * Location requests ask for a fix every 1000 ms and accept fixes no faster than every 500 ms.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000L;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    /**
     * The same callback instance is passed to requestLocationUpdates and removeLocationUpdates, so
     * removal matches the registration; it holds the fragment only weakly.
     */
    private final LastLocationCallback callback = new LastLocationCallback(this);

    private MapView mapView;
    private MapboxMap mapboxMap = null;
    private PermissionsManager permissionsManager;
    private LocationEngine locationEngine;
    /**
     * Stays null until the first location fix arrives, and the move-to-current button ignores
     * clicks until then.
     */
    private Point currentLocation = null;
    /**
     * Lets only the first location fix move the camera to the user; later fixes just update
     * currentLocation and the session.
     */
    private boolean locationFound = false;
    /**
     * Tracker picked from the devices list; location events for it move the camera and reopen its
     * window, and acc events only change its icon.
     */
    private Tracker currentTracker = null;

    SessionManager session;
    private MaterialDialog devices_dialog;
    private FloatingActionButton renewlocations;
    private FloatingActionButton devices;
    private DevicesListAdapter adapterDevices;

    private FragmentActivity activity;
    private Socket mSocket;
    /**
     * Socket listeners post through this handler and then through runOnUiThread, so all map and
     * view work from socket events runs on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Filled from the session in onCreateView; its id is sent with "register" and its auth token
     * with every HTTP request.
     */
    private User usuario = new User();
    private NETWORK unomas;
    private ProgressDialog progressDialog;

    /**
     * API base URL from resources; every request appends a path such as "tracking" or
     * "tracking/info".
     */
    private String host;
    /**
     * Base URL for tracker photos, used as s3 + "/photos/" + photo name.
     */
    private String s3;
    /**
     * Replaced by a new list on each successful loadTracking; the devices dialog keeps whichever
     * list it was given when it opened.
     */
    private List<Tracker> trackers;
    private FragmentManager fm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching; the fragment manager adds the returned view to the
        // container.
        View v = inflater.inflate(R.layout.fragment_tracking, container, false);

        // Publishes this fragment on the application object so code outside this class can reach
        // the same instance.
        unomas = (NETWORK) getActivity().getApplication();
        unomas.trackingFragment = this;
        activity = getActivity();

        session = new SessionManager(activity.getApplicationContext());
        // The session map is read by key; a missing key yields null for that user field.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        usuario.setFirstName(user.get("first_name"));
        usuario.setLastName(user.get("last_name"));
        usuario.getProfile().setStyle(user.get("style"));

        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);

        fm = getFragmentManager();
        trackers = new ArrayList<>();

        // The socket is shared through the application; the listeners are attached before
        // "register" is emitted so events that follow registration reach them.
        mSocket = unomas.getSocket();
        mSocket.on("reconnect", onReconnect);
        mSocket.on("location", onLocation);
        mSocket.on("acc_on", accOn);
        mSocket.on("acc_off", accOff);
        // Registers this user id with the server; onReconnect sends it again after each
        // reconnection.
        mSocket.emit("register", usuario.getId());

        mapView = (MapView) v.findViewById(R.id.mapview);
        // MapView needs onCreate before getMapAsync, and every lifecycle method below forwards to
        // it as well.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        FloatingActionButton mov2Current = (FloatingActionButton) v.findViewById(R.id.mov2Current);
        // Requires both a map and a first fix; either one missing makes the click do nothing.
        mov2Current.setOnClickListener(view -> {
            if (mapboxMap != null && currentLocation != null) {
                setCameraPosition(currentLocation);
            }
        });

        devices = (FloatingActionButton) v.findViewById(R.id.devices);
        devices.setOnClickListener(view -> showDevicesBox());

        renewlocations = (FloatingActionButton) v.findViewById(R.id.refresh);
        // Refresh clears every marker and reloads all trackers from the server.
        renewlocations.setOnClickListener(view -> loadTracking());
        // Without this call the fragment's onPrepareOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Every id here must exist in the hosting menu, because findItem returns null for an
        // absent id and setVisible would then throw; only add and administration are left visible.
        menu.findItem(R.id.action_add_publication).setVisible(false);
        menu.findItem(R.id.action_notifications).setVisible(false);
        menu.findItem(R.id.action_chat).setVisible(false);
        menu.findItem(R.id.action_edit).setVisible(false);
        menu.findItem(R.id.action_mark_as_read).setVisible(false);
        menu.findItem(R.id.action_send).setVisible(false);
        menu.findItem(R.id.action_ganancias).setVisible(false);
        menu.findItem(R.id.action_conyuge).setVisible(false);
        menu.findItem(R.id.action_reportes).setVisible(false);
        menu.findItem(R.id.action_deleted_points).setVisible(false);
        menu.findItem(R.id.acciones_winner).setVisible(false);
        menu.findItem(R.id.action_scann).setVisible(false);

        menu.findItem(R.id.action_add).setVisible(true);
        menu.findItem(R.id.administration).setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both handled items still fall through to the superclass call, so its return value is
        // what the menu sees.
        if (id == R.id.action_add) {
            showAddTrackerDevice();
        } else if (id == R.id.administration) {
            startActivity(new Intent(activity.getApplicationContext(), AdminTrackingActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each of the three images passes a one-letter type code, "P", "M" or "A", that is later sent
     * as tipo and drives icon choice.
     */
    private void showAddTrackerDevice() {
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title(R.string.select_device)
                .customView(R.layout.content_gps_devices, true)
                .negativeText(R.string.close)
                .build();

        ImageView personas = (ImageView) dialog.findViewById(R.id.gps_personas);
        // The chooser is passed along so the next step can dismiss it before opening the data
        // form.
        personas.setOnClickListener(v -> addGpsDataBox(dialog, "P"));
        ImageView motos = (ImageView) dialog.findViewById(R.id.gps_motos);
        motos.setOnClickListener(v -> addGpsDataBox(dialog, "M"));
        ImageView autos = (ImageView) dialog.findViewById(R.id.gps_autos);
        autos.setOnClickListener(v -> addGpsDataBox(dialog, "A"));

        dialog.show();
    }

    private void addGpsDataBox(MaterialDialog chooser, String type) {
        chooser.dismiss();
        // The title stays empty for any code other than the three passed by showAddTrackerDevice.
        String title = "";
        if (type.equals("P")) title = getResources().getString(R.string.add_device_for_people);
        else if (type.equals("M")) title = getResources().getString(R.string.add_device_for_bikes);
        else if (type.equals("A")) title = getResources().getString(R.string.add_device_for_cars);

        // The form keeps its own dialog open on Save until validation passes, because autoDismiss
        // is turned off below.
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title(title)
                .customView(R.layout.content_gps_data, true)
                .positiveText(getResources().getString(R.string.save))
                .onPositive((form, which) -> {
                    EditText name = (EditText) form.findViewById(R.id.name);
                    EditText imei = (EditText) form.findViewById(R.id.imei);
                    EditText phone = (EditText) form.findViewById(R.id.phone);
                    EditText password = (EditText) form.findViewById(R.id.password);

                    String nameStr = name.getText().toString().trim();
                    String imeiStr = imei.getText().toString().trim();
                    String phoneStr = phone.getText().toString().trim();
                    String passStr = password.getText().toString().trim();

                    // Checks run top to bottom and stop at the first empty field, which gets the
                    // error text and focus; e.g. name filled and IMEI blank marks only the IMEI
                    // box.
                    if (nameStr.isEmpty()) {
                        name.setError(getResources().getString(R.string.error_field_required));
                        name.requestFocus();
                    } else if (imeiStr.isEmpty()) {
                        imei.setError(getResources().getString(R.string.error_field_required));
                        imei.requestFocus();
                    } else if (phoneStr.isEmpty()) {
                        phone.setError(getResources().getString(R.string.error_field_required));
                        phone.requestFocus();
                    } else if (passStr.isEmpty()) {
                        password.setError(getResources().getString(R.string.error_field_required));
                        password.requestFocus();
                    } else {
                        // The request is queued before the form closes; its outcome is reported by
                        // a toast, not in the form.
                        addDevices(type, nameStr, imeiStr, phoneStr, passStr);
                        form.dismiss();
                    }
                })
                .negativeText(R.string.close)
                .onNegative((form, which) -> form.dismiss())
                .autoDismiss(false)
                .build();
        dialog.show();
    }

    private void addDevices(final String tipo, final String name, final String imei,
                            final String phone, final String password) {
        // Shown before the request; both the response and error handlers dismiss it, and it cannot
        // be cancelled by the user.
        showProgress(getResources().getString(R.string.saving));
        String url = host + "tracking/devices/store";
        Log.e("URL", url);
        RequestQueue queue = NETWORK.requestQueue(activity);
        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                // Flattens the top-level keys into strings; Android's getString turns numbers and
                // nested arrays or objects into their text.
                JSONObject jsonData = new JSONObject(response);
                Iterator<String> keys = jsonData.keys();
                Map<String,String> map = new HashMap<String, String>();
                while( keys.hasNext() ){
                    String key = keys.next();
                    map.put(key, jsonData.getString(key));
                }
                // Only a status of exactly "OK" counts as success; any other status shows the
                // server's "error" text.
                if (map.get("status").equals("OK")) {
                    Toast.makeText(activity.getApplicationContext(),
                            getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                    // Reloading all trackers is how the new device gets its marker.
                    loadTracking();
                } else {
                    Toast.makeText(activity.getApplicationContext(),
                            map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(),
                        getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(activity.getApplicationContext(),
                    getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            // Volley sends these pairs as the form-encoded body of the POST.
            @Override
            protected Map<String,String> getParams() {
                Map<String,String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("tipo", tipo);
                params.put("name", name);
                params.put("imei", imei);
                params.put("phone", phone);
                params.put("password", password);
                return params;
            }
        };

        // 30 s timeout, zero retries and zero backoff mean a single attempt, so a timed-out store
        // is not sent a second time.
        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0.0F);
        sr.setRetryPolicy(policy);
        queue.add(sr);
    }

    // ---------------------------------------------------------------
    // Initializing the Mapbox Map
    // ---------------------------------------------------------------

    @SuppressWarnings({"MissingPermission"})
    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        // Stored before setStyle so the style callback, loadTracking and onPermissionResult all
        // see it.
        this.mapboxMap = mapboxMap;
        String mapStyle;
        // Any style value other than the three listed falls to the default style URL.
        switch (usuario.getProfile().getStyle()) {
            case "NORMAL":
                mapStyle = "mapbox://styles/example-user/normal-style"; break;
            case "SATELLITE":
                mapStyle = "mapbox://styles/example-user/satellite-style"; break;
            case "LIGHT":
                mapStyle = "mapbox://styles/mapbox/light-v10"; break;
            default:
                mapStyle = "mapbox://styles/example-user/default-style"; break;
        }
        // The location component needs a loaded style, so everything location-related waits for
        // this callback.
        mapboxMap.setStyle(new Style.Builder().fromUrl(mapStyle),
                style -> {
                    // Granted: start the engine, show the puck, install the info window adapter
                    // and load trackers; not granted: ask, and onPermissionResult calls onMapReady
                    // again.
                    if (PermissionsManager.areLocationPermissionsGranted(activity)) {
                        initializeLocationEngine();
                        initializeLocationComponent(style);
                        this.mapboxMap.setInfoWindowAdapter(new CustomInfoWindow(activity.getApplicationContext()));
                        loadTracking();
                    } else {
                        permissionsManager = new PermissionsManager(this);
                        permissionsManager.requestLocationPermissions(activity);
                    }
                });
    }

    @SuppressWarnings({"MissingPermission"})
    private void initializeLocationEngine() {
        // Picks whichever location engine implementation the device supports; it is kept so
        // onStart and onStop can resume and stop updates.
        locationEngine = LocationEngineProvider.getBestLocationEngine(activity.getApplicationContext());
        LocationEngineRequest request = buildEngineRequest();
        locationEngine.requestLocationUpdates(request, callback, null);
        // The last known location can place the camera before the first periodic update arrives.
        locationEngine.getLastLocation(callback);
    }

    private LocationEngineRequest buildEngineRequest() {
        // The builder takes the normal interval; the fastest interval lets the engine deliver
        // faster fixes that other apps requested, down to 500 ms.
        return new LocationEngineRequest.Builder(UPDATE_INTERVAL_IN_MILLISECONDS)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS)
                .build();
    }

    @SuppressWarnings({"MissingPermission"})
    private void initializeLocationComponent(Style style) {
        LocationComponent locationComponent = mapboxMap.getLocationComponent();
        // Activating with the same engine makes the puck follow the same fixes the callback
        // receives; it must precede enabling the component.
        locationComponent.activateLocationComponent(activity, style, locationEngine);
        locationComponent.setLocationComponentEnabled(true);
        // COMPASS render mode draws the user's puck with a heading indicator.
        locationComponent.setRenderMode(RenderMode.COMPASS);
    }

    public void loadTracking() {
        // Before the map is ready there is nothing to clear or fill; onMapReady loads the trackers.
        if (mapboxMap == null) return;
        // Markers are removed at once, so if the request fails the map stays empty until the next
        // refresh.
        mapboxMap.removeAnnotations();
        showProgress(getResources().getString(R.string.loading));
        String url = host + "tracking";
        Log.e("URL", url);
        RequestQueue queue = NETWORK.requestQueue(activity);
        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject jsonData = new JSONObject(response);
                Iterator<String> keys = jsonData.keys();
                Map<String,String> map = new HashMap<String, String>();
                while( keys.hasNext() ){
                    String key = keys.next();
                    map.put(key, jsonData.getString(key));
                }
                if (map.get("status").equals("OK")) {
                    // A fresh list replaces the old one rather than clearing it, so an open
                    // devices dialog keeps showing the previous trackers.
                    trackers = new ArrayList<>();
                    // "devices" came back as JSON text from the flattening above and is parsed
                    // again here.
                    JSONArray jsonArray = new JSONArray(map.get("devices"));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        Iterator<String> iterator = jsonObject.keys();
                        Map<String,String> stringMap = new HashMap<String, String>();
                        while( iterator.hasNext() ){
                            String key = iterator.next();
                            stringMap.put(key, jsonObject.getString(key));
                        }
                        Tracker tracker = new Tracker();
                        tracker.setId(stringMap.get("id"));
                        tracker.setTipo(stringMap.get("tipo"));
                        tracker.setPhoto(stringMap.get("photo"));
                        tracker.setName(stringMap.get("name"));
                        tracker.setImei(stringMap.get("imei"));
                        tracker.setPhone(stringMap.get("phone"));
                        tracker.setPassword(stringMap.get("password"));

                        // The location array is in longitude, latitude order: for [-78.5, -0.2],
                        // index 1 gives lat -0.2 and index 0 gives lng -78.5.
                        JSONArray jsonLocation = new JSONArray(stringMap.get("location"));
                        tracker.setLat(Double.parseDouble(jsonLocation.get(1).toString()));
                        tracker.setLng(Double.parseDouble(jsonLocation.get(0).toString()));
                        // Speed arrives as text and must be numeric to parse.
                        tracker.setSpeed(Double.parseDouble(stringMap.get("speed")));
                        tracker.setEngine(stringMap.get("engine"));
                        tracker.setTrackedAt(stringMap.get("tracked_at"));
                        tracker.setUserId(stringMap.get("user_id"));
                        trackers.add(tracker);
                        // Overwritten on every pass, so after the loop it holds the last tracker
                        // in the array and stays unchanged for an empty array.
                        unomas.currentTracker = tracker;
                    }
                    // Markers are added only after the whole list is built, so every marker title
                    // has a matching tracker in trackers.
                    fillMarkers();
                } else {
                    Toast.makeText(activity.getApplicationContext(),
                            map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(),
                        getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(activity.getApplicationContext(),
                    getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String,String> getParams() {
                Map<String,String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };

        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0.0F);
        sr.setRetryPolicy(policy);
        queue.add(sr);
    }

    /**
     * Picks an icon from tipo and engine: "P" is a watch, "M" a bike, anything else a car, and any
     * engine value other than "ON" gives the red variant; e.g. tipo "M" with engine "OFF" gives
     * marker_bike_red.
     */
    private void fillMarkers() {
        IconFactory iconFactory = IconFactory.getInstance(activity.getApplicationContext());
        // This is the only place in this class that changes the devices button's visibility, and
        // an empty list leaves it as it was.
        if (trackers.size() > 0) {
            devices.setVisibility(View.VISIBLE);
            for (Tracker tracker : trackers) {
                Icon vehicle = null;
                if (tracker.getTipo().equals("P")) {
                    vehicle = tracker.getEngine().equals("ON") ? iconFactory.fromResource(R.drawable.marker_watch) : iconFactory.fromResource(R.drawable.marker_watch_red);
                } else if (tracker.getTipo().equals("M")) {
                    vehicle = tracker.getEngine().equals("ON") ? iconFactory.fromResource(R.drawable.marker_bike) : iconFactory.fromResource(R.drawable.marker_bike_red);
                } else {
                    vehicle = tracker.getEngine().equals("ON") ? iconFactory.fromResource(R.drawable.marker_car) : iconFactory.fromResource(R.drawable.marker_car_red);
                }

                // Title carries the tracker id and snippet "car"; the info window,
                // openVehiculoMarker and the socket handlers all find markers by these two values.
                MarkerOptions car = new MarkerOptions()
                        .position(new LatLng(tracker.getLat(), tracker.getLng()))
                        .icon(vehicle)
                        .title(tracker.getId())
                        .snippet("car");
                mapboxMap.addMarker(car);
            }
        }
    }

    /**
     * Each call builds a new dialog and stores it in progressDialog, which the request handlers
     * later dismiss.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(activity, R.style.ProgressDialog);
        // A transparent window background leaves only the styled spinner and message visible.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        // Neither back nor an outside touch closes it; only a request handler does.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * POSTs the tracker id, then turns the returned "info" object into label and value rows for
     * the info dialog.
     */
    private void loadTrackingInfo(final Tracker car) {
        showProgress(getResources().getString(R.string.loading));
        String url = host + "tracking/info";
        Log.e("URL", url);
        RequestQueue queue = NETWORK.requestQueue(activity);
        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject jsonData = new JSONObject(response);
                Iterator<String> keys = jsonData.keys();
                Map<String,String> map = new HashMap<String, String>();
                while( keys.hasNext() ){
                    String key = keys.next();
                    map.put(key, jsonData.getString(key));
                }
                if (map.get("status").equals("OK")) {
                    // "info" arrives as JSON text from the flattening step and is parsed into its
                    // own string map.
                    JSONObject jsonInfo = new JSONObject(map.get("info"));
                    Iterator<String> iterator = jsonInfo.keys();
                    Map<String,String> data = new HashMap<String, String>();
                    while( iterator.hasNext() ){
                        String key = iterator.next();
                        data.put(key, jsonInfo.getString(key));
                    }
                    ArrayList<Info> infoList = new ArrayList<>();
                    // Watches and bikes get two rows, speed and low battery; any other tipo gets
                    // thirteen rows, and a key absent from the reply gives a null value.
                    if (car.getTipo().equals("P")) {
                        infoList.add(new Info(getResources().getString(R.string.info_speed).toUpperCase(), data.get("speed")));
                        infoList.add(new Info(getResources().getString(R.string.info_lowbattery).toUpperCase(), data.get("lowbattery")));
                    } else if (car.getTipo().equals("M")) {
                        infoList.add(new Info(getResources().getString(R.string.info_speed).toUpperCase(), data.get("speed")));
                        infoList.add(new Info(getResources().getString(R.string.info_lowbattery).toUpperCase(), data.get("lowbattery")));
                    } else {
                        infoList.add(new Info(getResources().getString(R.string.info_acc).toUpperCase(), data.get("acc")));
                        infoList.add(new Info(getResources().getString(R.string.info_time).toUpperCase(), data.get("time")));
                        infoList.add(new Info(getResources().getString(R.string.info_speed).toUpperCase(), data.get("speed")));
                        infoList.add(new Info(getResources().getString(R.string.info_kmh).toUpperCase(), data.get("kmh")));
                        infoList.add(new Info(getResources().getString(R.string.info_move).toUpperCase(), data.get("move")));
                        infoList.add(new Info(getResources().getString(R.string.info_arm).toUpperCase(), data.get("arm")));
                        infoList.add(new Info(getResources().getString(R.string.info_stop).toUpperCase(), data.get("stop")));
                        infoList.add(new Info(getResources().getString(R.string.info_quickstop).toUpperCase(), data.get("quickstop")));
                        infoList.add(new Info(getResources().getString(R.string.info_silent).toUpperCase(), data.get("silent")));
                        infoList.add(new Info(getResources().getString(R.string.info_area).toUpperCase(), data.get("area")));
                        infoList.add(new Info(getResources().getString(R.string.info_tracker).toUpperCase(), data.get("tracker")));
                        infoList.add(new Info(getResources().getString(R.string.info_lowbattery).toUpperCase(), data.get("lowbattery")));
                        infoList.add(new Info(getResources().getString(R.string.info_extpower).toUpperCase(), data.get("extpower")));
                    }
                    showTrackingInfo(infoList);
                } else {
                    Toast.makeText(activity.getApplicationContext(),
                            map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(),
                        getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(activity.getApplicationContext(),
                    getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String,String> getParams() {
                Map<String,String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("tracker_id", car.getId());
                return params;
            }
        };

        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0.0F);
        sr.setRetryPolicy(policy);
        queue.add(sr);
    }

    /**
     * Builds a new window view each time a marker's window opens, finding the tracker whose id
     * equals the marker title.
     */
    private class CustomInfoWindow implements MapboxMap.InfoWindowAdapter {
        private LayoutInflater layoutInflater;

        private CustomInfoWindow(Context ctx) {
            layoutInflater = LayoutInflater.from(ctx);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            ViewHolder holder = new ViewHolder();

            // Inflated without a parent; the map places the returned view itself.
            View v = layoutInflater.inflate(R.layout.infowindow_tracking, null);
            holder.image = (RoundedImageView) v.findViewById(R.id.image);
            holder.status = (ImageView) v.findViewById(R.id.status);
            holder.title = (TextView) v.findViewById(R.id.title);
            holder.description = (TextView) v.findViewById(R.id.description);
            holder.share = (ImageView) v.findViewById(R.id.share);
            holder.directions = (ImageView) v.findViewById(R.id.directions);
            holder.launch = (ImageView) v.findViewById(R.id.launch);
            holder.follow = (ImageView) v.findViewById(R.id.follow);

            String id = marker.getTitle();
            // A marker whose title matches no tracker gets the bare layout with no data or
            // listeners.
            for (Tracker car : trackers) {
                if (id.equals(car.getId())) {
                    // The window starts as offline and asks the socket whether this IMEI is
                    // online; the one-shot listener switches to the online icon only when the
                    // reply's first argument equals this tracker's IMEI.
                    holder.status.setImageDrawable(getResources().getDrawable(R.drawable.status_offline));
                    mSocket.emit("tracker_online", car.getImei());
                    // once removes the listener after the first reply, even when that reply names
                    // a different IMEI.
                    mSocket.once("tracker_online", args -> activity.runOnUiThread(() -> {
                        try {
                            String imei = String.valueOf(args[0]);
                            if (car.getImei().equals(imei)) {
                                if (currentTracker != null) currentTracker.setIsOnline(true);
                                holder.status.setImageDrawable(getResources().getDrawable(R.drawable.status_online));
                            }
                        } catch (Exception e) {}
                    }));

                    holder.car = car;
                    holder.title.setText(car.getName());
                    // Speed is a double, so 42 shows as "42.0 km/h" after the time-ago text.
                    holder.description.setText(Utils.timeAgo(car.getTrackedAt()) + " a " + car.getSpeed() + " km/h");

                    // Car is the fallback image for any tipo other than "P" and "M".
                    int vehicle = R.drawable.baseline_directions_car_black_48;
                    if (car.getTipo().equals("P")) vehicle = R.drawable.baseline_watch_black_48;
                    else if (car.getTipo().equals("M")) vehicle = R.drawable.baseline_two_wheeler_black_48;
                    // An empty photo name loads the local type icon; otherwise the photo loads
                    // with a placeholder, falls back to the type icon on error, and decodes as
                    // RGB_565 at 2 bytes per pixel instead of 4.
                    if (!car.getPhoto().equals("")) {
                        Picasso.get().load(s3 + "/photos/" + car.getPhoto())
                                .placeholder(R.drawable.baseline_timelapse_black_48)
                                .error(vehicle).config(Bitmap.Config.RGB_565)
                                .fit().centerCrop().into(holder.image);
                    } else {
                        Picasso.get().load(vehicle).into(holder.image);
                    }

                    // Only the followed tracker's window shows the visibility-off eye.
                    if (currentTracker != null && currentTracker.getId().equals(car.getId())) {
                        holder.follow.setImageDrawable(
                                getResources().getDrawable(R.drawable.baseline_visibility_off_black_24));
                    }

                    // The holder is kept as the image's tag so the click listener can read the
                    // tracker it was built for.
                    holder.image.setTag(holder);
                    holder.image.setOnClickListener(view -> {
                        ViewHolder h = (ViewHolder) view.getTag();
                        loadTrackingInfo(h.car);
                    });
                    // Opens the share dialog with type "car", this tracker's id and an empty
                    // biz_id.
                    holder.share.setTag(car);
                    holder.share.setOnClickListener(view -> {
                        Tracker c = (Tracker) view.getTag();
                        SharePinFragment dialog = new SharePinFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("type", "car");
                        bundle.putString("id", c.getId());
                        bundle.putString("biz_id", "");
                        dialog.setArguments(bundle);
                        dialog.show(fm, "share_car_location");
                    });
                    holder.directions.setTag(car);
                    // The app-wide currentTracker is set before starting the activity, so the new
                    // screen reads which tracker was chosen.
                    holder.directions.setOnClickListener(view -> {
                        Tracker c = (Tracker) view.getTag();
                        unomas.currentTracker = c;
                        startActivity(new Intent(
                                activity.getApplicationContext(), TrackingDeviceActivity.class));
                    });
                }
            }
            return v;
        }

        /**
         * Groups one window's views with the tracker they show.
         */
        class ViewHolder {
            RoundedImageView image;
            ImageView status;
            TextView title;
            TextView description;
            ImageView share;
            ImageView directions;
            ImageView launch;
            ImageView follow;
            Tracker car;
        }
    }

    /**
     * Builds the dialog first so its custom list view exists, then attaches the rows and shows it.
     */
    private void showTrackingInfo(ArrayList<Info> infoList) {
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.info))
                .customView(R.layout.content_tracking_info, true)
                .negativeText(R.string.close)
                .build();
        ListView listView = (ListView) dialog.findViewById(R.id.list_info);
        TrackersInfoAdapter adapter = new TrackersInfoAdapter(activity, infoList);
        listView.setAdapter(adapter);
        dialog.show();
    }

    /**
     * Shows each Info as a name and value row.
     */
    private class TrackersInfoAdapter extends BaseAdapter {
        private List<Info> listData;
        private LayoutInflater layoutInflater;

        private TrackersInfoAdapter(Context aContext, List<Info> listData) {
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
            // Rows have no stable ids, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates only when no recycled row is given; the holder stored as the tag saves the
            // lookups on reuse.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_info, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.value = (TextView) convertView.findViewById(R.id.value);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.name.setText(listData.get(position).getName());
            holder.value.setText(listData.get(position).getValue());

            return convertView;
        }

        class ViewHolder {
            TextView name;
            TextView value;
        }
    }

    /**
     * POSTs a share of the given item to the friend's user id; success and failure are shown only
     * as toasts.
     */
    public void shareCarLocation(Friend friend, final String type, final String id, final String biz_id) {
        showProgress(getResources().getString(R.string.sending));
        String url = host + "share/location";
        Log.e("URL", url);
        RequestQueue queue = NETWORK.requestQueue(activity);
        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject jsonData = new JSONObject(response);
                Iterator<String> keys = jsonData.keys();
                Map<String,String> map = new HashMap<String, String>();
                while( keys.hasNext() ){
                    String key = keys.next();
                    map.put(key, jsonData.getString(key));
                }
                if (map.get("status").equals("OK")) {
                    Toast.makeText(activity.getApplicationContext(),
                            getResources().getString(R.string.shared_location), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(),
                        getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(activity.getApplicationContext(),
                    getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String,String> getParams() {
                Map<String,String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("user_id", friend.getUserId());
                params.put("type", type);
                params.put("id", id);
                params.put("biz_id", biz_id);
                return params;
            }
        };

        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0.0F);
        sr.setRetryPolicy(policy);
        queue.add(sr);
    }

    /**
     * The dialog is kept in a field so a row click can dismiss it.
     */
    private void showDevicesBox() {
        devices_dialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.devices))
                .customView(R.layout.content_devices, true)
                .negativeText(R.string.close)
                .build();
        ListView listView = (ListView) devices_dialog.findViewById(R.id.list_devices);
        // The adapter gets the trackers list as it is now; a later loadTracking does not update an
        // open dialog.
        adapterDevices = new DevicesListAdapter(activity, trackers);
        listView.setAdapter(adapterDevices);
        devices_dialog.show();
    }

    /**
     * Lists trackers with photo or type icon; tapping a row focuses that tracker's marker.
     */
    private class DevicesListAdapter extends BaseAdapter {
        private List<Tracker> listData;
        private LayoutInflater layoutInflater;

        private DevicesListAdapter(Context aContext, List<Tracker> listData) {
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
            ViewHolder holder;
            if (convertView == null) {
                // Inflated once per recycled row; the holder is stored as the tag for reuse.
                convertView = layoutInflater.inflate(R.layout.list_friends_white, null);
                holder = new ViewHolder();
                holder.avatar = (CircularImageView) convertView.findViewById(R.id.avatar);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Rebound on every call because recycled rows are reused for other positions; the
            // click reads the tracker through the tag.
            holder.vehiculo = listData.get(position);
            holder.name.setText(listData.get(position).getName());

            // Same type-to-icon rule as the info window, with white icons for this list.
            int vehicle = R.drawable.baseline_directions_car_white_48;
            if (listData.get(position).getTipo().equals("P")) vehicle = R.drawable.baseline_watch_white_48;
            else if (listData.get(position).getTipo().equals("M")) vehicle = R.drawable.baseline_two_wheeler_white_48;
            if (!listData.get(position).getPhoto().equals("")) {
                Picasso.get().load(s3 + "/photos/" + listData.get(position).getPhoto())
                        .placeholder(R.drawable.baseline_timelapse_white_48)
                        .error(vehicle)
                        .config(Bitmap.Config.RGB_565)
                        .fit().centerCrop()
                        .into(holder.avatar);
            } else {
                Picasso.get().load(vehicle).into(holder.avatar);
            }

            // Set on every bind, so the listener always reads the holder's current tracker.
            convertView.setOnClickListener(view -> {
                ViewHolder h = (ViewHolder) view.getTag();
                openVehiculoMarker(h.vehiculo);
                devices_dialog.dismiss();
            });

            return convertView;
        }

        class ViewHolder {
            CircularImageView avatar;
            TextView name;
            Tracker vehiculo;
        }
    }

    /**
     * Finds the tracker's marker by id and "car" snippet, zooms to level 17 on it and opens its
     * info window. The picked tracker becomes currentTracker, the one the camera follows.
     */
    private void openVehiculoMarker(Tracker car) {
        currentTracker = car;
        for (Marker m : mapboxMap.getMarkers()) {
            // Both the title and the "car" snippet must match, the same key fillMarkers writes.
            if (m.getTitle().equals(car.getId()) && m.getSnippet().equals("car")) {
                mapboxMap.animateCamera(CameraUpdateFactory
                        .newLatLngZoom(new LatLng(m.getPosition().getLatitude(),
                                m.getPosition().getLongitude()), 17));
                m.setPosition(new LatLng(m.getPosition().getLatitude(),
                        m.getPosition().getLongitude()));
                mapboxMap.selectMarker(m);
            }
        }
    }

    /**
     * Runs on the socket's thread and posts the re-register, so the server links the new
     * connection to this user.
     */
    private Emitter.Listener onReconnect = args -> handler.post(() -> mSocket.emit("register", usuario.getId()));

    /**
     * Expects a JSON payload with id, lat, lng, speed and updated; it updates the stored tracker
     * first, then moves its marker.
     */
    private Emitter.Listener onLocation = args -> handler.post(() -> activity.runOnUiThread(() -> {
        try {
            JSONObject jsonData = new JSONObject(String.valueOf(args[0]));
            Iterator<String> keys = jsonData.keys();
            Map<String,String> map = new HashMap<String, String>();
            while( keys.hasNext() ){
                String key = keys.next();
                map.put(key, jsonData.getString(key));
            }

            String id = map.get("id");
            // The values come back as strings from getString and must parse as numbers.
            Double lat = Double.parseDouble(map.get("lat"));
            Double lng = Double.parseDouble(map.get("lng"));
            Double speed = Double.parseDouble(map.get("speed"));
            String tracked_at = map.get("updated");

            // Updating the model lets the next opened window show the new time and speed.
            for (Tracker tracker : trackers) {
                if (tracker.getId().equals(id)) {
                    tracker.setLat(lat);
                    tracker.setLng(lng);
                    tracker.setSpeed(speed);
                    tracker.setTrackedAt(tracked_at);
                }
            }

            for (Marker m : mapboxMap.getMarkers()) {
                if (m.getTitle().equals(id)) {
                    // Only markers with the "car" snippet move, the same key fillMarkers writes.
                    if (m.getSnippet().equals("car")) {
                        m.setPosition(new LatLng(lat, lng));
                        // For the followed tracker the camera follows each new position at zoom 17
                        // and its window is reopened.
                        if (currentTracker != null && currentTracker.getId().equals(id)) {
                            mapboxMap.animateCamera(CameraUpdateFactory
                                    .newLatLngZoom(new LatLng(lat, lng), 17));
                            mapboxMap.selectMarker(m);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }));

    /**
     * Sets the normal icon only when the event's id is the followed tracker; other trackers keep
     * their icon until the next reload.
     */
    private Emitter.Listener accOn = args -> handler.post(() -> activity.runOnUiThread(() -> {
        try {
            JSONObject jsonData = new JSONObject(String.valueOf(args[0]));
            Iterator<String> keys = jsonData.keys();
            Map<String,String> map = new HashMap<String, String>();
            while( keys.hasNext() ){
                String key = keys.next();
                map.put(key, jsonData.getString(key));
            }

            String id = map.get("id");
            IconFactory icon = IconFactory.getInstance(activity.getApplicationContext());
            for (Marker m : mapboxMap.getMarkers()) {
                if (m.getTitle().equals(id)) {
                    if (currentTracker != null && currentTracker.getId().equals(id)) {
                        // Icon chosen by the followed tracker's tipo: "P" watch, "M" bike,
                        // otherwise car.
                        m.setIcon(currentTracker.getTipo().equals("P") ? icon.fromResource(R.drawable.marker_watch) : currentTracker.getTipo().equals("M") ? icon.fromResource(R.drawable.marker_bike) : icon.fromResource(R.drawable.marker_car));
                        currentTracker.setEngine("ON");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }));

    /**
     * Mirror of accOn with the red icons and engine "OFF"; any exception here is swallowed.
     */
    private Emitter.Listener accOff = args -> handler.post(() -> activity.runOnUiThread(() -> {
        try {
            JSONObject jsonData = new JSONObject(String.valueOf(args[0]));
            Iterator<String> keys = jsonData.keys();
            Map<String,String> map = new HashMap<String, String>();
            while( keys.hasNext() ){
                String key = keys.next();
                map.put(key, jsonData.getString(key));
            }

            String id = map.get("id");
            IconFactory icon = IconFactory.getInstance(activity.getApplicationContext());
            for (Marker m : mapboxMap.getMarkers()) {
                if (m.getTitle().equals(id)) {
                    if (currentTracker != null && currentTracker.getId().equals(id)) {
                        // Same tipo choice as accOn, using the red icon variants.
                        m.setIcon(currentTracker.getTipo().equals("P") ? icon.fromResource(R.drawable.marker_watch_red) : currentTracker.getTipo().equals("M") ? icon.fromResource(R.drawable.marker_bike_red) : icon.fromResource(R.drawable.marker_car_red));
                        currentTracker.setEngine("OFF");
                    }
                }
            }
        } catch (Exception e) {}
    }));

    /**
     * Saves each fix to the session; the locationFound flag makes only the first fix move the
     * camera.
     */
    void updateCurrentLocation(Point location) {
        currentLocation = location;
        session.updateLocation(location.latitude(), location.longitude());
        if (!locationFound) {
            locationFound = true;
            setCameraPosition(location);
        }
    }

    /**
     * Reached only after mapboxMap is set: location updates start inside the style callback and
     * the button checks for null.
     */
    private void setCameraPosition(Point location) {
        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(location.latitude(), location.longitude()), 17));
    }

    /**
     * Static with a weak reference, so a pending location callback does not keep a destroyed
     * fragment alive.
     */
    private static class LastLocationCallback implements LocationEngineCallback<LocationEngineResult> {
        private final WeakReference<TrackingFragment> fragmentWeakReference;

        LastLocationCallback(TrackingFragment fragment) {
            this.fragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void onSuccess(LocationEngineResult result) {
            TrackingFragment fragment = fragmentWeakReference.get();
            if (fragment != null) {
                Location location = result.getLastLocation();
                // A result with no location is ignored.
                if (location == null) {
                    return;
                }

                // Point takes longitude first, the reverse of Location's usual latitude, longitude
                // reading.
                Point newPoint = Point.fromLngLat(location.getLongitude(), location.getLatitude());
                fragment.updateCurrentLocation(newPoint);
            }
        }

        @Override
        public void onFailure(@NonNull Exception exception) {
            // Failures are only logged; the map keeps its last known position.
            Timber.e(exception);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The location engine is null until permission was granted and the style loaded.
        mapView.onStart();
        // Starts again the GPS updates that onStop stopped.
        if (locationEngine != null) locationEngine.requestLocationUpdates(buildEngineRequest(), callback, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // permissionsManager is null when permission was already held, so there is nothing to
        // forward.
        if (permissionsManager != null) permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onExplanationNeeded(List<String> list) {}

    @Override
    public void onPermissionResult(boolean granted) {
        if (granted) {
            // The map setup runs again, now down the granted path.
            onMapReady(mapboxMap);
        } else {
            // Without permission trackers are not loaded automatically; the refresh button can
            // still load them.
            Toast.makeText(activity, R.string.gps_permissions_required, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Keeps the screen awake while the map is in the foreground; onPause clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
        // GPS updates stop while the fragment is not visible; onStart requests them again.
        if (locationEngine != null) locationEngine.removeLocationUpdates(callback);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map view is destroyed with the fragment's view, matching onCreate in onCreateView.
        mapView.onDestroy();

        // off with only an event name removes every listener for that event on the shared socket,
        // not only this fragment's.
        mSocket.off("reconnect");
        mSocket.off("tracking_location");
        mSocket.off("location");
        mSocket.off("acc_on");
        mSocket.off("acc_off");

        // Stops location updates as well when the view goes away.
        if (locationEngine != null) locationEngine.removeLocationUpdates(callback);
    }
}
