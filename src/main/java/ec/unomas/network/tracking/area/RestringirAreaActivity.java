/*
 * Shows one tracker on a map and lets the user draw, save and delete a restricted area for it. The
 * selected tracker lives in the application object as currentTracker. A socket "location" event
 * moves its marker, and the toolbar lets the user switch to another device. Once the map style
 * loads with location permission, setUpTouching adds the GeoJSON sources and layers that
 * drawPolygon, cleanArea and the touch listener write into, and customToolbar calls loadArea to
 * ask the server for the stored area. Freehand touches collect points into two lists, and saving
 * sends them as comma-joined latitudes and longitudes; each server reply decides which area
 * buttons are visible.
 */
package ec.unomas.network.tracking.area;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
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
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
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
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.squareup.picasso.Picasso;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.models.Tracker;
import ec.unomas.network.models.User;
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
 * Acts as its own map-ready and permission listener, so onMapReady can run again from
 * onPermissionResult after a grant. Location calls here run only after the permission check in
 * onMapReady has passed, or on an engine created after it.
 */
@SuppressWarnings({"MissingPermission"})
public class RestringirAreaActivity extends AppCompatActivity implements OnMapReadyCallback, PermissionsListener {
    // Requested interval for location updates in milliseconds, passed to the engine request
    // builder.
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
    // Half the requested interval, so 500 ms, the fastest rate at which updates are accepted.
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    // Reference layer ID that setUpTouching passes to addLayerBelow when placing the freehand line
    // layer.
    private static final String SEARCH_DATA_SYMBOL_LAYER_ID = "SEARCH_DATA_SYMBOL_LAYER_ID";
    private static final String MARKER_SYMBOL_LAYER_SOURCE_ID = "MARKER_SYMBOL_LAYER_SOURCE_ID";
    // Layer and source for the path of the finger while drawing; the touch listener writes a
    // LineString into the source.
    private static final String FREEHAND_DRAW_LINE_LAYER_ID = "FREEHAND_DRAW_LINE_LAYER_ID";
    private static final String FREEHAND_DRAW_LINE_LAYER_SOURCE_ID = "FREEHAND_DRAW_LINE_LAYER_SOURCE_ID";
    // Layer and source for the filled polygon being drawn; the touch listener rewrites it on every
    // touch.
    private static final String FREEHAND_DRAW_FILL_LAYER_ID = "FREEHAND_DRAW_FILL_LAYER_ID";
    private static final String FREEHAND_DRAW_FILL_LAYER_SOURCE_ID = "FREEHAND_DRAW_FILL_LAYER_SOURCE_ID";
    // Reference layer ID under which the saved area's fill layer is inserted.
    private static final String POLYGON_LINE_LAYER_ID = "POLYGON_LINE_LAYER_ID";
    // Layer and source for the area loaded from the server; drawPolygon writes into the source and
    // cleanArea empties it.
    private static final String POLYGON_FILL_LAYER_ID = "POLYGON_FILL_LAYER_ID";
    private static final String POLYGON_FILL_LAYER_SOURCE_ID = "POLYGON_FILL_LAYER_SOURCE_ID";
    // Style values for drawing: line width, a 0.4 fill opacity so the map shows through the red
    // area, and a fully opaque line.
    private static final float LINE_WIDTH = 5f;
    private static final float FILL_OPACITY = .4f;
    private static final float LINE_OPACITY = 1f;
    // Ring of the polygon being drawn. From the third touch on it ends with a copy of its first
    // point, which each later touch moves back to the end, so the ring stays closed.
    private List<Point> freehandTouchPointListForPolygon = new ArrayList<>();
    // Every touch point in order, drawn as the path. On finger lift the polygon's first point is
    // appended, and this list is what the save button sends.
    private List<Point> freehandTouchPointListForLine = new ArrayList<>();

    // Application object holding the shared socket and the selected tracker, currentTracker, which
    // is read throughout this screen.
    private NETWORK unomas;
    SessionManager session;
    // Kept so a device row click can close the dialog after switching trackers.
    private MaterialDialog devices_dialog;

    private MapView mapView;
    // Set in onMapReady; the button listeners check it for null, so they do nothing until the map
    // is ready.
    private MapboxMap map;
    // Starts freehand drawing. Shown only when the server reports no area, and disabled after a
    // drawing is finished until it is removed or deleted.
    private FloatingActionButton restringir;
    // Shown while a stored area exists; asks for confirmation and then deletes it on the server.
    private FloatingActionButton delete_area;
    // Shown once a drawing is finished; sends the drawn points to the server.
    private FloatingActionButton save_area;
    // Shown together with save_area; discards the unsaved drawing.
    private FloatingActionButton remove_area;
    // Created only when onMapReady finds permission missing; onRequestPermissionsResult forwards
    // results to it.
    private PermissionsManager permissionsManager;
    // Created in initializeLocationEngine and null until then, which onStart, onStop and onDestroy
    // check.
    private LocationEngine locationEngine;
    // One callback object serves both requestLocationUpdates and getLastLocation, so
    // removeLocationUpdates with the same object stops the updates.
    private final LastLocationCallback callback = new LastLocationCallback(this);
    // Device position from the location engine as a longitude-first GeoJSON point; null until the
    // first fix, and while null the centre-on-me button does nothing.
    private Point currentLocation = null;
    // Created while the activity is constructed on the main thread, so posted work runs there;
    // used to bring socket results onto the UI thread and to delay marker drawing.
    private Handler handler = new Handler();
    private User usuario = new User();
    // API base URL; each request appends a path such as "tracking" or "tracking/area".
    private String host;
    // Base URL for tracker photos, combined as s3 + "/photos/" + photo name.
    private String s3;
    // Most recently shown progress dialog. Each showProgress call replaces it, and every response
    // and error handler dismisses it first.
    private ProgressDialog progressDialog;
    // Shared socket from the application object; this screen adds a location listener and an
    // info-window listener to it.
    private Socket mSocket;

    // Socket payloads arrive off the UI thread, so the work is posted to the handler and then to
    // runOnUiThread. Every JSON value is read as a string, then lat, lng and speed are parsed to
    // doubles. Any marker titled with the event's id and with snippet "car", as showMarker
    // creates, is moved; only the selected tracker's event also updates its stored fields and
    // moves the camera.
    private Emitter.Listener onLocation = args -> handler.post(() -> runOnUiThread(() -> {
        try {
            JSONObject obj = new JSONObject(String.valueOf(args[0]));

            Iterator<?> keys = obj.keys();
            Map<String, String> map = new HashMap<String, String>();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                String value = obj.getString(key);
                map.put(key, value);
            }

            String id = map.get("id");
            Double lat = Double.parseDouble(map.get("lat"));
            Double lng = Double.parseDouble(map.get("lng"));
            Double speed = Double.parseDouble(map.get("speed"));
            String updated = map.get("updated");

            // Stored position, speed and time change only for the selected tracker; the info
            // window reads these values when it opens.
            if (unomas.currentTracker.getId().equals(id)) {
                unomas.currentTracker.setLat(lat);
                unomas.currentTracker.setLng(lng);
                unomas.currentTracker.setSpeed(speed);
                unomas.currentTracker.setTrackedAt(updated);
            }

            // Marker changes are posted once more, so they run after the current UI task finishes.
            handler.post(() -> {
                MapboxMap mapboxMap = this.map;
                if (mapboxMap != null) {
                    for (Marker marker : mapboxMap.getMarkers()) {
                        if (marker.getTitle().equals(id) && marker.getSnippet().equals("car")) {
                            marker.setPosition(new LatLng(lat, lng));
                            if (unomas.currentTracker.getId().equals(id)) {
                                // Zoom 17 follows the tracker closely, tighter than the 15 used
                                // when its marker is first placed.
                                mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 17));
                                mapboxMap.selectMarker(marker);
                            }
                        }
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }));

    // Places the selected tracker's marker at its stored position and zooms to 15; does nothing if
    // the map is not ready. The title is the tracker ID and the snippet is "car" for every type,
    // the values onLocation and the info window match on. Tipo "P" takes the watch icon, "M" the
    // bike icon and any other value the car icon.
    private Runnable showMarker = new Runnable() {
        @Override
        public void run() {
            if (map != null) {
                LatLng position = new LatLng(unomas.currentTracker.getLat(), unomas.currentTracker.getLng());
                IconFactory iconFactory = IconFactory.getInstance(RestringirAreaActivity.this);

                Icon icon;
                if (unomas.currentTracker.getTipo().equals("P")) {
                    icon = iconFactory.fromResource(R.drawable.marker_watch);
                } else if (unomas.currentTracker.getTipo().equals("M")) {
                    icon = iconFactory.fromResource(R.drawable.marker_bike);
                } else {
                    icon = iconFactory.fromResource(R.drawable.marker_car);
                }

                MarkerOptions markerOptions = new MarkerOptions()
                        .position(position)
                        .icon(icon)
                        .title(unomas.currentTracker.getId())
                        .snippet("car");
                map.addMarker(markerOptions);
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
            }
        }
    };

    // Centres the camera on the device once a fix exists, checking again every 500 ms while
    // currentLocation is still null.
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

    // Loads the user from the session and hooks into the shared socket before the map exists.
    // Location events can therefore arrive while map is null, and onLocation checks for that.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restringir_area);
        unomas = (NETWORK) getApplication();
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setFirstName(user.get("first_name"));
        usuario.setLastName(user.get("last_name"));
        usuario.setAuthToken(user.get("auth_token"));
        // The profile style stored here picks the map style URL in onMapReady.
        usuario.getProfile().setStyle(user.get("style"));

        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);

        mSocket = unomas.getSocket();
        // The user ID goes out with the register event; location events go to onLocation until
        // onDestroy removes them.
        mSocket.emit("register", usuario.getId());
        mSocket.on("location", onLocation);

        mapView = findViewById(R.id.mapView);
        // MapView needs the activity lifecycle forwarded, starting with onCreate; the matching
        // calls are in the lifecycle methods further down.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        FloatingActionButton mov2Current = findViewById(R.id.mov2Current);
        mov2Current.setOnClickListener(v -> {
            if (map != null) {
                // Without a fix there is nothing to centre on, so the tap is ignored.
                if (currentLocation != null) {
                    setCameraPosition(currentLocation);
                }
            }
        });

        restringir = findViewById(R.id.restringir);
        // Switches the map into drawing mode; the touch listener then takes every touch until the
        // finger lifts.
        restringir.setOnClickListener(v -> {
            if (map != null) {
                enableMapDrawing();
            }
        });

        delete_area = findViewById(R.id.delete_area);
        delete_area.setOnClickListener(v -> {
            if (map != null) {
                showDeleteConfirmationBox();
            }
        });

        save_area = findViewById(R.id.save_area);
        save_area.setOnClickListener(v -> {
            // Sends the line list, which after a finished drawing ends with a copy of the first
            // point. Latitudes and longitudes travel in two parallel strings, where index i of
            // each forms one point: points (1.5, -78.2) and (1.6, -78.3) give lats 1.5 then 1.6
            // and lngs -78.2 then -78.3, each joined by Utils.join with a comma separator.
            if (map != null) {
                List<String> lats = new ArrayList<>();
                List<String> lngs = new ArrayList<>();
                for (int i = 0; i < freehandTouchPointListForLine.size(); i++) {
                    lats.add(String.valueOf(freehandTouchPointListForLine.get(i).latitude()));
                    lngs.add(String.valueOf(freehandTouchPointListForLine.get(i).longitude()));
                }
                saveArea(Utils.join(",", lats), Utils.join(",", lngs));
            }
        });

        remove_area = findViewById(R.id.remove_area);
        // Drops the unsaved drawing and returns to the state before drawing: the draw button works
        // again and save and remove hide.
        remove_area.setOnClickListener(v -> {
            if (map != null) {
                cleanArea();
                restringir.setEnabled(true);
                save_area.setVisibility(View.GONE);
                remove_area.setVisibility(View.GONE);
            }
        });

        // All four buttons start hidden; loadArea's reply later chooses between restringir and
        // delete_area.
        restringir.setVisibility(View.GONE);
        delete_area.setVisibility(View.GONE);
        save_area.setVisibility(View.GONE);
        remove_area.setVisibility(View.GONE);
    }

    // Replaces the action bar title with a custom view showing the selected tracker's name and
    // picture; tapping the view opens the device list. It ends by calling loadArea, so each call,
    // from onMapReady or from a device pick, also reloads that tracker's stored area.
    public void customToolbar() {
        View v = getLayoutInflater().inflate(R.layout.custom_action_bar_layout, null);
        ((TextView) v.findViewById(R.id.toolbar_title)).setText(unomas.currentTracker.getName());
        ((TextView) v.findViewById(R.id.toolbar_subtitle)).setText(this.getResources().getString(R.string.restringir_area));
        ImageView status = (ImageView) v.findViewById(R.id.status);
        // The status icon is hidden on this screen.
        status.setVisibility(View.GONE);

        ActionBar ab = getSupportActionBar();
        // The built-in title is turned off so only the custom view shows.
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayShowCustomEnabled(true);

        CircularImageView logo = (CircularImageView) v.findViewById(R.id.toolbar_logo);

        int icon;
        if (unomas.currentTracker.getTipo().equals("P")) {
            icon = R.drawable.baseline_watch_white_48;
        } else if (unomas.currentTracker.getTipo().equals("M")) {
            icon = R.drawable.baseline_two_wheeler_white_48;
        } else {
            icon = R.drawable.baseline_directions_car_white_48;
        }

        // An empty photo name uses the type icon directly. Otherwise the photo loads from the s3
        // base with a placeholder while loading and the type icon on error, decoded as RGB_565 at
        // two bytes per pixel.
        if (!unomas.currentTracker.getPhoto().equals("")) {
            Picasso.get()
                    .load(s3 + "/photos/" + unomas.currentTracker.getPhoto())
                    .placeholder(R.drawable.baseline_timelapse_white_48)
                    .error(icon)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(logo);
        } else {
            Picasso.get().load(icon).fit().centerCrop().into(logo);
        }

        v.setOnClickListener(view -> loadTracking());

        ab.setCustomView(v);

        loadArea();
    }

    // Asks the server for the user's devices. The list opens in a dialog where picking a device
    // switches the selected tracker.
    public void loadTracking() {
        // The dialog cannot be cancelled by the user; it stays until the response or error handler
        // dismisses it.
        showProgress(this.getResources().getString(R.string.loading));

        String url = this.host + "tracking";
        Log.e("URL", url);

        RequestQueue requestQueue = NETWORK.requestQueue(this);
        // The reply is flattened into a map of strings. Status "OK" means devices holds a JSON
        // array; any other status shows the server's error text.
        StringRequest myReq = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject obj = new JSONObject(response);

                Iterator<?> keys = obj.keys();
                Map<String, String> map = new HashMap<String, String>();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String value = obj.getString(key);
                    map.put(key, value);
                }

                if (map.get("status").equals("OK")) {
                    ArrayList<Tracker> devices = new ArrayList<>();

                    // Reading the value through getString turned the array into text, so it is
                    // parsed again here.
                    JSONArray data = new JSONArray(map.get("devices"));
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject cur = data.getJSONObject(i);

                        Iterator<?> deviceKeys = cur.keys();
                        Map<String, String> device = new HashMap<String, String>();
                        while (deviceKeys.hasNext()) {
                            String key = (String) deviceKeys.next();
                            String value = cur.getString(key);
                            device.put(key, value);
                        }

                        Tracker tracker = new Tracker();
                        tracker.setId(device.get("id"));
                        tracker.setTipo(device.get("tipo"));
                        tracker.setPhoto(device.get("photo"));
                        tracker.setName(device.get("name"));
                        tracker.setImei(device.get("imei"));
                        tracker.setPhone(device.get("phone"));
                        tracker.setPassword(device.get("password"));

                        // location is a two-element array read with index 1 as latitude and index
                        // 0 as longitude, so [-78.5, -0.2] gives latitude -0.2 and longitude
                        // -78.5.
                        JSONArray location = new JSONArray(device.get("location"));
                        tracker.setLat(Double.parseDouble(location.get(1).toString()));
                        tracker.setLng(Double.parseDouble(location.get(0).toString()));

                        tracker.setSpeed(Double.parseDouble(device.get("speed")));
                        tracker.setEngine(device.get("engine"));
                        tracker.setTrackedAt(device.get("tracked_at"));
                        tracker.setUserId(device.get("user_id"));

                        devices.add(tracker);
                    }

                    showDevicesBox(devices);
                } else {
                    Toast.makeText(this.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }

        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            // Volley sends these as form fields in the POST body; listing devices needs only the
            // session token.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };

        // Zero retries, so a failed request goes straight to the error listener.
        myReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        requestQueue.add(myReq);
    }

    // Builds the dialog first so its custom view exists, then fills the list. The dialog is kept
    // in devices_dialog so a row click can close it.
    private void showDevicesBox(ArrayList<Tracker> devices) {
        devices_dialog = new MaterialDialog.Builder(this)
                .title(this.getResources().getString(R.string.devices))
                .customView(R.layout.content_devices, true)
                .negativeText(R.string.close)
                .build();

        ListView list = (ListView) devices_dialog.findViewById(R.id.list_devices);
        list.setAdapter(new DevicesListAdapter(this, devices));

        devices_dialog.show();
    }

    // The map style follows the user's profile setting, and any other value uses the first URL.
    // Everything that needs the style runs only once location permission is granted. Otherwise
    // permission is requested, and onPermissionResult runs this again once it is granted.
    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        this.map = mapboxMap;
        String styleUrl = "mapbox://styles/example-user/cioqisbd00000bpnk21xbdzuy";
        switch (usuario.getProfile().getStyle()) {
            case "NORMAL":
                styleUrl = "mapbox://styles/example-user/cj0brxz5300322rnovlrgsk52";
                break;
            case "LIGHT":
                styleUrl = "mapbox://styles/mapbox/light-v10";
                break;
            case "SATELLITE":
                styleUrl = "mapbox://styles/example-user/cka4gf5sj03vv1ilyv1mo6lp5";
                break;
        }
        // Everything after this needs the loaded style; the permission check sits inside the
        // callback so a later grant can rerun the whole setup.
        mapboxMap.setStyle(new Style.Builder().fromUrl(styleUrl), style -> {
            if (PermissionsManager.areLocationPermissionsGranted(this)) {
                initializeLocationEngine();
                initializeLocationComponent(style);
                map.setInfoWindowAdapter(new CustomInfoWindow(this.getApplicationContext()));
                // Sources and layers are added before customToolbar starts loadArea, so the reply
                // finds the saved-area source when it draws.
                setUpTouching();
                customToolbar();
                // The marker is placed after a 100 ms delay through the handler instead of
                // directly.
                handler.postDelayed(showMarker, 100);
            } else {
                permissionsManager = new PermissionsManager(this);
                permissionsManager.requestLocationPermissions(this);
            }
        });
    }

    // Picks the best available engine for the device and starts periodic updates. getLastLocation
    // also asks for the last known fix, so currentLocation can be set before the first periodic
    // update; both report to callback.
    @SuppressWarnings({"MissingPermission"})
    private void initializeLocationEngine() {
        locationEngine = LocationEngineProvider.getBestLocationEngine(getApplicationContext());
        LocationEngineRequest request = buildEngineRequest();
        locationEngine.requestLocationUpdates(request, callback, null);
        locationEngine.getLastLocation(callback);
    }

    // High accuracy every 1000 ms, accepting updates as often as every 500 ms.
    private LocationEngineRequest buildEngineRequest() {
        return new LocationEngineRequest.Builder(UPDATE_INTERVAL_IN_MILLISECONDS)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS)
                .build();
    }

    // Shows the device position on the map from the same engine, with a compass-style puck; it
    // needs the loaded style, which it receives from the setStyle callback.
    @SuppressWarnings( {"MissingPermission"})
    private void initializeLocationComponent(Style style) {
        LocationComponent locationComponent = map.getLocationComponent();
        locationComponent.activateLocationComponent(this, style, locationEngine);
        locationComponent.setLocationComponentEnabled(true);
        locationComponent.setRenderMode(RenderMode.COMPASS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button closes the activity; other items go to the default handling.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Asks the server whether the selected tracker has a stored area. With status "OK" its points
    // become a single polygon ring passed to drawPolygon, and delete replaces the draw button. Any
    // other status is taken as no area, so drawing is offered and enabled.
    private void loadArea() {
        showProgress(this.getResources().getString(R.string.loading));

        String url = this.host + "tracking/area";
        Log.e("URL", url);

        RequestQueue requestQueue = NETWORK.requestQueue(this);
        StringRequest myReq = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject obj = new JSONObject(response);

                Iterator<?> keys = obj.keys();
                Map<String, String> map = new HashMap<String, String>();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String value = obj.getString(key);
                    map.put(key, value);
                }

                if (map.get("status").equals("OK")) {
                    restringir.setVisibility(View.GONE);
                    delete_area.setVisibility(View.VISIBLE);

                    List<List<Point>> points = new ArrayList<>();
                    List<Point> ring = new ArrayList<>();

                    // Each item carries lat and lng as strings. Point.fromLngLat takes longitude
                    // first, so {lat: -0.2, lng: -78.5} becomes (-78.5, -0.2); points keep the
                    // server's order.
                    JSONArray data = new JSONArray(map.get("area"));
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject cur = data.getJSONObject(i);
                        Iterator<?> pointKeys = cur.keys();
                        Map<String, String> item = new HashMap<String, String>();
                        while (pointKeys.hasNext()) {
                            String key = (String) pointKeys.next();
                            String value = cur.getString(key);
                            item.put(key, value);
                        }

                        double lat = Double.parseDouble(item.get("lat"));
                        double lng = Double.parseDouble(item.get("lng"));

                        ring.add(Point.fromLngLat(lng, lat));
                    }
                    // The polygon has one outer ring and no holes.
                    points.add(ring);

                    drawPolygon(points);

                } else {
                    restringir.setVisibility(View.VISIBLE);
                    delete_area.setVisibility(View.GONE);
                    restringir.setEnabled(true);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }

        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // tracker_id picks which tracker's area the server returns.
                params.put("tracker_id", unomas.currentTracker.getId());
                return params;
            }
        };

        myReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        requestQueue.add(myReq);
    }

    // Animates to zoom 17 around the point; map must already be set when this is called.
    private void setCameraPosition(Point location) {
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(location.latitude(), location.longitude()), 17));
    }

    // Called from LastLocationCallback with each fix. It only stores the point, and nothing here
    // moves the camera.
    void updateCurrentLocation(Point location) {
        currentLocation = location;
    }

    // Results go to permissionsManager, which exists only after onMapReady found permission
    // missing; it then reports through onPermissionResult.
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // No explanation is shown before the system prompt.
    @Override
    public void onExplanationNeeded(List<String> permissionsToExplain) {
    }

    @Override
    public void onPermissionResult(boolean granted) {
        if (granted) {
            // The map setup runs again, now down the granted path.
            onMapReady(map);
        } else {
            // Permission refused: a message shows and the activity closes.
            Toast.makeText(this, R.string.gps_permissions_required, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    // Restarts the updates that onStop removed. On the first start the engine does not exist yet,
    // because onMapReady creates it.
    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
        if (locationEngine != null) {
            locationEngine.requestLocationUpdates(buildEngineRequest(), callback, null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map view's state is saved along with the activity state.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Low-memory notices are passed on to the map view.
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

    // Location updates stop when the screen is no longer visible, and start again in onStart.
    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // off("location") removes every location listener on the shared socket, not only
        // onLocation.
        mSocket.off("location");
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
    }

    // Makes a new indeterminate dialog on each call, with a transparent window background, that
    // back and outside touches cannot dismiss. The earlier dialog in the field is left as it is,
    // so handlers dismiss before starting another request.
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    // Sends the drawn area for the selected tracker. On status "OK" the local drawing is cleared
    // and loadArea fetches the stored copy and draws it, so what shows after saving is the
    // server's version, with only the delete button. Any other status shows the server's error and
    // keeps the drawing.
    public void saveArea(String lats, String lngs) {
        showProgress(this.getResources().getString(R.string.saving));

        String url = this.host + "tracking/area/restringir";
        Log.e("URL", url);

        RequestQueue requestQueue = NETWORK.requestQueue(this);
        StringRequest myReq = new StringRequest(Request.Method.POST, url, response -> {
            // Dismissed before loadArea below opens its own progress dialog, which replaces the
            // field.
            progressDialog.dismiss();
            try {
                JSONObject obj = new JSONObject(response);

                Iterator<?> keys = obj.keys();
                Map<String, String> map = new HashMap<String, String>();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String value = obj.getString(key);
                    map.put(key, value);
                }

                if (map.get("status").equals("OK")) {
                    cleanArea();
                    loadArea();
                    delete_area.setVisibility(View.VISIBLE);
                    restringir.setVisibility(View.GONE);
                    save_area.setVisibility(View.GONE);
                    remove_area.setVisibility(View.GONE);
                    Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }

        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("tracker_id", unomas.currentTracker.getId());
                params.put("lats", lats);
                params.put("lngs", lngs);
                return params;
            }
        };

        myReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        requestQueue.add(myReq);
    }

    // Only the positive button calls deleteArea; cancel just closes the dialog.
    public void showDeleteConfirmationBox() {
        new MaterialDialog.Builder(this)
                .title(R.string.delete_area)
                .content(R.string.confirm_delete_area)
                .positiveText(R.string.confirm)
                .onPositive((dialog, which) -> deleteArea())
                .negativeText(R.string.cancel)
                .show();
    }

    // Asks the server to remove the selected tracker's area. On status "OK" the map is cleared and
    // the draw button is shown and enabled again.
    private void deleteArea() {
        showProgress(this.getResources().getString(R.string.deleting));

        String url = this.host + "tracking/area/remove";
        Log.e("URL", url);

        RequestQueue requestQueue = NETWORK.requestQueue(this);
        StringRequest myReq = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject obj = new JSONObject(response);

                Iterator<?> keys = obj.keys();
                Map<String, String> map = new HashMap<String, String>();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String value = obj.getString(key);
                    map.put(key, value);
                }

                if (map.get("status").equals("OK")) {
                    cleanArea();
                    delete_area.setVisibility(View.GONE);
                    restringir.setEnabled(true);
                    restringir.setVisibility(View.VISIBLE);
                    Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }

        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("tracker_id", unomas.currentTracker.getId());
                return params;
            }
        };

        myReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        requestQueue.add(myReq);
    }

    private void enableMapMovement() {
        // Removing the touch listener hands touches back to the map, so panning and zooming work
        // again.
        mapView.setOnTouchListener(null);
    }

    private void enableMapDrawing() {
        // The listener returns true for every touch, which keeps the map from panning while the
        // user draws.
        mapView.setOnTouchListener(customOnTouchListener);
        Toast.makeText(this, getString(R.string.draw_instruction), Toast.LENGTH_SHORT).show();
    }

    // Writes the given rings as one polygon into the saved-area source; if that source is absent
    // from the style, nothing is drawn.
    private void drawPolygon(List<List<Point>> polygonCoordinates) {
        map.getStyle(style -> {
            GeoJsonSource polygonFillLayerSource = style.getSourceAs(POLYGON_FILL_LAYER_SOURCE_ID);
            Polygon polygon = Polygon.fromLngLats(polygonCoordinates);
            if (polygonFillLayerSource != null) {
                polygonFillLayerSource.setGeoJson(polygon);
            }
        });
    }

    // Empties the three drawing sources with an empty feature collection, starts both point lists
    // fresh and restores map movement. The lists are replaced with new ones rather than cleared.
    private void cleanArea() {
        map.getStyle(style -> {
            freehandTouchPointListForPolygon = new ArrayList<>();
            freehandTouchPointListForLine = new ArrayList<>();

            GeoJsonSource freehandDrawLineLayerSource = style.getSourceAs(FREEHAND_DRAW_LINE_LAYER_SOURCE_ID);
            if (freehandDrawLineLayerSource != null) {
                freehandDrawLineLayerSource.setGeoJson(FeatureCollection.fromFeatures(
                        new Feature[]{}));
            }

            GeoJsonSource freehandDrawFillLayerSource = style.getSourceAs(FREEHAND_DRAW_FILL_LAYER_SOURCE_ID);
            if (freehandDrawFillLayerSource != null) {
                freehandDrawFillLayerSource.setGeoJson(FeatureCollection.fromFeatures(
                        new Feature[]{}));
            }

            GeoJsonSource polygonFillLayerSource = style.getSourceAs(POLYGON_FILL_LAYER_SOURCE_ID);
            if (polygonFillLayerSource != null) {
                polygonFillLayerSource.setGeoJson(FeatureCollection.fromFeatures(
                        new Feature[]{}));
            }
            enableMapMovement();
        });
    }

    // Adds the GeoJSON sources and the layers that the drawing code writes into. The freehand fill
    // goes below the freehand line so the path draws over its fill, and the saved-area fill goes
    // below POLYGON_LINE_LAYER_ID. Both fills are red at 0.4 opacity; the line is the light
    // primary colour at full opacity with round joins.
    @SuppressWarnings("ClickableViewAccessibility")
    private void setUpTouching() {
        map.getStyle(style -> {
            GeoJsonSource freehandDrawLineLayerSource = new GeoJsonSource(FREEHAND_DRAW_LINE_LAYER_SOURCE_ID);
            style.addSource(freehandDrawLineLayerSource);
            GeoJsonSource markerSymbolLayerSource = new GeoJsonSource(MARKER_SYMBOL_LAYER_SOURCE_ID);
            style.addSource(markerSymbolLayerSource);
            GeoJsonSource freehandDrawFillLayerSource = new GeoJsonSource(FREEHAND_DRAW_FILL_LAYER_SOURCE_ID);
            style.addSource(freehandDrawFillLayerSource);
            GeoJsonSource polygonFillLayerSource = new GeoJsonSource(POLYGON_FILL_LAYER_SOURCE_ID);
            style.addSource(polygonFillLayerSource);
            LineLayer freehandDrawLineLayer = new LineLayer(FREEHAND_DRAW_LINE_LAYER_ID, FREEHAND_DRAW_LINE_LAYER_SOURCE_ID);
            freehandDrawLineLayer.withProperties(PropertyFactory.lineWidth(LINE_WIDTH),
                    PropertyFactory.lineJoin("round"),
                    PropertyFactory.lineOpacity(LINE_OPACITY),
                    PropertyFactory.lineColor(getResources().getColor(R.color.colorPrimaryLight)));
            style.addLayerBelow(freehandDrawLineLayer, SEARCH_DATA_SYMBOL_LAYER_ID);
            FillLayer freehandDrawFillLayer = new FillLayer(FREEHAND_DRAW_FILL_LAYER_ID, FREEHAND_DRAW_FILL_LAYER_SOURCE_ID);
            freehandDrawFillLayer.withProperties(PropertyFactory.fillColor(Color.RED),
                    PropertyFactory.fillOpacity(FILL_OPACITY));
            style.addLayerBelow(freehandDrawFillLayer, FREEHAND_DRAW_LINE_LAYER_ID);
            FillLayer polygonFillLayer = new FillLayer(POLYGON_FILL_LAYER_ID, POLYGON_FILL_LAYER_SOURCE_ID);
            polygonFillLayer.withProperties(PropertyFactory.fillColor(Color.RED),
                    PropertyFactory.fillOpacity(FILL_OPACITY));
            style.addLayerBelow(polygonFillLayer, POLYGON_LINE_LAYER_ID);
        });
    }


    // Every touch event, down, each move and up, is turned from screen position into map
    // coordinates through the map projection and appended to the line list. The polygon list keeps
    // a closed ring instead, updated by the branches below.
    private View.OnTouchListener customOnTouchListener = new View.OnTouchListener() {
        @SuppressWarnings("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            LatLng touchLocation = map.getProjection().fromScreenLocation(new PointF(event.getX(), event.getY()));
            Point touchPoint = Point.fromLngLat(touchLocation.getLongitude(), touchLocation.getLatitude());
            freehandTouchPointListForLine.add(touchPoint);

            map.getStyle(style -> {

// Display the touch paths on a line between each point for the user on the map
                GeoJsonSource freehandDrawLineLayerSource = style.getSourceAs(FREEHAND_DRAW_LINE_LAYER_SOURCE_ID);
                if (freehandDrawLineLayerSource != null) {
                    freehandDrawLineLayerSource.setGeoJson(LineString.fromLngLats(freehandTouchPointListForLine));
                }

// Using the list of touch points generate a polygon to fill the drawn area
                if (freehandTouchPointListForPolygon.size() < 2) {
                    // The first two points are only collected; a ring needs a third before it can
                    // close.
                    freehandTouchPointListForPolygon.add(touchPoint);
                } else if (freehandTouchPointListForPolygon.size() == 2) {
                    // The third point closes the ring for the first time: [p0, p1, p2] becomes
                    // [p0, p1, p2, p0].
                    freehandTouchPointListForPolygon.add(touchPoint);
                    freehandTouchPointListForPolygon.add(freehandTouchPointListForPolygon.get(0));
                } else if (freehandTouchPointListForPolygon.size() > 2) {
                    // From then on the trailing copy is removed, the new point added and the first
                    // point appended again: [p0, p1, p2, p0] with p3 gives [p0, p1, p2, p3, p0].
                    freehandTouchPointListForPolygon.remove(freehandTouchPointListForPolygon.size() - 1);
                    freehandTouchPointListForPolygon.add(touchPoint);
                    freehandTouchPointListForPolygon.add(freehandTouchPointListForPolygon.get(0));
                }

                GeoJsonSource freehandDrawFillLayerSource = style.getSourceAs(FREEHAND_DRAW_FILL_LAYER_SOURCE_ID);
                List<List<Point>> polygonList = new ArrayList<>();
                polygonList.add(freehandTouchPointListForPolygon);
                // The ring is wrapped as the only ring of a polygon and shown in the freehand fill
                // source.
                Polygon polygon = Polygon.fromLngLats(polygonList);
                if (freehandDrawFillLayerSource != null) {
                    freehandDrawFillLayerSource.setGeoJson(polygon);
                }

                // Lifting the finger ends the drawing: the path is closed with the polygon's first
                // point, the map pans again, drawing is disabled and save and remove appear. The
                // polygon list has a first point here, because this touch was added to it above.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    freehandTouchPointListForLine.add(freehandTouchPointListForPolygon.get(0));
                    enableMapMovement();
                    restringir.setEnabled(false);
                    save_area.setVisibility(View.VISIBLE);
                    remove_area.setVisibility(View.VISIBLE);
                }
            });

            // Returning true consumes the event so the map does not handle it as well.
            return true;
        }
    };


    // Builds the info window for a selected marker, inflating a new view on each call with the
    // follow, share, directions and launch icons hidden. Content is filled only for markers with
    // snippet "car", and it comes from the selected tracker, not from the marker itself.
    private class CustomInfoWindow implements MapboxMap.InfoWindowAdapter {
        private LayoutInflater layoutInflater;

        private CustomInfoWindow(Context context) {
            layoutInflater = LayoutInflater.from(context);
        }


        @Override
        public View getInfoWindow(@NonNull Marker marker) {
            final CustomInfoWindow.ViewHolder holder = new CustomInfoWindow.ViewHolder();

            View view;
            view = layoutInflater.inflate(R.layout.infowindow_tracking, null);
            holder.image = (RoundedImageView) view.findViewById(R.id.image);
            holder.status = (ImageView) view.findViewById(R.id.status);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.description = (TextView) view.findViewById(R.id.description);
            holder.follow = (ImageView) view.findViewById(R.id.follow);
            holder.share = (ImageView) view.findViewById(R.id.share);
            holder.directions = (ImageView) view.findViewById(R.id.directions);
            holder.launch = (ImageView) view.findViewById(R.id.launch);

            holder.follow.setVisibility(View.GONE);
            holder.share.setVisibility(View.GONE);
            holder.directions.setVisibility(View.GONE);
            holder.launch.setVisibility(View.GONE);

            if (marker.getSnippet().equals("car")) {

                // The icon starts as offline and switches only if the socket answers.
                holder.status.setImageDrawable(getResources().getDrawable(R.drawable.status_offline));

                // Emits tracker_online with the IMEI and listens once for the reply. A reply
                // naming the same IMEI marks the tracker online and swaps the icon, posted to the
                // UI thread.
                mSocket.emit("tracker_online", unomas.currentTracker.getImei());
                mSocket.once("tracker_online", args -> {
                    try {
                        String imei = String.valueOf(args[0]);
                        if (unomas.currentTracker.getImei().equals(imei)) {
                            handler.post(() -> {
                                if (unomas.currentTracker != null) {
                                    unomas.currentTracker.setIsOnline(true);
                                }
                                holder.status.setImageDrawable(getResources().getDrawable(R.drawable.status_online));
                            });
                        }
                    } catch (Exception e) {
                    }
                });

                holder.title.setText(unomas.currentTracker.getName());
                // With a speed of 42.0 the line reads the timeAgo text followed by " a 42.0 km/h".
                holder.description.setText(Utils.timeAgo(unomas.currentTracker.getTrackedAt()) + " a " + unomas.currentTracker.getSpeed() + " km/h");

                int icon;
                if (unomas.currentTracker.getTipo().equals("P")) {
                    icon = R.drawable.baseline_watch_black_48;
                } else if (unomas.currentTracker.getTipo().equals("M")) {
                    icon = R.drawable.baseline_two_wheeler_black_48;
                } else {
                    icon = R.drawable.baseline_directions_car_black_48;
                }

                if (!unomas.currentTracker.getPhoto().equals("")) {
                    Picasso.get()
                            .load(s3 + "/photos/" + unomas.currentTracker.getPhoto())
                            .placeholder(R.drawable.baseline_timelapse_black_48)
                            .error(icon)
                            .config(Bitmap.Config.RGB_565)
                            .fit()
                            .centerCrop()
                            .into(holder.image);
                } else {
                    Picasso.get().load(icon).into(holder.image);
                }
            }

            return view;
        }


        /**
         * Made fresh for each window to keep the looked-up views together; the socket reply later
         * uses its status view.
         */
        class ViewHolder {
            RoundedImageView image;
            ImageView follow;
            ImageView share;
            ImageView directions;
            ImageView launch;
            ImageView status;
            TextView title;
            TextView description;
        }

    }

    // Lists the devices from loadTracking; each item's ID is its position.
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
            DevicesListAdapter.ViewHolder holder;
            // Rows are reused: a new row inflates its layout and stores the holder as the view
            // tag, while a recycled row takes the holder back from its tag.
            if (convertView == null) {

                convertView = layoutInflater.inflate(R.layout.list_friends_white, null);

                holder = new DevicesListAdapter.ViewHolder();

                holder.avatar = (CircularImageView) convertView.findViewById(R.id.avatar);
                holder.name = (TextView) convertView.findViewById(R.id.name);

                convertView.setTag(holder);
            } else {
                holder = (DevicesListAdapter.ViewHolder) convertView.getTag();
            }

            // The tracker is rebound on each call, so a recycled row's click reads the device it
            // now shows, not the one it held before.
            holder.tracker = listData.get(position);
            holder.name.setText(listData.get(position).getName());
            int icon;
            if (listData.get(position).getTipo().equals("P")) {
                icon = R.drawable.baseline_watch_white_48;
            } else if (listData.get(position).getTipo().equals("M")) {
                icon = R.drawable.baseline_two_wheeler_white_48;
            } else {
                icon = R.drawable.baseline_directions_car_white_48;
            }

            if (!listData.get(position).getPhoto().equals("")) {
                Picasso.get()
                        .load(s3 + "/photos/" + listData.get(position).getPhoto())
                        .placeholder(R.drawable.baseline_timelapse_white_48)
                        .error(icon)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.avatar);
            } else {
                Picasso.get().load(icon).into(holder.avatar);
            }

            // Picking a device makes it the selected tracker, replaces the markers with its own,
            // clears any drawing and rebuilds the toolbar, which reloads that tracker's area.
            convertView.setOnClickListener(v -> {
                // The tracker comes from the clicked view's tag, which the binding step above
                // keeps current.
                DevicesListAdapter.ViewHolder vHolder = (DevicesListAdapter.ViewHolder) v.getTag();
                unomas.currentTracker = vHolder.tracker;
                map.removeAnnotations();
                handler.postDelayed(showMarker, 100);
                cleanArea();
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

    // Static with a weak reference, so the engine's hold on the callback does not keep a finished
    // activity alive. Results that arrive after the activity is gone are dropped, and so are
    // results with no location.
    private static class LastLocationCallback implements LocationEngineCallback<LocationEngineResult> {

        private final WeakReference<RestringirAreaActivity> activityWeakReference;

        LastLocationCallback(RestringirAreaActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(LocationEngineResult result) {

            RestringirAreaActivity activity = activityWeakReference.get();

            if (activity != null) {
                Location location = result.getLastLocation();

                if (location == null) {
                    return;
                }
                activity.updateCurrentLocation(Point.fromLngLat(location.getLongitude(), location.getLatitude()));
            }
        }

        @Override
        public void onFailure(@NonNull Exception exception) {
            // Failures are only logged; currentLocation keeps its previous value.
            Timber.e(exception);
        }
    }
}
