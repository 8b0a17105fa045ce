/*
 * Shows a map for the tracker held in the application object's currentTracker, draws that tracker
 * and its server-stored rutas (points with a radius) as markers, and lets the user add a ruta by
 * tapping the map or edit one from its info window. onCreate reads the session user and requests
 * the map asynchronously. onMapReady picks a style from the user's profile, and once the style
 * loads with location permission it starts location updates, installs the info window adapter,
 * builds the toolbar and adds the tap listener. Building the toolbar loads the rutas and adds the
 * tracker marker. Every server call is a Volley form POST carrying the session token, whose JSON
 * reply is flattened into a string map and checked for status "OK". A ruta and its marker are
 * linked only by the marker title, which holds the ruta id; after a create or update, pushRuta
 * runs 100 ms later to select and focus that marker.
 */
package ec.unomas.network.tracking.rutas;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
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
import com.mapbox.mapboxsdk.camera.CameraPosition;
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
import ec.unomas.network.dialogs.ListRutasFragment;
import ec.unomas.network.models.Ruta;
import ec.unomas.network.models.Tracker;
import ec.unomas.network.models.User;
import ec.unomas.network.utils.SessionManager;
import ec.unomas.network.utils.Utils;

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
 * Acts as its own map-ready callback and as the permission listener, so a granted permission can
 * re-enter onMapReady directly.
 */
public class RutasActivity extends AppCompatActivity implements OnMapReadyCallback, PermissionsListener {
    /**
     * Location updates are requested every 1000 ms; the fastest interval is half of that, 1000 / 2
     * = 500 ms, computed by integer division on longs.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    /**
     * Created in onCreate; it supplies the user's id, token and map style, and it receives each
     * new device position in updateCurrentLocation.
     */
    SessionManager session;
    /**
     * Application object cast from getApplication(); it holds currentTracker, whose fields drive
     * the toolbar, the tracker marker and every rutas request.
     */
    private NETWORK unomas;
    /**
     * Created only when onMapReady finds location permission missing; onRequestPermissionsResult
     * forwards to it.
     */
    private PermissionsManager permissionsManager;
    private MapView mapView;
    /**
     * Stays null until the style has loaded with permission granted, which is why every lifecycle
     * method checks it before use.
     */
    private LocationEngine locationEngine;
    /**
     * The one callback serves both the continuous updates and the last-location query, so
     * removeLocationUpdates in onStop and onDestroy cancels the same instance that was registered.
     */
    private final LastLocationCallback callback = new LastLocationCallback(this);
    /**
     * Latest device fix as a Point; the centering button does nothing while it is null.
     */
    private Point currentLocation = null;
    /**
     * Becomes true on the first fix, so the camera is moved to the device position only once.
     */
    private boolean locationFound = false;
    private FragmentManager fragmentManager;
    private String host;
    private String photoBaseUrl;
    private ProgressDialog progressDialog;
    /**
     * Replaced by a new list on every successful loadRutas and appended to by storeRuta; the info
     * window adapter reads this field each time it builds a window.
     */
    private List<Ruta> _rutas = new ArrayList<>();
    /**
     * The ruta that pushRuta will locate; it is set just before pushRuta is posted.
     */
    private Ruta currentRuta = null;
    private MaterialDialog devices_dialog;
    /**
     * Created on the thread that constructs the activity, so the delayed pushRuta runs on the main
     * thread, where map calls are made.
     */
    private Handler handler = new Handler();
    /**
     * Armed by the add button and cleared by the next map tap, so each press of the button yields
     * at most one new marker.
     */
    private Boolean enable_add_marker = false;
    /**
     * Temporary marker added at the tap point; it is removed on Cancel or once the server confirms
     * the new ruta.
     */
    private Marker new_marker_obj = null;
    /**
     * Tap position that the Save handler copies into the new Ruta.
     */
    private LatLng new_marker_location = null;
    /**
     * Null until onMapReady; the button handlers check it before touching the map.
     */
    private MapboxMap mapboxMap = null;
    private User usuario = new User();
    /**
     * Reads currentRuta when it runs, not when it is created, so it always locates the ruta most
     * recently set by storeRuta or updatePlace.
     */
    private Runnable pushRuta = () -> {
        locateRuta(currentRuta);
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rutas);
        unomas = (NETWORK) getApplication();
        // Registers this activity on the application object, making it reachable from code that
        // holds only the application.
        unomas.rutasActivity = this;

        // Session Manager
        session = new SessionManager(getApplicationContext());

        // get user data from session
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        // The style value is what onMapReady switches on to choose the map style URL.
        usuario.getProfile().setStyle(user.get("style"));

        fragmentManager = getSupportFragmentManager();
        // The s3 string is the base for tracker photo URLs; api_url is prefixed to each request
        // path such as "tracking/rutas".
        photoBaseUrl = getString(R.string.s3);
        host = getString(R.string.api_url);

        mapView = findViewById(R.id.mapView);
        // MapView needs its lifecycle forwarded from the start, so onCreate is passed through
        // before the map is requested.
        mapView.onCreate(savedInstanceState);
        // The map is delivered later to onMapReady; until then mapboxMap stays null.
        mapView.getMapAsync(this);

        FloatingActionButton mov2Current = findViewById(R.id.mov2Current);
        // Recenters only when both the map and a device fix exist; otherwise the tap is ignored.
        mov2Current.setOnClickListener(v -> {
            if (mapboxMap != null) {
                if (currentLocation != null) {
                    setCameraPosition(currentLocation);
                }
            }
        });

        FloatingActionButton moreBtn = findViewById(R.id.list_places);
        moreBtn.setOnClickListener(v -> {
            // Opens the ruta list dialog with an empty arguments bundle.
            ListRutasFragment dialogRutas = new ListRutasFragment();
            dialogRutas.setArguments(new Bundle());
            dialogRutas.show(fragmentManager, "list_places");
        });

        FloatingActionButton addBtn = findViewById(R.id.add_place);
        addBtn.setOnClickListener(v -> {
            if (mapboxMap != null) {
                // Only arms the flag; the actual marker and dialog come from the map click
                // listener, which exists only after the style loaded with permission granted.
                enable_add_marker = true;
                Toast.makeText(this, getResources().getString(R.string.touch_the_map_place), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow in the action bar closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the action bar from currentTracker and then draws that tracker's map content. Both
     * the style callback and a device pick in the devices dialog call it, so it is the single
     * point where a tracker's rutas and marker are put on the map.
     */
    public void customToolbar() {
        LayoutInflater inflater = getLayoutInflater();
        @SuppressLint("InflateParams") View customView = inflater.inflate(R.layout.custom_action_bar_layout, null);

        TextView title = customView.findViewById(R.id.toolbar_title);
        title.setText(unomas.currentTracker.getName());

        TextView subtitle = customView.findViewById(R.id.toolbar_subtitle);
        subtitle.setText(getResources().getString(R.string.rutas));

        CircularImageView imageView = customView.findViewById(R.id.toolbar_logo);
        // The fallback icon follows the tracker type: "P" gives a watch, "M" a two-wheeler, and
        // any other value keeps the car.
        int def = R.drawable.baseline_directions_car_white_48;

        ImageView status_custom = customView.findViewById(R.id.status);
        status_custom.setVisibility(View.GONE);

        if (unomas.currentTracker.getTipo().equals("P")) {
            def = R.drawable.baseline_watch_white_48;
        } else if (unomas.currentTracker.getTipo().equals("M")) {
            def = R.drawable.baseline_two_wheeler_white_48;
        }

        // With a photo name such as "a.jpg", the URL becomes photoBaseUrl + "/photos/a.jpg"; a
        // timelapse placeholder shows while loading and the type icon shows on error. RGB_565 uses
        // 2 bytes per pixel instead of 4.
        if (!unomas.currentTracker.getPhoto().equals("")) {
            Picasso.get().load(photoBaseUrl + "/photos/" + unomas.currentTracker.getPhoto())
                    .placeholder(R.drawable.baseline_timelapse_white_48)
                    .error(def)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(imageView);
        } else {
            // With no photo, the type icon is loaded directly.
            Picasso.get().load(def)
                    .fit()
                    .centerCrop()
                    .into(imageView);
        }

        // Tapping the toolbar opens the device picker through loadTracking.
        customView.setOnClickListener(view -> {
            loadTracking();
        });

        // Config actionBar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(customView);

        // loadRutas is asynchronous, so the tracker marker appears at once and the ruta markers
        // only when the response arrives.
        loadRutas();
        pushCarMarker();
    }

    /**
     * Fetches the user's devices from "tracking" behind a blocking progress dialog and shows them
     * in a picker. Each reply key is copied with getString, so nested arrays arrive as JSON text
     * and are parsed again.
     */
    public void loadTracking() {
        showProgress(getResources().getString(R.string.loading));
        String url = host + "tracking";
        Log.e("URL", url);
        RequestQueue queue = NETWORK.requestQueue(RutasActivity.this);
        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                response -> {
                    // Dismissed before parsing, so the dialog closes whether parsing succeeds or
                    // fails.
                    progressDialog.dismiss();
                    try {
                        JSONObject json = new JSONObject(response);

                        Iterator<?> keys = json.keys();
                        Map<String, String> mapJson = new HashMap<String, String>();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            String value = json.getString(key);
                            mapJson.put(key, value);
                        }

                        // Any status other than "OK" shows the server's "error" text as a toast.
                        if (mapJson.get("status").equals("OK")) {
                            ArrayList<Tracker> itemList = new ArrayList<>();
                            JSONArray devices = new JSONArray(mapJson.get("devices"));

                            for (int i = 0; i < devices.length(); i++) {
                                JSONObject item = devices.getJSONObject(i);
                                Iterator<?> itemKeys = item.keys();
                                Map<String, String> mapItem = new HashMap<String, String>();
                                while (itemKeys.hasNext()) {
                                    String key = (String) itemKeys.next();
                                    String value = item.getString(key);
                                    mapItem.put(key, value);
                                }

                                Tracker tracker = new Tracker();
                                tracker.setId(mapItem.get("id"));
                                tracker.setTipo(mapItem.get("tipo"));
                                tracker.setPhoto(mapItem.get("photo"));
                                tracker.setName(mapItem.get("name"));
                                tracker.setImei(mapItem.get("imei"));
                                tracker.setPhone(mapItem.get("phone"));
                                tracker.setPassword(mapItem.get("password"));
                                // The location array holds longitude first and latitude second:
                                // [-78.5, -0.2] gives lat -0.2 and lng -78.5.
                                JSONArray location = new JSONArray(mapItem.get("location"));
                                tracker.setLat(Double.parseDouble(location.get(1).toString()));
                                tracker.setLng(Double.parseDouble(location.get(0).toString()));
                                tracker.setSpeed(Double.parseDouble(mapItem.get("speed")));
                                tracker.setEngine(mapItem.get("engine"));
                                tracker.setTrackedAt(mapItem.get("tracked_at"));
                                tracker.setUserId(mapItem.get("user_id"));

                                itemList.add(tracker);
                            }

                            // An empty devices array still opens the dialog, with an empty list.
                            showDevicesBox(itemList);
                        } else {
                            Toast.makeText(getApplicationContext(), mapJson.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The only form field is the session token.
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };

        // Zero retries and a zero backoff multiplier, so a failed attempt goes straight to the
        // error listener; the timeout argument is also 0.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0,
                0));
        queue.add(strReq);
    }

    /**
     * The dialog is kept in devices_dialog so a row click in DevicesListAdapter can dismiss it.
     * Its custom view is built by build(), which is why the ListView can be found before show().
     */
    private void showDevicesBox(ArrayList<Tracker> deviceList) {
        devices_dialog = new MaterialDialog.Builder(RutasActivity.this)
                .title(getResources().getString(R.string.devices))
                .customView(R.layout.content_devices, true)
                .negativeText(R.string.close)
                .build();
        ListView listView = (ListView) devices_dialog.findViewById(R.id.list_devices);
        listView.setAdapter(new DevicesListAdapter(RutasActivity.this, deviceList));
        devices_dialog.show();
    }

    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        // Stored first because the style callback, the click listener and
        // initializeLocationComponent all read the field.
        this.mapboxMap = mapboxMap;

        String mapStyle;
        // The profile style chooses the map style: NORMAL, LIGHT and SATELLITE each have a URL,
        // and any other value uses the default branch.
        switch (usuario.getProfile().getStyle()) {
            case "NORMAL":
                mapStyle = "mapbox://styles/example-user/cj0brxz5300322rnovlrgsk52";
                break;
            case "LIGHT":
                mapStyle = "mapbox://styles/mapbox/light-v10";
                break;
            case "SATELLITE":
                mapStyle = "mapbox://styles/example-user/cka4gf5sj03vv1ilyv1mo6lp5";
                break;
            default:
                mapStyle = "mapbox://styles/example-user/cioqisbd00000bpnk21xbdzuy";
                break;
        }

        // Everything after this runs only once the style has loaded, because the location
        // component needs the loaded style.
        mapboxMap.setStyle(new Style.Builder().fromUrl(mapStyle),
                style -> {
                    // Without permission, nothing location-related, no toolbar and no tap listener
                    // is set up; a request is made instead, and a grant re-enters onMapReady
                    // through onPermissionResult.
                    if (PermissionsManager.areLocationPermissionsGranted(RutasActivity.this)) {
                        // The engine is created first because initializeLocationComponent hands
                        // this same engine to the location component.
                        initializeLocationEngine();
                        initializeLocationComponent(style);
                        mapboxMap.setInfoWindowAdapter(new CustomInfoWindow(getApplicationContext()));
                        customToolbar();

                        mapboxMap.addOnMapClickListener(point -> {
                            if (enable_add_marker) {
                                // The flag is cleared before the marker is added, so a second tap
                                // while the dialog is open adds nothing.
                                enable_add_marker = false;
                                new_marker_location = point;
                                Icon base = IconFactory.getInstance(RutasActivity.this).fromResource(R.drawable.base);
                                MarkerOptions marker = new MarkerOptions().position(point).icon(base);
                                new_marker_obj = mapboxMap.addMarker(marker);
                                showPlaceBaseDialog();
                            }
                            // Returning false leaves the click unconsumed, so the map's own click
                            // handling still runs.
                            return false;
                        });
                    } else {
                        permissionsManager = new PermissionsManager(RutasActivity.this);
                        permissionsManager.requestLocationPermissions(RutasActivity.this);
                    }
                });
    }

    @SuppressWarnings({"MissingPermission"})
    private void initializeLocationEngine() {
        // LocationEngineProvider picks the engine available on the device.
        locationEngine = LocationEngineProvider.getBestLocationEngine(getApplicationContext());
        LocationEngineRequest request = buildEngineRequest();

        // Continuous updates go to the shared callback; getLastLocation then asks for a cached fix
        // so the first camera move need not wait for a fresh update.
        locationEngine.requestLocationUpdates(request, callback, null);
        locationEngine.getLastLocation(callback);
    }

    @SuppressLint("MissingPermission")
    private LocationEngineRequest buildEngineRequest() {
        // Asks for high accuracy every 1000 ms, accepting updates as often as every 500 ms.
        return new LocationEngineRequest.Builder(UPDATE_INTERVAL_IN_MILLISECONDS)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS).build();
    }

    @SuppressWarnings({"MissingPermission"})
    private void initializeLocationComponent(Style loadedMapStyle) {
        LocationComponent locationComponent = mapboxMap.getLocationComponent();
        // The component draws the device puck from the same engine that feeds the callback.
        locationComponent.activateLocationComponent(this, loadedMapStyle, locationEngine);
        locationComponent.setLocationComponentEnabled(true);
        // COMPASS mode also draws the device bearing.
        locationComponent.setRenderMode(RenderMode.COMPASS);
    }

    /**
     * Adds a marker for currentTracker. The icon follows the type ("P" watch, "M" bike, otherwise
     * car) and uses the red variant unless engine is "ON". For a speed of 42.0 the snippet reads
     * timeAgo + " a 42.0 km/h". The title is the tracker name, not a ruta id, so its info window
     * shows the title and snippet without an edit button.
     */
    private void pushCarMarker() {
        IconFactory iconFactory = IconFactory.getInstance(getApplicationContext());
        Icon icon;
        if (unomas.currentTracker.getTipo().equals("P")) {
            if (unomas.currentTracker.getEngine().equals("ON")) {
                icon = iconFactory.fromResource(R.drawable.marker_watch);
            } else {
                icon = iconFactory.fromResource(R.drawable.marker_watch_red);
            }
        } else if (unomas.currentTracker.getTipo().equals("M")) {
            if (unomas.currentTracker.getEngine().equals("ON")) {
                icon = iconFactory.fromResource(R.drawable.marker_bike);
            } else {
                icon = iconFactory.fromResource(R.drawable.marker_bike_red);
            }
        } else {
            if (unomas.currentTracker.getEngine().equals("ON")) {
                icon = iconFactory.fromResource(R.drawable.marker_car);
            } else {
                icon = iconFactory.fromResource(R.drawable.marker_car_red);
            }
        }

        MarkerOptions car_marker = new MarkerOptions()
                .position(new LatLng(unomas.currentTracker.getLat(), unomas.currentTracker.getLng()))
                .icon(icon)
                .title(unomas.currentTracker.getName())
                .snippet(Utils.timeAgo(unomas.currentTracker.getTrackedAt()) + " a " + unomas.currentTracker.getSpeed() + " km/h");

        mapboxMap.addMarker(car_marker);
    }

    /**
     * Posts the token and the current tracker id to "tracking/rutas". An "OK" reply rebuilds
     * _rutas from the "rutas" array and draws each one; any other status toasts the server's error
     * text.
     */
    public void loadRutas() {
        String url = host + "tracking/rutas";

        Log.e("URL", url);

        RequestQueue queue = NETWORK.requestQueue(this);
        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);

                        Iterator<?> keys = json.keys();
                        Map<String, String> mapJson = new HashMap<String, String>();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            String value = json.getString(key);
                            mapJson.put(key, value);
                        }

                        if (mapJson.get("status").equals("OK")) {
                            // A new list is assigned rather than the old one cleared, and the info
                            // window adapter reads the field each time, so it sees the new list.
                            _rutas = new ArrayList<>();
                            JSONArray rutas = new JSONArray(mapJson.get("rutas"));

                            for (int i = 0; i < rutas.length(); i++) {
                                JSONObject item = rutas.getJSONObject(i);
                                Iterator<?> itemKeys = item.keys();
                                Map<String, String> mapItem = new HashMap<String, String>();
                                while (itemKeys.hasNext()) {
                                    String key = (String) itemKeys.next();
                                    String value = item.getString(key);
                                    mapItem.put(key, value);
                                }

                                Ruta ruta = new Ruta();
                                ruta.setId(mapItem.get("id"));
                                ruta.setName(mapItem.get("name"));
                                ruta.setCode(mapItem.get("code"));
                                // radio is parsed as an int and lat/lng as doubles from the
                                // flattened string values.
                                ruta.setRadio(Integer.parseInt(mapItem.get("radio")));
                                ruta.setLat(Double.parseDouble(mapItem.get("lat")));
                                ruta.setLng(Double.parseDouble(mapItem.get("lng")));
                                _rutas.add(ruta);
                            }

                            fillList(_rutas);
                        } else {
                            Toast.makeText(RutasActivity.this, mapJson.get("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException jsonException) {
                        Log.e("JSONException", jsonException.getMessage());
                        Toast.makeText(RutasActivity.this, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> Toast.makeText(RutasActivity.this, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("tracker_id", unomas.currentTracker.getId());
                // Keep the auth token out of the log
                Map<String, String> logged = new HashMap<String, String>(params);
                logged.remove("token");
                Log.e("PARAMS", logged.toString());
                return params;
            }
        };

        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0,
                0));
        queue.add(strReq);
    }

    /**
     * Adds one base-icon marker per ruta without checking which markers are already on the map.
     * The title set to the ruta id is the key that locateRuta, removeRuta and the info window use
     * to find the ruta.
     */
    public void fillList(List<Ruta> rutas) {
        for (Ruta ruta : rutas) {
            LatLng place_location = new LatLng(ruta.getLat(), ruta.getLng());
            Icon base = IconFactory.getInstance(RutasActivity.this).fromResource(R.drawable.base);
            MarkerOptions place_marker = new MarkerOptions().position(place_location).icon(base).title(ruta.getId());
            mapboxMap.addMarker(place_marker);
        }
    }

    /**
     * Selects and focuses the marker of the given ruta at zoom 16 with a tilt of 7, adding the
     * marker first when none carries the ruta id.
     */
    public void locateRuta(Ruta ruta) {
        LatLng place_location = new LatLng(ruta.getLat(), ruta.getLng());
        Marker place = null;
        // Ruta markers are titled with the ruta id (see fillList). If several markers share it,
        // the last one found is the one selected.
        for (Marker marker : mapboxMap.getMarkers()) {
            if (marker.getTitle().equals(ruta.getId())) {
                place = marker;
            }
        }

        if (place != null) {
            mapboxMap.selectMarker(place);
            mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(place.getPosition()).zoom(16.0).tilt(7).build()));
        } else {
            Icon base = IconFactory.getInstance(RutasActivity.this).fromResource(R.drawable.base);
            MarkerOptions place_marker = new MarkerOptions().position(place_location).icon(base).title(ruta.getId());
            mapboxMap.addMarker(place_marker);
            // The marker that was just added has the ruta id as its title, so this loop finds it
            // and selects it so its info window opens.
            for (Marker marker : mapboxMap.getMarkers()) {
                if (marker.getTitle().equals(ruta.getId())) {
                    mapboxMap.selectMarker(marker);
                }
            }
            mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(place_marker.getPosition()).zoom(16.0).tilt(7).build()));
        }
    }

    /**
     * Removes map markers only; _rutas and the server are left as they are.
     */
    public void removeRuta(Ruta ruta) {
        for (Marker marker : mapboxMap.getMarkers()) {
            // Every marker whose title equals the ruta id is removed, not only the first.
            if (marker.getTitle().equals(ruta.getId())) {
                mapboxMap.removeMarker(marker);
            }
        }
    }

    @Override
    public void onExplanationNeeded(List<String> permissionsToExplain) {
    }

    @Override
    public void onPermissionResult(boolean granted) {
        if (granted) {
            // The map setup runs again, now down the granted path.
            onMapReady(mapboxMap);
        } else {
            // Without location permission the screen closes after a long toast.
            Toast.makeText(RutasActivity.this, R.string.gps_permissions_required, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Called by the callback for each non-null fix. The position is also stored in the session;
     * only the first fix moves the camera, and later ones just refresh currentLocation for the
     * centering button.
     */
    void updateCurrentLocation(Point point) {
        currentLocation = point;
        session.updateLocation(point.latitude(), point.longitude());
        if (!locationFound) {
            locationFound = true;
            setCameraPosition(currentLocation);
        }
    }

    /**
     * Point stores longitude and latitude, so they are reordered into LatLng(latitude, longitude)
     * and animated to zoom 17.
     */
    private void setCameraPosition(Point location) {
        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.latitude(), location.longitude()), 17.0));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // permissionsManager turns the result into onPermissionResult.
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
        // On the first start the engine does not exist yet; after a stop it does, and updates
        // resume with the same callback and settings.
        if (locationEngine != null) {
            locationEngine.requestLocationUpdates(buildEngineRequest(), callback, null);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // MapView needs each lifecycle event forwarded; this and the overrides below do only that,
        // plus stopping location updates.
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
        // Location updates stop here and again in onDestroy, and start again in onStart. Each call
        // is guarded because the engine exists only after the style has loaded with permission
        // granted.
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
    }

    /**
     * Keeps only a weak reference, so the engine's hold on the callback does not keep a finished
     * activity in memory; results that arrive after the activity is collected are dropped.
     */
    private static class LastLocationCallback implements LocationEngineCallback<LocationEngineResult> {

        private final WeakReference<RutasActivity> activityWeakReference;

        LastLocationCallback(RutasActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(LocationEngineResult result) {
            RutasActivity activity = activityWeakReference.get();

            if (activity != null) {
                Location location = result.getLastLocation();

                if (location == null) {
                    // A result without a last location is skipped.
                    return;
                }
                // Point.fromLngLat takes longitude first.
                activity.updateCurrentLocation(Point.fromLngLat(location.getLongitude(), location.getLatitude()));
            }
        }

        @Override
        public void onFailure(@NonNull Exception exception) {
            // Failures are only logged; the map keeps its last position.
            Timber.e(exception);
        }
    }

    /**
     * Creates a new dialog on each call and replaces the field, so a response handler dismisses
     * whichever dialog was shown last. The dialog cannot be cancelled by Back or an outside touch,
     * so it stays until a handler dismisses it.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(RutasActivity.this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * autoDismiss(false) keeps the dialog open while validation fails, and cancelable(false)
     * leaves Save and Cancel as the only ways out.
     */
    public void showPlaceBaseDialog() {
        new MaterialDialog.Builder(RutasActivity.this)
                .title(getResources().getString(R.string.add_place))
                .customView(R.layout.content_ruta_dialog, true)
                .positiveText(getResources().getString(R.string.save))
                .autoDismiss(false)
                .cancelable(false)
                .onPositive((dialog, which) -> {
                    EditText nameShow = (EditText) dialog.findViewById(R.id.name_txt);
                    EditText radioView = (EditText) dialog.findViewById(R.id.radio_txt);
                    String name = nameShow.getText().toString().trim();
                    String radio = radioView.getText().toString().trim();
                    // Name is checked first, so an empty name and an empty radius show only the
                    // name error.
                    if (name.equals("")) {
                        nameShow.setError(getString(R.string.error_field_required));
                    } else if (radio.equals("")) {
                        radioView.setError(getString(R.string.error_field_required));
                    } else {
                        Ruta ruta = new Ruta();
                        ruta.setName(name);
                        ruta.setLat(new_marker_location.getLatitude());
                        ruta.setLng(new_marker_location.getLongitude());
                        ruta.setRadio(Integer.parseInt(radio));
                        // On Save the temporary marker stays until storeRuta gets an "OK" reply.
                        storeRuta(ruta);
                        dialog.dismiss();
                    }
                })
                .negativeText(getResources().getString(R.string.cancel))
                .onNegative((dialog, which) -> {
                    // Cancel removes the temporary tap marker before closing.
                    new_marker_obj.remove();
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * Posts a new ruta for the current tracker; coordinates go as String.valueOf, so -0.1807 is
     * sent as "-0.1807". An "OK" reply supplies the server's ruta_id and code, after which the
     * ruta is added to _rutas so the info window can match it.
     */
    public void storeRuta(Ruta ruta) {
        showProgress(getResources().getString(R.string.wait));
        String url = host + "tracking/rutas/store";
        Log.e("URL", url);
        RequestQueue queue = NETWORK.requestQueue(this);
        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        progressDialog.dismiss();
                        JSONObject json = new JSONObject(response);

                        Iterator<?> keys = json.keys();
                        Map<String, String> mapJson = new HashMap<String, String>();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            String value = json.getString(key);
                            mapJson.put(key, value);
                        }

                        if (mapJson.get("status").equals("OK")) {
                            ruta.setId(mapJson.get("ruta_id"));
                            ruta.setCode(mapJson.get("code"));
                            currentRuta = ruta;
                            _rutas.add(ruta);
                            new_marker_obj.remove();
                            // The temporary tap marker is removed first. After 100 ms pushRuta
                            // adds a marker titled with the ruta id, selects it and moves the
                            // camera there.
                            handler.postDelayed(pushRuta, 100L);
                        } else {
                            Toast.makeText(RutasActivity.this, mapJson.get("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException ex) {
                        // A reply that is not valid JSON only closes the progress dialog.
                        progressDialog.dismiss();
                    }

                }, error -> {
            progressDialog.dismiss();
            Toast.makeText(RutasActivity.this, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("tracker_id", unomas.currentTracker.getId());
                params.put("name", ruta.getName());
                params.put("radio", String.valueOf(ruta.getRadio()));
                params.put("lat", String.valueOf(ruta.getLat()));
                params.put("lng", String.valueOf(ruta.getLng()));
                // Keep the auth token out of the log
                Map<String, String> logged = new HashMap<String, String>(params);
                logged.remove("token");
                Log.e("PARAMS", logged.toString());
                return params;
            }
        };

        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0,
                0));
        queue.add(strReq);
    }

    /**
     * Opens the ruta dialog pre-filled with the ruta's name and radius. build() runs before the
     * fields are filled so the custom view exists, and show() comes last.
     */
    private void editPlaceDialog(Ruta ruta) {
        MaterialDialog editDialog = new MaterialDialog.Builder(RutasActivity.this)
                .title(getResources().getString(R.string.edit_place))
                .customView(R.layout.content_ruta_dialog, true)
                .positiveText(getResources().getString(R.string.save))
                .autoDismiss(false)
                .onPositive((dialog, which) -> {
                    EditText nameShow = (EditText) dialog.findViewById(R.id.name_txt);
                    EditText radioView = (EditText) dialog.findViewById(R.id.radio_txt);
                    String name = nameShow.getText().toString().trim();
                    String radio = radioView.getText().toString().trim();
                    // Errors from an earlier press are cleared first, so only the field that fails
                    // now is marked.
                    nameShow.setError(null);
                    radioView.setError(null);
                    if (name.equals("")) {
                        nameShow.setError(getString(R.string.error_field_required));
                    } else if (radio.isEmpty()) {
                        radioView.setError(getString(R.string.error_field_required));
                    } else {
                        // The same Ruta object held in _rutas is changed here, so its info window
                        // shows the new name and radius even before the server answers.
                        ruta.setName(name);
                        ruta.setRadio(Integer.parseInt(radio));
                        updatePlace(ruta);
                        dialog.dismiss();
                    }
                })
                .negativeText(getResources().getString(R.string.cancel))
                .onNegative((dialog, which) -> dialog.dismiss())
                .build();

        EditText nameShow = (EditText) editDialog.findViewById(R.id.name_txt);
        EditText radioView = (EditText) editDialog.findViewById(R.id.radio_txt);
        nameShow.setText(ruta.getName());
        radioView.setText(String.valueOf(ruta.getRadio()));
        editDialog.show();
    }

    /**
     * Posts the edited name and radius for ruta_id. An "OK" reply copies ruta_id and code from the
     * reply into the ruta and re-locates it through pushRuta, which finds the existing marker by
     * its id title.
     */
    private void updatePlace(Ruta ruta) {
        showProgress(getResources().getString(R.string.updating));
        String url = host + "tracking/rutas/update";
        Log.e("URL", url);
        RequestQueue queue = NETWORK.requestQueue(this);
        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        progressDialog.dismiss();
                        JSONObject json = new JSONObject(response);

                        Iterator<?> keys = json.keys();
                        Map<String, String> mapJson = new HashMap<String, String>();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            String value = json.getString(key);
                            mapJson.put(key, value);
                        }

                        if (mapJson.get("status").equals("OK")) {
                            ruta.setId(mapJson.get("ruta_id"));
                            ruta.setCode(mapJson.get("code"));
                            currentRuta = ruta;
                            handler.postDelayed(pushRuta, 100L);
                        } else {
                            Toast.makeText(RutasActivity.this, mapJson.get("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException ex) {
                        progressDialog.dismiss();
                    }

                }, error -> {
            progressDialog.dismiss();
            Toast.makeText(RutasActivity.this, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("tracker_id", unomas.currentTracker.getId());
                params.put("ruta_id", ruta.getId());
                params.put("name", ruta.getName());
                params.put("radio", String.valueOf(ruta.getRadio()));
                // Keep the auth token out of the log
                Map<String, String> logged = new HashMap<String, String>(params);
                logged.remove("token");
                Log.e("PARAMS", logged.toString());
                return params;
            }
        };

        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0,
                0));
        queue.add(strReq);
    }

    /**
     * Builds each marker's window by looking for a ruta whose id equals the marker title. A ruta
     * marker shows its name, the radius (for example "RADIO: 150 mts") and an edit button; any
     * other marker, such as the tracker's, shows its title and snippet with the edit button
     * hidden.
     */
    private class CustomInfoWindow implements MapboxMap.InfoWindowAdapter {

        private LayoutInflater inflater;

        private CustomInfoWindow(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            ViewHolder holder = new ViewHolder();

            @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.infowindow_edit, null);
            holder.title = view.findViewById(R.id.title);
            holder.description = view.findViewById(R.id.description);
            holder.edit = view.findViewById(R.id.edit);

            // Stays true only when no ruta matched the title; the loop keeps scanning after a
            // match, so with duplicate ids the last one wins.
            boolean placed = true;
            String title = marker.getTitle();
            for (Ruta _ruta : _rutas) {
                if (title.equals(_ruta.getId())) {
                    placed = false;
                    holder.ruta = _ruta;
                    holder.title.setText(_ruta.getName());
                    holder.description.setText("RADIO: " + _ruta.getRadio() + " mts");
                    // The holder rides on the button's tag so onClick can recover the ruta from
                    // the clicked view.
                    holder.edit.setTag(holder);
                    holder.edit.setOnClickListener(this::onClick);
                }
            }

            if (placed) {
                holder.title.setText(marker.getTitle());
                holder.description.setText(marker.getSnippet());
                holder.edit.setVisibility(View.GONE);
            }

            return view;
        }

        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            editPlaceDialog(holder.ruta);
        }

        class ViewHolder {
            TextView title;
            TextView description;
            ImageView edit;
            Ruta ruta;
        }
    }

    /**
     * Lists the user's devices with row recycling through convertView and a tagged ViewHolder.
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
            // The row id is simply the list position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_friends_white, null);
                holder = new ViewHolder();
                holder.avatar = convertView.findViewById(R.id.avatar);
                holder.name = convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The tracker is rebound on every call, so a recycled row opens the tracker now shown
            // in it.
            holder.tracker = listData.get(position);
            holder.name.setText(listData.get(position).getName());
            int def = R.drawable.baseline_directions_car_white_48;

            if (listData.get(position).getTipo().equals("P")) {
                def = R.drawable.baseline_watch_white_48;
            } else if (listData.get(position).getTipo().equals("M")) {
                def = R.drawable.baseline_two_wheeler_white_48;
            }

            if (!listData.get(position).getPhoto().equals("")) {
                Picasso.get().load(photoBaseUrl + "/photos/" + listData.get(position).getPhoto())
                        .placeholder(R.drawable.baseline_timelapse_white_48)
                        .error(def)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.avatar);
            } else {
                // With no photo, the type icon is loaded directly.
                Picasso.get().load(def).into(holder.avatar);
            }

            // Picking a device makes it the current tracker, clears every marker, and rebuilds the
            // toolbar, which reloads that tracker's rutas and adds its marker before the picker
            // closes.
            convertView.setOnClickListener(view -> {
                ViewHolder _holder = (ViewHolder) view.getTag();
                unomas.currentTracker = _holder.tracker;
                mapboxMap.removeAnnotations();
                customToolbar();
                devices_dialog.dismiss();
            });

            return convertView;
        }

        class ViewHolder {
            TextView name;
            CircularImageView avatar;
            Tracker tracker;
        }
    }
}
