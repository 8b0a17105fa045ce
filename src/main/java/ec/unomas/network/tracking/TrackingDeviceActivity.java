/*
 * Shows a map for tracking one device, the one held in the application's currentTracker, with a
 * route from the phone's own position to that device and buttons that send commands to it.
 * onCreate reads the session user and the starting destination, then asks for the map. onMapReady
 * loads a style and, once location permission is held, starts the location engine, the location
 * component, the route layer, the info window and the toolbar. customToolbar clears the map and
 * posts initCoords, which waits for a first fix, fetches a route and drops the device marker;
 * picking another device from the list that loadTracking fetches runs this path again. Commands go
 * out over the shared socket when the device is online and by HTTP otherwise, and the callbacks
 * share currentLocation, route, navigation_enabled and the two destination fields.
 */
package ec.unomas.network.tracking;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.clans.fab.FloatingActionMenu;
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
import com.mapbox.api.directions.v5.DirectionsCriteria;
import com.mapbox.api.directions.v5.models.DirectionsResponse;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.core.constants.Constants;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.exceptions.InvalidLatLngBoundsException;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.services.android.navigation.ui.v5.NavigationLauncher;
import com.mapbox.services.android.navigation.ui.v5.NavigationLauncherOptions;
import com.mapbox.services.android.navigation.ui.v5.route.NavigationMapRoute;
import com.mapbox.services.android.navigation.ui.v5.route.OnRouteSelectionChangeListener;
import com.mapbox.services.android.navigation.v5.navigation.NavigationRoute;
import com.mapbox.services.android.navigation.v5.utils.LocaleUtils;
import com.squareup.picasso.Picasso;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.models.Tracker;
import ec.unomas.network.models.User;
import ec.unomas.network.utils.SessionManager;
import ec.unomas.network.utils.SimplifiedCallback;
import ec.unomas.network.utils.Utils;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

public class TrackingDeviceActivity  extends AppCompatActivity implements OnMapReadyCallback, OnRouteSelectionChangeListener, PermissionsListener {
    /**
     * Location updates are requested about every 1000 ms, and the fastest rate is half of that,
     * 500 ms.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000L;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    private static final int CAMERA_ANIMATION_DURATION = 1000;

    private LocationEngine locationEngine;
    /**
     * One callback instance serves getLastLocation and every requestLocationUpdates call, so
     * removeLocationUpdates in onStop and onDestroy can remove it by identity.
     */
    private final LastLocationCallback callback = new LastLocationCallback(this);
    /**
     * Route handed to the navigation launcher: set to the first route of each fetch, then replaced
     * by whichever route the user picks on the map.
     */
    private DirectionsRoute route;
    /**
     * Set to true only after a route fetch returns at least one route; the navigate menu item
     * checks it before starting navigation.
     */
    private Boolean navigation_enabled = false;
    private MapView mapView;
    private NavigationMapRoute mapRoute;
    /**
     * Destination as a map LatLng, latitude first; destinationPosition holds the same place as a
     * GeoJSON Point, longitude first. Both are set together, in onCreate and when a device is
     * picked from the list.
     */
    private LatLng destinationCoord = null;
    /**
     * Phone's latest fix, written by the location callback; it stays null until the first fix, and
     * initCoords waits for it.
     */
    private Point currentLocation = null;
    private ProgressBar loading;
    /**
     * Null until onMapReady stores it; the click handlers check it before they move the camera.
     */
    private MapboxMap mapboxMap = null;
    private PermissionsManager permissionsManager;
    private LocaleUtils localeUtils;
    private FloatingActionButton tracker_btn;
    private FloatingActionMenu vehicle_menu;
    /**
     * The Handler is created while the activity object is built on the main thread, so posted
     * runnables run there.
     */
    private Handler handler = new Handler();
    private MaterialDialog devices_dialog;
    private Point destinationPosition;
    private ProgressDialog progressDialog;
    private Socket mSocket;
    NETWORK unomas;
    SessionManager session;
    private String host;
    /**
     * Base address for photo files; a photo URL is built as s3 + "/photos/" + the photo name.
     */
    private String s3 = "";
    /**
     * Filled in onCreate with the id, the auth token and the map style from the session.
     */
    User usuario = new User();

    /**
     * Fetches the route and places the marker only once a fix exists, because fetchRoute uses
     * currentLocation as the route origin.
     */
    private Runnable initCoords = new Runnable() {
        @Override
        public void run() {
            if (currentLocation != null) {
                fetchRoute(destinationPosition);
                addDestinationMarker( );
            } else {
                // The runnable reposts itself through the field, so it keeps polling until a fix
                // arrives or onDestroy removes it.
                handler.postDelayed(initCoords, 500);
            }
        }
    };

    /**
     * Same polling pattern as initCoords, but it centers the camera on the phone once a fix
     * exists.
     */
    private Runnable runnableCam = new Runnable() {
        @Override
        public void run() {
            if (currentLocation != null) {
                setCameraPosition(currentLocation);
            } else {
                handler.postDelayed(runnableCam, 500);
            }
        }
    };

    /**
     * Sets up the session user, the map and the buttons; work that needs the map waits for
     * onMapReady. The tracker being shown comes from the application object, not from the intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking_device);

        unomas = ((NETWORK) this.getApplication());

        // Session Manager
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        // The saved style value picks the map style later, in onMapReady.
        usuario.getProfile().setStyle(user.get("style"));

        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);
        setTitle(getIntent().getStringExtra("title"));

        mapView = (MapView) findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        // The map loads asynchronously and then calls onMapReady on this activity.
        mapView.getMapAsync(this);
        localeUtils = new LocaleUtils();

        loading = (ProgressBar) findViewById(R.id.loading);

        mSocket = unomas.getSocket();
        // onDestroy removes this same listener instance, so the onReconnect field must keep
        // pointing at it.
        mSocket.on("reconnect", onReconnect);

        // unomas.currentTracker must already be set when this activity starts. The destination is
        // read from it here, and again when another device is picked.
        destinationCoord = new LatLng(unomas.currentTracker.getLat(), unomas.currentTracker.getLng());
        // Point takes longitude first, the reverse of the LatLng built just above.
        destinationPosition = Point.fromLngLat(destinationCoord.getLongitude(), destinationCoord.getLatitude());

        FloatingActionButton bttnCurrentLocation = (FloatingActionButton) findViewById(R.id.mov2Current);
        // Does nothing until both the map and a first fix exist.
        bttnCurrentLocation.setOnClickListener(v -> {
            if (mapboxMap != null && currentLocation != null){
                setCameraPosition(currentLocation);
            }
        });

        tracker_btn = (FloatingActionButton) findViewById(R.id.tracker);
        tracker_btn.setOnClickListener(v -> {
            if (mapboxMap != null){
                // Reads currentTracker's stored coordinates on each click, so a device picked
                // later is centered at zoom 17.
                mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(unomas.currentTracker.getLat(), unomas.currentTracker.getLng()), 17));
            }

        });

        vehicle_menu = (FloatingActionMenu) findViewById(R.id.vehicle_menu);

        com.github.clans.fab.FloatingActionButton lock = (com.github.clans.fab.FloatingActionButton) findViewById(R.id.lock);
        // Each command button passes a one-letter command code and a localized description to
        // sendCommand, which asks for confirmation first.
        lock.setOnClickListener(view -> sendCommand("L",  getResources().getString(R.string.commands_7)));

        com.github.clans.fab.FloatingActionButton unlock = (com.github.clans.fab.FloatingActionButton) findViewById(R.id.unlock);
        unlock.setOnClickListener(view -> sendCommand("M", getResources().getString(R.string.commands_8)));

        com.github.clans.fab.FloatingActionButton power_off = (com.github.clans.fab.FloatingActionButton) findViewById(R.id.power_off);
        power_off.setOnClickListener(view -> sendCommand("J", getResources().getString(R.string.commands_3)));

        com.github.clans.fab.FloatingActionButton call2car = (com.github.clans.fab.FloatingActionButton) findViewById(R.id.call2car);
        call2car.setOnClickListener(view -> {
            // Opens the dialer with the device's phone number filled in; ACTION_DIAL leaves
            // placing the call to the user.
            Intent intentCall = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + unomas.currentTracker.getPhone()));
            intentCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intentCall);
        });
    }

    /**
     * Rebuilds the action bar for currentTracker and restarts the map work for it. It needs
     * mapboxMap and tracker_btn to be set, so it runs only from the granted path of onMapReady and
     * from the device list. Clearing the annotations removes the previous device's marker before
     * initCoords adds the new one.
     */
    public void customToolbar() {
        View actionView = getLayoutInflater().inflate(R.layout.custom_action_bar_layout, null);
        TextView title = actionView.findViewById(R.id.toolbar_title);
        title.setText(unomas.currentTracker.getName());

        TextView subtitle = actionView.findViewById(R.id.toolbar_subtitle);
        subtitle.setText(getResources().getString(R.string.tracking));

        ImageView status = (ImageView) actionView.findViewById(R.id.status);
        status.setVisibility(View.GONE);

        final ActionBar actionBar = getSupportActionBar();
        // Hides the default title so the inflated custom view stands in for it.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        CircularImageView logo = actionView.findViewById(R.id.toolbar_logo);

        int placeholder;
        // The type code picks the icon: P gives the watch, M the two-wheeler, and any other value
        // the car. The marker, the info window and the device list use the same mapping.
        if (unomas.currentTracker.getTipo().equals("P"))
            placeholder = R.drawable.baseline_watch_white_48;
        else if (unomas.currentTracker.getTipo().equals("M"))
            placeholder = R.drawable.baseline_two_wheeler_white_48;
        else
            placeholder = R.drawable.baseline_directions_car_white_48;
        tracker_btn.setImageResource(placeholder);
        // An empty photo name means no photo, so the type icon is shown. Otherwise the photo loads
        // with a loading placeholder, falls back to the type icon on error, and is decoded as
        // RGB_565, which uses half the memory of ARGB_8888 by dropping alpha.
        if (!unomas.currentTracker.getPhoto().equals("")) {
            Picasso.get().load(s3 + "/photos/" + unomas.currentTracker.getPhoto())
                    .placeholder(R.drawable.baseline_timelapse_white_48)
                    .error(placeholder)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(logo);
        } else {
            Picasso.get().load(placeholder)
                    .fit()
                    .centerCrop()
                    .into(logo);
        }

        // Tapping the custom title loads the user's devices so another one can be picked.
        actionView.setOnClickListener(view -> loadTracking());

        actionBar.setCustomView(actionView);
        // The vehicle command menu is shown only for devices of type A.
        if (unomas.currentTracker.getTipo().equals("A"))
            vehicle_menu.setVisibility(View.VISIBLE);
        else
            vehicle_menu.setVisibility(View.GONE);
        mapboxMap.removeAnnotations();
        // The route and the marker for the new device follow after 100 ms, or later if there is no
        // fix yet.
        handler.postDelayed(initCoords, 100);

    }

    /**
     * Creates a new modal dialog on each call and keeps it in progressDialog, where the request
     * callbacks dismiss it. Back and outside touches cannot cancel it, so only those callbacks
     * close it.
     */
    public void showProgress(String message){
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Posts the auth token to the tracking endpoint and, on status OK, turns the devices array
     * into Tracker objects for the picker dialog. Any other status shows the server's error text,
     * and bad JSON or a network error shows a connection error. Both callbacks dismiss the
     * progress dialog first.
     */
    public void loadTracking (){

        showProgress(getResources().getString(R.string.loading));
        String url = host + "tracking";
        Log.e("URL", url);
        RequestQueue queue = NETWORK.requestQueue(this);

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    try {
                        // Each top-level value is read as a string, so nested JSON such as devices
                        // is parsed again from that text.
                        JSONObject object = new JSONObject(response);
                        Iterator<String> keys = object.keys();
                        Map<String, String> params = new HashMap<>();
                        while( keys.hasNext() ) {
                            String key = keys.next();
                            params.put(key, object.getString(key));
                        }
                        String status = params.get("status");
                        if (status.equals("OK")) {
                            ArrayList<Tracker> arDevices = new ArrayList<>();
                            JSONArray devices = new JSONArray(params.get("devices"));
                            for(int i=0;i<devices.length();i++){
                                JSONObject item = devices.getJSONObject(i);
                                Iterator<String> keyItems = item.keys();
                                Map<String, String> deviceParams = new HashMap<>();
                                while( keyItems.hasNext() ) {
                                    String key = keyItems.next();
                                    deviceParams.put(key, item.getString(key));
                                }
                                Tracker device = new Tracker();
                                device.setId(deviceParams.get("id"));
                                device.setTipo(deviceParams.get("tipo"));
                                device.setPhoto(deviceParams.get("photo"));
                                device.setName(deviceParams.get("name"));
                                device.setImei(deviceParams.get("imei"));
                                device.setPhone(deviceParams.get("phone"));
                                device.setPassword(deviceParams.get("password"));
                                // location is an array in longitude, latitude order: for [-78.5,
                                // -0.2] the tracker gets lat -0.2 and lng -78.5.
                                JSONArray coords = new JSONArray(deviceParams.get("location"));
                                device.setLat(Double.parseDouble(coords.get(1).toString()));
                                device.setLng(Double.parseDouble(coords.get(0).toString()));
                                // speed arrives as text and is parsed, so "42.5" becomes 42.5.
                                device.setSpeed(Double.parseDouble(deviceParams.get("speed")));
                                device.setEngine(deviceParams.get("engine"));
                                device.setTrackedAt(deviceParams.get("tracked_at"));
                                device.setUserId(deviceParams.get("user_id"));
                                arDevices.add(device);
                            }
                            // The dialog gets every parsed device; an empty array gives an empty
                            // list.
                            showDevicesBox(arDevices);
                        } else {
                            // The server's error field is shown as it comes.
                            Toast.makeText(getApplicationContext(), params.get("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // JSON errors are reported with the same message as network errors.
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }


                },
                error -> {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley sends these as form fields in the POST body.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };

        // Zero initial timeout, zero retries and a zero backoff multiplier, so a failed request is
        // not sent again.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(postRequest);
    }

    /**
     * Builds the picker dialog around the custom list layout. The list is found inside the
     * dialog's custom view, which exists once build() returns. devices_dialog is kept so that a
     * row click can dismiss it.
     */
    private void showDevicesBox(ArrayList<Tracker> data){
        devices_dialog =  new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.devices))
                .customView(R.layout.content_devices, true)
                .negativeText(R.string.close).build();

        ListView devicesListView = (ListView) devices_dialog.findViewById(R.id.list_devices);
        DevicesListAdapter adapter = new DevicesListAdapter(TrackingDeviceActivity.this, data);
        devicesListView.setAdapter(adapter);
        devices_dialog.show();

    }

    /**
     * Asks for confirmation, then picks one of two ways to send, based on currentTracker's online
     * flag at the moment of confirming. Online, a JSON payload with user, IMEI, description and
     * command is emitted on the socket as tracker_command, and the sent toast shows at once.
     * Offline, the token, tracker id and command are POSTed to the commands endpoint, and the
     * reply's status decides the toast.
     */
    private void sendCommand(String command, String cmd_description) {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.send_command))
                .content(getResources().getString(R.string.confirm_send_command))
                .positiveText(R.string.send)
                .onPositive((dialog, which) -> {
                    if (unomas.currentTracker.isOnline()){
                        try {
                            JSONObject payload = new JSONObject();
                            payload.put("user_id", usuario.getId());
                            payload.put("name", usuario.getFullname());
                            payload.put("imei", unomas.currentTracker.getImei());
                            payload.put("description", cmd_description);
                            payload.put("command", command);
                            // Emitted with no acknowledgement callback, so the toast only means
                            // the event was handed to the socket.
                            mSocket.emit("tracker_command", payload);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else{
                        showProgress(getResources().getString(R.string.sending));
                        String url = host + "tracking/commands/send";
                        Log.e("URL", url);
                        RequestQueue queue = NETWORK.requestQueue(this);

                        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                                response -> {
                                    progressDialog.dismiss();
                                    try {
                                        JSONObject object = new JSONObject(response);
                                        Iterator<String> keys = object.keys();
                                        Map<String, String> params = new HashMap<>();
                                        while( keys.hasNext() ) {
                                            String key = keys.next();
                                            params.put(key, object.getString(key));
                                        }
                                        String status = params.get("status");
                                        // Only status OK counts as sent; any other status shows
                                        // the server's error field.
                                        if (status.equals("OK")) {
                                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                                        }else{
                                            Toast.makeText(getApplicationContext(), params.get("error"), Toast.LENGTH_SHORT).show();
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                                    }

                                },
                                error -> {
                                    progressDialog.dismiss();
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                                }) {
                            @Override
                            protected Map<String, String> getParams() {
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("token", usuario.getAuthToken());
                                params.put("tracker_id", unomas.currentTracker.getId());
                                params.put("command", command);
                                // The auth token is left out of the log
                                Log.e("PARAMS", "tracker_id=" + params.get("tracker_id") + ", command=" + command);
                                return params;
                            }
                        };

                        // Same single-attempt policy as loadTracking.
                        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
                        queue.add(postRequest);                    }
                })
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Inflates the menu that holds the navigate action handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_navegar, menu);
        return true;
    }

    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
        String style;
        // Java matches string cases by value, so the default branch placed between cases still
        // takes only values other than NORMAL, SATELLITE and LIGHT.
        switch (usuario.getProfile().getStyle()) {
            case "NORMAL":
                style = "mapbox://styles/sample-account/cj0brxz5300322rnovlrgsk52";
                break;
            default:
                style = "mapbox://styles/sample-account/cioqisbd00000bpnk21xbdzuy";
                break;
            case "SATELLITE":
                style = "mapbox://styles/sample-account/cka4gf5sj03vv1ilyv1mo6lp5";
                break;
            case "LIGHT":
                style = "mapbox://styles/mapbox/light-v10";
                break;
        }
        mapboxMap.setStyle(new Style.Builder().fromUrl(style), loadedStyle -> {
            // Map is set up and the style has loaded. Now you can add data or make other map adjustments
            if (PermissionsManager.areLocationPermissionsGranted(TrackingDeviceActivity.this)) {
                // Order matters: the engine must exist before the location component takes it, and
                // mapRoute must exist before a route fetch started by customToolbar draws into it.
                initializeLocationEngine();
                initializeLocationComponent(loadedStyle);
                initializeMapRoute();
                mapboxMap.setInfoWindowAdapter(new CustomInfoWindow(this));
                customToolbar();
            } else {
                // Without permission, setup waits for onPermissionResult, which runs it again.
                permissionsManager = new PermissionsManager(TrackingDeviceActivity.this);
                permissionsManager.requestLocationPermissions(TrackingDeviceActivity.this);
            }
        });
    }

    @Override
    public void onNewPrimaryRouteSelected(DirectionsRoute directionsRoute) {
        route = directionsRoute;
    }

    // Location Engine Initialization
    private void initializeLocationEngine() {
        // An update stream and a one-off last-location query both feed the same callback, so a
        // cached fix can set currentLocation before the first fresh update.
        locationEngine = LocationEngineProvider.getBestLocationEngine(getApplicationContext());

        LocationEngineRequest request = buildEngineRequest();
        locationEngine.requestLocationUpdates(request, callback, null);
        locationEngine.getLastLocation(callback);
    }

    private LocationEngineRequest buildEngineRequest() {
        // High-accuracy request at the interval constants: updates about every 1000 ms and at most
        // one every 500 ms.
        return new LocationEngineRequest.Builder(UPDATE_INTERVAL_IN_MILLISECONDS)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS).build();
    }

    // Location Component Initialization
    private void initializeLocationComponent(Style style) {
        // The component is fed by this activity's engine and draws the phone's position with its
        // compass heading.
        LocationComponent locationComponent = mapboxMap.getLocationComponent();
        locationComponent.activateLocationComponent(this, style, locationEngine);
        locationComponent.setLocationComponentEnabled(true);
        locationComponent.setRenderMode(RenderMode.COMPASS);
    }

    private void initializeMapRoute() {
        // Route layer that draws fetched routes and reports route selection back to this activity.
        mapRoute = new NavigationMapRoute(mapView, mapboxMap);
        mapRoute.setOnRouteSelectionChangeListener(this);
    }

    /**
     * Places the marker for currentTracker with its type icon, its name as title and its IMEI as
     * snippet. Selecting the marker opens the custom info window, and the camera zooms to the
     * destination at 17; the camera move from the route reply can replace this view later.
     */
    private void addDestinationMarker( ) {
        IconFactory iconFactory = IconFactory.getInstance(getApplicationContext());
        Icon marker;
        if (unomas.currentTracker.getTipo().equals("P"))
            marker = iconFactory.fromResource(R.drawable.marker_watch);
        else if (unomas.currentTracker.getTipo().equals("M"))
            marker = iconFactory.fromResource(R.drawable.marker_bike);
        else
            marker = iconFactory.fromResource(R.drawable.marker_car);

        MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(unomas.currentTracker.getLat(), unomas.currentTracker.getLng()))
                .icon(marker)
                .title(unomas.currentTracker.getName())
                .snippet(unomas.currentTracker.getImei());

        final Marker mapMarker = mapboxMap.addMarker(markerOptions);
        mapboxMap.selectMarker(mapMarker);
        // destinationCoord matches the marker position, because both come from currentTracker when
        // a device is set.
        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(destinationCoord, 17));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_navegar) {
            if (navigation_enabled) {
                // Simulation comes from preferences; navigation opens with its camera on the
                // destination at zoom 16.
                NavigationLauncherOptions.Builder optionsBuilder = NavigationLauncherOptions.builder()
                        .shouldSimulateRoute(getShouldSimulateRouteFromSharedPreferences());
                CameraPosition initialPosition = new CameraPosition.Builder()
                        .target(new LatLng(destinationCoord.getLatitude(), destinationCoord.getLongitude()))
                        .zoom(16)
                        .build();
                optionsBuilder.initialMapCameraPosition(initialPosition);
                optionsBuilder.directionsRoute(route);
                NavigationLauncher.startNavigation(TrackingDeviceActivity.this, optionsBuilder.build());
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.wait_and_try_again), Toast.LENGTH_SHORT).show();
        }
        // Also reached for the navigate item, so the method returns the superclass result after
        // that item is handled.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the simulate-route switch; it is off when never set.
     */
    private boolean getShouldSimulateRouteFromSharedPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPreferences.getBoolean(getString(R.string.simulate_route_key), false);
    }

    /**
     * Routing profile from preferences, defaulting to driving with traffic.
     */
    private String getRouteProfileFromSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getString(getString(R.string.route_profile_key), DirectionsCriteria.PROFILE_DRIVING_TRAFFIC);
    }

    /**
     * A stored value equal to the default string means follow the device locale; any other value
     * is taken as a language code, so "es" gives new Locale("es").
     */
    private Locale getLanguageFromSharedPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String defaultLocale = getString(R.string.default_locale);
        String languageKey = getString(R.string.language_key);
        String languageFromPref = sharedPreferences.getString(languageKey, defaultLocale);
        if (languageFromPref.equals(defaultLocale)) {
            return localeUtils.inferDeviceLocale(this);
        } else {
            return new Locale(languageFromPref);
        }
    }

    /**
     * Same rule as the language: the default string means use the unit type of the device locale,
     * and any other value is used as it is.
     */
    private String getUnitTypeFromSharedPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String defaultUnitType = getString(R.string.default_unit_type);
        String unitTypeKey = getString(R.string.unit_type_key);
        String unitTypeFromPref = sharedPreferences.getString(unitTypeKey, defaultUnitType);
        if (unitTypeFromPref.equals(defaultUnitType)) {
            return localeUtils.getUnitTypeForDeviceLocale(this);
        } else {
            return unitTypeFromPref;
        }
    }

    /**
     * Applies the language and voice units to the route request.
     */
    private void setFieldsFromSharedPreferences(NavigationRoute.Builder builder) {
        builder.language(getLanguageFromSharedPreferences()).voiceUnits(getUnitTypeFromSharedPreferences());
    }

    /**
     * A reply counts only if it has a body with at least one route; other replies are ignored.
     */
    private boolean validRouteResponse(Response<DirectionsResponse> response) {
        return response.body() != null && !response.body().routes().isEmpty();
    }

    /**
     * Requests routes from the phone's position to the given point, with alternatives on. The
     * spinner is shown here and the reply is handled later. On a valid reply the first route
     * becomes the navigation route, all routes are drawn and the camera fits the first route. An
     * invalid reply leaves the spinner visible and navigation disabled.
     */
    private void fetchRoute(Point destination) {
        NavigationRoute.Builder builder = NavigationRoute.builder(this)
                .accessToken(Mapbox.getAccessToken())
                .origin(currentLocation)
                .profile(getRouteProfileFromSharedPreferences())
                .alternatives(true)
                .destination(destination);
        setFieldsFromSharedPreferences(builder);

        builder.build().getRoute(new SimplifiedCallback() {
            @Override
            public void onResponse(Call<DirectionsResponse> call, Response<DirectionsResponse> response) {
                if (validRouteResponse(response)) {
                    hideLoading();
                    route = response.body().routes().get(0);
                    navigation_enabled = true;
                    mapRoute.addRoutes(response.body().routes());
                    boundCameraToRoute();
                }
            }
        });
        loading.setVisibility(View.VISIBLE);
    }

    public void boundCameraToRoute() {
        if (route != null) {
            // Decodes the route geometry as a polyline with six decimal places of precision, then
            // converts the points to LatLng for the bounds builder.
            List<Point> routeCoords = LineString.fromPolyline(route.geometry(), Constants.PRECISION_6).coordinates();
            List<LatLng> bboxPoints = new ArrayList<>();
            for (Point point : routeCoords) {
                bboxPoints.add(new LatLng(point.latitude(), point.longitude()));
            }
            // Bounds need at least two points; a route with one point leaves the camera where it
            // is.
            if (bboxPoints.size() > 1) {
                try {
                    LatLngBounds bounds = new LatLngBounds.Builder().includes(bboxPoints).build();
                    //  left, top, right, bottom
                    int[] padding = new int[] {50, 0, 50, 100};
                    animateCameraBbox(bounds, CAMERA_ANIMATION_DURATION, padding);
                } catch (InvalidLatLngBoundsException exception) {
                    Toast.makeText(this, R.string.error_valid_route_not_found, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Fits the camera to the bounds with the given padding; any exception from computing or
     * animating is swallowed and the camera stays where it is.
     */
    private void animateCameraBbox(LatLngBounds bounds, int animationTime, int[] padding) {
        try {
            CameraPosition position = mapboxMap.getCameraForLatLngBounds(bounds, padding);
            mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), animationTime);
        } catch (Exception ignored) {}
    }

    /**
     * INVISIBLE hides the spinner but keeps its space in the layout.
     */
    private void hideLoading() {
        if (loading.getVisibility() == View.VISIBLE) {
            loading.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Centers on the point at zoom 17; the current-location button checks mapboxMap before calling
     * this.
     */
    private void setCameraPosition(Point location) {
        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(location.latitude(), location.longitude()), 17));
    }

    /**
     * Keeps the fix for routing and the camera button, and saves it in the session as latitude
     * then longitude.
     */
    void updateCurrentLocation(Point location) {
        currentLocation = location;
        session.updateLocation(location.latitude(), location.longitude());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // permissionsManager exists only if onMapReady asked for permission; it turns the result
        // into a call to onPermissionResult.
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onExplanationNeeded(List<String> permissionsToExplain) {
    }

    @Override
    public void onPermissionResult(boolean granted) {
        if (granted) {
            // Once permission is granted, the map setup runs again, now down the granted path:
            // engine, location component, route layer, info window and toolbar.
            onMapReady(mapboxMap);
        } else {
            // Location is required here, so a refusal closes the screen after a long toast.
            Toast.makeText(this, R.string.gps_permissions_required, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    //Listena al Reconectar Socket
    private Emitter.Listener onReconnect = args -> handler.post(() ->{
        // The socket is sent the user id again with register after a reconnect; handler.post moves
        // the emit onto the main thread.
        mSocket.emit("register", usuario.getId());
    });

    // Activity Lifecycle methods
    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
        // Updates removed in onStop start again when the screen comes back.
        if (locationEngine != null) {
            locationEngine.requestLocationUpdates(buildEngineRequest(), callback, null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map view keeps its own state in the bundle, which is passed back to it in onCreate.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
        // Removed both here and in onDestroy, and requested again in onStart. Removing the same
        // callback twice is harmless.
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops location updates, detaches the reconnect listener from the shared socket and
        // cancels a pending initCoords, so no route fetch or marker runs after the map is
        // destroyed.
        super.onDestroy();
        mapView.onDestroy();
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
        mSocket.off("reconnect", onReconnect);
        handler.removeCallbacks(initCoords);
    }

    /**
     * A static nested class that holds the activity weakly, so the engine's reference to this
     * callback does not keep a finished activity in memory; results that arrive after the activity
     * is collected are dropped.
     */
    private static class LastLocationCallback implements LocationEngineCallback<LocationEngineResult> {

        private final WeakReference<TrackingDeviceActivity> activityWeakReference;

        LastLocationCallback(TrackingDeviceActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(LocationEngineResult result) {
            TrackingDeviceActivity activity = activityWeakReference.get();
            if (activity != null) {
                Location location = result.getLastLocation();
                // A result without a location is ignored, so currentLocation keeps its last value.
                if (location == null) {
                    return;
                }
                activity.updateCurrentLocation(Point.fromLngLat(location.getLongitude(), location.getLatitude()));
            }
        }

        @Override
        public void onFailure(@NonNull Exception exception) {
            // Failures are only logged; currentLocation is left as it was and initCoords keeps
            // waiting.
            Timber.e(exception);
        }
    }

    /**
     * Builds the popup for the selected marker from currentTracker rather than from the marker
     * itself.
     */
    private class CustomInfoWindow implements MapboxMap.InfoWindowAdapter {
        private LayoutInflater layoutInflater;

        private CustomInfoWindow(Context context){
            layoutInflater = LayoutInflater.from(context);
        }

        @Nullable
        @Override
        public View getInfoWindow(@NonNull Marker marker) {
            ViewHolder viewHolder = new ViewHolder();

            // A new view is inflated on each call, with no recycling.
            View view = layoutInflater.inflate(R.layout.infowindow, null);
            viewHolder.image = (RoundedImageView) view.findViewById(R.id.image);
            viewHolder.title = (TextView) view.findViewById(R.id.title);
            viewHolder.description = (TextView) view.findViewById(R.id.description);
            viewHolder.launch = (ImageView) view.findViewById(R.id.launch);
            viewHolder.launch.setVisibility(View.GONE);
            viewHolder.title.setText(unomas.currentTracker.getName());
            // Shows the time since tracked_at from Utils.timeAgo, then " a " and the speed in
            // km/h; a speed of 42.0 ends the text with "a 42.0 km/h".
            viewHolder.description.setText(Utils.timeAgo(unomas.currentTracker.getTrackedAt()) + " a " + unomas.currentTracker.getSpeed() + " km/h");

            int placeholder;
            if (unomas.currentTracker.getTipo().equals("P"))
                placeholder = R.drawable.baseline_watch_black_48;
            else if (unomas.currentTracker.getTipo().equals("M"))
                placeholder = R.drawable.baseline_two_wheeler_black_48;
            else
                placeholder = R.drawable.baseline_directions_car_black_48;
            if (!unomas.currentTracker.getPhoto().equals("")){
                Picasso.get().load(s3 + "/photos/" + unomas.currentTracker.getPhoto())
                        .placeholder(R.drawable.baseline_timelapse_black_48)
                        .error(placeholder)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(viewHolder.image);
            } else {
                // With no photo, the type icon loads without resizing.
                Picasso.get().load(placeholder).into(viewHolder.image);
            }

            // The tag carries the tracker, so the click handler reads the one shown when the view
            // was built.
            viewHolder.launch.setTag(unomas.currentTracker);
            viewHolder.launch.setOnClickListener(v -> {
                unomas.currentTracker = (Tracker) v.getTag();
                Intent intent = new Intent(getApplicationContext(), AdminTrackingActivity.class);
                startActivity(intent);
            });
            return view;
        }

        class ViewHolder {
            ImageView image;
            TextView title;
            TextView description;
            ImageView launch;
        }
    }

    /**
     * Adapter for the device picker: each row shows the device's photo or type icon and its name,
     * and a tap makes that device current.
     */
    private class DevicesListAdapter extends BaseAdapter {
        private List<Tracker> listData;
        private LayoutInflater layoutInflater;

        private DevicesListAdapter(Context context, List<Tracker> listData){
            this.listData = listData;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount(){
            return listData.size();
        }

        @Override
        public Object getItem(int position){
            return listData.get(position);
        }

        @Override
        public long getItemId(int position){
            // The row position doubles as the id, so ids are not stable across lists.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent){
            DevicesListAdapter.ViewHolder viewHolder;

            // Rows are recycled: a new row inflates the layout and stores its holder in the tag,
            // and a reused row gets its holder back from the tag.
            if (view == null) {
                view = layoutInflater.inflate(R.layout.list_friends_white, null);
                viewHolder = new DevicesListAdapter.ViewHolder();

                viewHolder.avatar = (CircularImageView) view.findViewById(R.id.avatar);
                viewHolder.name = (TextView) view.findViewById(R.id.name);
                view.setTag(viewHolder);
            } else {
                viewHolder = (DevicesListAdapter.ViewHolder) view.getTag();
            }

            // The holder's tracker is set on every bind, so a recycled row's click reads the
            // device the row shows now.
            viewHolder.tracker = listData.get(position);
            viewHolder.name.setText(listData.get(position).getName());
            int placeholder;
            if (listData.get(position).getTipo().equals("P"))
                placeholder = R.drawable.baseline_watch_white_48;
            else if (listData.get(position).getTipo().equals("M"))
                placeholder = R.drawable.baseline_two_wheeler_white_48;
            else
                placeholder = R.drawable.baseline_directions_car_white_48;
            if (!listData.get(position).getPhoto().equals("")) {
                Picasso.get().load(s3 + "/photos/" + listData.get(position).getPhoto())
                        .placeholder(R.drawable.baseline_timelapse_white_48)
                        .error(placeholder)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(viewHolder.avatar);
            } else {
                Picasso.get().load(placeholder).into(viewHolder.avatar);
            }
            // Picking a device sets currentTracker and both destination fields before
            // customToolbar, which clears the map and routes to the new destination; the dialog
            // closes after that.
            view.setOnClickListener(v -> {
                DevicesListAdapter.ViewHolder holder = (DevicesListAdapter.ViewHolder) v.getTag();
                unomas.currentTracker = holder.tracker;
                destinationCoord = new LatLng(unomas.currentTracker.getLat(), unomas.currentTracker.getLng());
                destinationPosition = Point.fromLngLat(destinationCoord.getLongitude(), destinationCoord.getLatitude());
                customToolbar();
                devices_dialog.dismiss();
            });

            return view;
        }

        /**
         * Cached row views plus the tracker the row is bound to.
         */
        class ViewHolder {
            CircularImageView avatar;
            TextView name;
            Tracker tracker;
        }
    }
}
