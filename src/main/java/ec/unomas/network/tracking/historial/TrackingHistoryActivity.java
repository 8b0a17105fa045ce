/*
 * Shows the route one tracker recorded on a chosen day on a Mapbox map, with a two-thumb slider
 * that narrows the drawn route to a range of points and reports its distance, duration and top
 * speed. Setup runs in order: onCreate wires the map, date button and slider; once the map style
 * loads and location permission is held, onMapReady starts the device location engine and calls
 * customToolbar, which calls loadHistory. loadHistory fills the shared rastreo list from the
 * server, and fillMap draws it. The slider then moves the start and end markers and redraws the
 * line through showPoliline, all indexing into rastreo. Tapping the toolbar fetches the user's
 * devices; picking one changes the application's current tracker and runs the toolbar and history
 * load again.
 */
package ec.unomas.network.tracking.historial;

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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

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
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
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
import ec.unomas.network.dialogs.DatePickerFragment;
import ec.unomas.network.models.Loc;
import ec.unomas.network.models.Tracker;
import ec.unomas.network.models.User;
import ec.unomas.network.utils.SessionManager;
import ec.unomas.network.utils.Utils;

import io.apptik.widget.MultiSlider;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class TrackingHistoryActivity extends AppCompatActivity implements OnMapReadyCallback, PermissionsListener {
    /**
     * Location updates are requested about once a second, but may arrive as often as every 500 ms.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 500;
    SessionManager session;
    private NETWORK unomas;
    private MapView mapView;
    private MapboxMap mapboxMap;
    private LocationEngine locationEngine;
    /**
     * One callback instance is both registered and removed, so the engine can match it on removal
     * in onStop and onDestroy.
     */
    private final LastLocationCallback callback = new LastLocationCallback(this);
    /**
     * Last device fix as a GeoJSON point; it stays null until the location callback delivers one.
     */
    private Point currentLocation = null;
    private PermissionsManager permissionsManager;
    private Button fechaBtn;
    private String fecha;
    private ProgressDialog progressDialog;
    /**
     * Base API URL; request paths such as "tracking" and "tracking/history" are appended with no
     * separator, so the resource string must end with one.
     */
    private String host;
    private String s3;
    /**
     * Line currently drawn on the map, kept so showPoliline can remove it before drawing the next
     * range.
     */
    private Polyline poliline = null;
    /**
     * Start and end markers created by fillMap and later moved by the slider instead of being
     * recreated.
     */
    private Marker ini_marker = null;
    private Marker end_marker = null;
    /**
     * The day's location entries in server order; slider values are indexes into this list.
     */
    private ArrayList<Loc> rastreo;
    private MultiSlider seekBar;
    private TextView distance_txt;
    private Handler handler = new Handler();
    private User usuario = new User();
    /**
     * Kept in a field so a row click in the adapter can close the dialog it belongs to.
     */
    private MaterialDialog devices_dialog;
    // Retries every 500 ms until a location is known, then centers the camera on it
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tracking_history);

        // The application object holds the current tracker shared with other screens.
        unomas = (NETWORK) getApplication();
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        // The map style saved in the session picks the style URL in onMapReady.
        usuario.getProfile().setStyle(user.get("style"));

        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);

        setTitle(getResources().getString(R.string.loading));

        mapView = (MapView) findViewById(R.id.mapView);
        // MapView must receive the activity's lifecycle calls, starting with this onCreate, before
        // the map is requested; the overrides below forward the rest.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        FloatingActionButton current = (FloatingActionButton) findViewById(R.id.mov2Current);
        // Does nothing until both the map is ready and a first fix has arrived, so an early tap is
        // ignored.
        current.setOnClickListener(view -> {
            if (mapboxMap != null && currentLocation != null) {
                setCameraPosition(currentLocation);
            }
        });

        distance_txt = (TextView) findViewById(R.id.distance);
        fechaBtn = (Button) findViewById(R.id.fecha);
        Date date = new Date();
        // US locale keeps the digits ASCII in the yyyy-MM-dd text the server receives as "fecha",
        // e.g. "2024-03-05" style output regardless of device language.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        fecha = dateFormat.format(date);
        fechaBtn.setText(fecha);
        fechaBtn.setOnClickListener(view -> {
            // The picker gets the current date to start from and the name of the calling screen.
            DialogFragment newFragment = new DatePickerFragment();
            Bundle args = new Bundle();
            args.putString("fecha", fecha);
            args.putString("activity", "TrackingHistoryActivity");
            newFragment.setArguments(args);
            newFragment.show(getSupportFragmentManager(), "datePicker");
        });

        seekBar = (MultiSlider) findViewById(R.id.seekBar);
        // The callback reports only the thumb that moved, so the listener keeps the last value of
        // each thumb in its own fields and redraws with both. For example, moving thumb 1 to 5
        // while thumb 0 sits at 0 calls showPoliline(0, 5), which covers entries 0 to 4.
        seekBar.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
            private int start = 0;
            private int end = 1;

            @Override
            public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                if (thumbIndex == 0) {
                    start = value;
                    showIniMarker(value);
                } else {
                    end = value;
                    showEndMarker(value);
                }
                showPoliline(start, end);
            }
        });
    }

    /**
     * Builds the toolbar for the application's current tracker and then reloads its history, so it
     * serves both first setup and a tracker switch.
     */
    public void customToolbar() {
        View customNav = getLayoutInflater().inflate(R.layout.custom_action_bar_layout, null);
        TextView main_txt = (TextView) customNav.findViewById(R.id.toolbar_title);
        main_txt.setText(unomas.currentTracker.getName());
        TextView sub_txt = (TextView) customNav.findViewById(R.id.toolbar_subtitle);
        sub_txt.setText(getResources().getString(R.string.historial));
        ImageView status = (ImageView) customNav.findViewById(R.id.status);
        status.setVisibility(View.GONE);
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        CircularImageView logo = (CircularImageView) customNav.findViewById(R.id.toolbar_logo);
        int default_img = R.drawable.baseline_directions_car_white_48;
        // Type "P" uses a watch icon, "M" a two-wheeler, and any other type a car; the same rule
        // is used in the device list and for the map markers.
        if (unomas.currentTracker.getTipo().equals("P")) {
            default_img = R.drawable.baseline_watch_white_48;
        } else if (unomas.currentTracker.getTipo().equals("M")) {
            default_img = R.drawable.baseline_two_wheeler_white_48;
        }
        // An empty photo name skips the network load and shows the type icon directly; with a
        // photo, the type icon is the fallback if loading fails.
        if (!unomas.currentTracker.getPhoto().equals("")) {
            Picasso.get()
                    .load(s3 + "/photos/" + unomas.currentTracker.getPhoto())
                    .placeholder(R.drawable.baseline_timelapse_white_48)
                    .error(default_img)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(logo);
        } else {
            Picasso.get()
                    .load(default_img)
                    .fit()
                    .centerCrop()
                    .into(logo);
        }

        // Tapping anywhere on the toolbar view opens the device picker.
        customNav.setOnClickListener(v -> loadTracking());

        mActionBar.setCustomView(customNav);

        // Runs last so the history request reads the tracker shown in the toolbar.
        loadHistory();
    }

    /**
     * Posts the auth token and shows the returned devices in a picker dialog.
     */
    public void loadTracking() {
        // The progress dialog is not cancelable, so the screen stays blocked until one of the two
        // response handlers dismisses it.
        showProgress(getResources().getString(R.string.loading));
        String url = host + "tracking";
        Log.e("URL", url);
        RequestQueue requestQueue = NETWORK.requestQueue(this);
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                url,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject obj = new JSONObject(response);
                        // Every top-level value is read with getString, so nested arrays such as
                        // "devices" come back as JSON text and are parsed again below.
                        Iterator<String> is = obj.keys();
                        Map<String, String> dat = new HashMap<String, String>();
                        while (is.hasNext()) {
                            String key = is.next();
                            dat.put(key, obj.getString(key));
                        }
                        // A "status" other than "OK" shows the server's "error" text as a toast.
                        if (dat.get("status").equals("OK")) {
                            ArrayList<Tracker> trackers = new ArrayList<>();
                            JSONArray devices = new JSONArray(dat.get("devices"));

                            for (int i = 0; i < devices.length(); i++) {

                                JSONObject post = devices.getJSONObject(i);
                                Iterator<String> at = post.keys();
                                Map<String, String> temp_array = new HashMap<String, String>();
                                while (at.hasNext()) {
                                    String key = at.next();
                                    temp_array.put(key, post.getString(key));
                                }

                                Tracker trk = new Tracker();
                                trk.setId(temp_array.get("id"));
                                trk.setTipo(temp_array.get("tipo"));
                                trk.setPhoto(temp_array.get("photo"));
                                trk.setName(temp_array.get("name"));
                                trk.setImei(temp_array.get("imei"));
                                trk.setPhone(temp_array.get("phone"));
                                trk.setPassword(temp_array.get("password"));
                                // location comes as [lng, lat]
                                JSONArray loc = new JSONArray(temp_array.get("location"));
                                trk.setLat(Double.parseDouble(loc.get(1).toString()));
                                trk.setLng(Double.parseDouble(loc.get(0).toString()));
                                // Speed is parsed to a double here, while history entries keep
                                // speed as a string.
                                trk.setSpeed(Double.parseDouble(temp_array.get("speed")));
                                trk.setEngine(temp_array.get("engine"));
                                trk.setTrackedAt(temp_array.get("tracked_at"));
                                trk.setUserId(temp_array.get("user_id"));

                                trackers.add(trk);
                            }
                            showDevicesBox(trackers);
                        } else {
                            Toast.makeText(getApplicationContext(), dat.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        // Zero retries mean a failed request reaches the error handler once instead of being
        // resent.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        requestQueue.add(stringRequest);
    }

    /**
     * Builds a new dialog on each call and adapts the given trackers into its list.
     */
    private void showDevicesBox(ArrayList<Tracker> data) {
        devices_dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.devices))
                .customView(R.layout.content_devices, true)
                .negativeText(R.string.close)
                .build();

        ListView devicesListView = (ListView) devices_dialog.findViewById(R.id.list_devices);
        // The adapter takes the list as given; rows read from it on each bind.
        devicesListView.setAdapter(new DevicesListAdapter(this, data));
        devices_dialog.show();
    }

    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;

        // Unknown or missing style names fall through to the default style.
        String styleURL;
        switch (usuario.getProfile().getStyle()) {
            case "NORMAL":
                styleURL = "mapbox://styles/styleowner/cj0brxz5300322rnovlrgsk52";
                break;
            case "SATELLITE":
                styleURL = "mapbox://styles/styleowner/cka4gf5sj03vv1ilyv1mo6lp5";
                break;
            case "LIGHT":
                styleURL = "mapbox://styles/mapbox/light-v10";
                break;
            default:
                styleURL = "mapbox://styles/styleowner/cioqisbd00000bpnk21xbdzuy";
                break;
        }
        mapboxMap.setStyle(new Style.Builder().fromUrl(styleURL),
                style -> {
                    // Runs only after the style has loaded. The engine is created before the
                    // component because the component is activated with it, and the toolbar (and
                    // so the history load) comes last, when mapboxMap is already set for fillMap.
                    if (PermissionsManager.areLocationPermissionsGranted(TrackingHistoryActivity.this)) {
                        initializeLocationEngine();
                        initializeLocationComponent(style);
                        customToolbar();
                    } else {
                        // Without permission nothing else is set up here; the result comes back
                        // through onPermissionResult.
                        permissionsManager = new PermissionsManager(this);
                        permissionsManager.requestLocationPermissions(this);
                    }
                });
    }

    /**
     * Lists the trackers returned by loadTracking. Tapping a row makes that tracker current, clears
     * every marker and line from the map, rebuilds the toolbar (which reloads history) and closes
     * the dialog.
     */
    private class DevicesListAdapter extends BaseAdapter {

        private List<Tracker> data;
        private LayoutInflater layoutInflater;

        private DevicesListAdapter(Context context, List<Tracker> data) {
            this.data = data;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_friends_white, null);
                holder = new ViewHolder();
                holder.avatar = (CircularImageView) convertView.findViewById(R.id.avatar);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Rows are recycled, so the tracker is stored on the holder at every bind; the click
            // handler reads the holder from the clicked view's tag and so gets the tracker shown
            // in that row now, not the one it was first built for.
            holder.tracker = data.get(position);
            holder.name.setText(data.get(position).getName());
            int default_img = R.drawable.baseline_directions_car_white_48;
            if (data.get(position).getTipo().equals("P")) {
                default_img = R.drawable.baseline_watch_white_48;
            } else if (data.get(position).getTipo().equals("M")) {
                default_img = R.drawable.baseline_two_wheeler_white_48;
            }
            if (!data.get(position).getPhoto().equals("")) {
                Picasso.get()
                        .load(s3 + "/photos/" + data.get(position).getPhoto())
                        .placeholder(R.drawable.baseline_timelapse_white_48)
                        .error(default_img)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.avatar);
            } else {
                // Unlike the photo path, the default icon is loaded without fit and crop.
                Picasso.get()
                        .load(default_img)
                        .into(holder.avatar);
            }

            convertView.setOnClickListener(v -> {

                ViewHolder clicked = (ViewHolder) v.getTag();
                unomas.currentTracker = clicked.tracker;
                // Removes every annotation before the new tracker's history draws; the markers and
                // line fields still point to the removed objects until fillMap replaces them.
                mapboxMap.removeAnnotations();
                customToolbar();
                devices_dialog.dismiss();
            });

            return convertView;
        }

        class ViewHolder {
            CircularImageView avatar;
            TextView name;
            Tracker tracker;
        }
    }

    @SuppressWarnings({"MissingPermission"})
    private void initializeLocationEngine() {
        // Only called once permission is granted, which is why the lint check is suppressed for
        // this method.
        locationEngine = LocationEngineProvider.getBestLocationEngine(getApplicationContext());

        LocationEngineRequest request = buildEngineRequest();
        // Continuous updates keep currentLocation fresh, and the last-known request can supply a
        // fix before the first update arrives.
        locationEngine.requestLocationUpdates(request, callback, null);
        locationEngine.getLastLocation(callback);
    }

    private LocationEngineRequest buildEngineRequest() {
        return new LocationEngineRequest.Builder(UPDATE_INTERVAL_IN_MILLISECONDS)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS)
                .build();
    }

    private void initializeLocationComponent(Style customStyle) {
        LocationComponent locationComponent = mapboxMap.getLocationComponent();
        locationComponent.activateLocationComponent(this, customStyle, locationEngine);
        locationComponent.setLocationComponentEnabled(true);
        // Compass mode draws the user's position with a heading indicator.
        locationComponent.setRenderMode(RenderMode.COMPASS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up button closes the screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setCameraPosition(Point currentLocation) {
        // Zoom 17 is closer than the zoom 15 fillMap uses for the route start.
        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(currentLocation.latitude(), currentLocation.longitude()), 17));
    }

    /**
     * Called from the location callback; only stores the fix, the camera moves when the user taps
     * the button.
     */
    void updateCurrentLocation(Point currentLocation) {
        this.currentLocation = currentLocation;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The manager turns the system result into an onPermissionResult call.
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onExplanationNeeded(List<String> permissionsToExplain) {
    }

    @Override
    public void onPermissionResult(boolean granted) {
        if (granted) {
            // The map setup runs again, now down the granted path, which builds the toolbar and
            // loads the history.
            onMapReady(mapboxMap);
        } else {
            Toast.makeText(this, R.string.gps_permissions_required, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
        // The engine exists only after permission was granted, so on the first start it is still
        // null and nothing is re-registered here.
        if (locationEngine != null) {
            locationEngine.requestLocationUpdates(buildEngineRequest(), callback, null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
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
        // Updates stop in onStop, using the same callback instance they were registered with, and
        // start again in onStart.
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
     * Public entry for a newly picked date: shows it on the button, stores it for the next request
     * and reloads history for that day.
     */
    public void setDate(String fecha) {
        fechaBtn.setText(fecha);
        this.fecha = fecha;
        loadHistory();
    }

    /**
     * Creates a new dialog on each call and replaces the field, so the response handlers dismiss
     * the most recent one.
     */
    public void showProgress(String msg) {
        progressDialog = new ProgressDialog(TrackingHistoryActivity.this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Redraws the whole day: clears the map, then walks rastreo once, keeping only entries whose
     * latitude and longitude are both nonzero. k counts kept points, so the first kept point gets
     * the red start marker and the camera, distance is added between each kept point and the one
     * kept before it, and the highest speed among kept points is tracked.
     */
    public void fillMap() {
        if (mapboxMap != null) {
            mapboxMap.clear();
            // The slider's top value equals the entry count, one past the last index, which is why
            // the marker methods check pos against size.
            seekBar.setMax(rastreo.size());
            List<LatLng> points = new ArrayList<LatLng>();
            int k = 0;
            double total_distance = 0;
            double max_speed = 0;
            // The end marker goes on the last point with a fix, which may also be the first one.
            Loc last_fix = null;
            // Entries with a zero coordinate count as having no fix and are skipped here and in
            // both drawing loops.
            for (Loc loc : rastreo) if (loc.getLat() != 0 && loc.getLng() != 0) last_fix = loc;

            for (Loc loc : rastreo) {
                if (loc.getLat() != 0 && loc.getLng() != 0) {
                    LatLng pt = new LatLng(loc.getLat(), loc.getLng());
                    if (k == 0) {
                        IconFactory iconFactory = IconFactory.getInstance(TrackingHistoryActivity.this);
                        Icon icon = iconFactory.fromResource(R.drawable.marker_car_red);
                        if (unomas.currentTracker.getTipo().equals("P")) {
                            icon = iconFactory.fromResource(R.drawable.marker_watch_red);
                        } else if (unomas.currentTracker.getTipo().equals("M")) {
                            icon = iconFactory.fromResource(R.drawable.marker_bike_red);
                        }
                        MarkerOptions options = new MarkerOptions();
                        options.position(pt);
                        options.title(Utils.timeAgo(loc.getCreated()));
                        options.snippet(loc.getSpeed() + " km/h");
                        options.icon(icon);
                        ini_marker = mapboxMap.addMarker(options);
                        mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLat(), loc.getLng()), 15));
                    }
                    if (loc == last_fix) {
                        IconFactory iconFactory = IconFactory.getInstance(TrackingHistoryActivity.this);
                        Icon icon = iconFactory.fromResource(R.drawable.marker_car);
                        if (unomas.currentTracker.getTipo().equals("P")) {
                            icon = iconFactory.fromResource(R.drawable.marker_watch);
                        } else if (unomas.currentTracker.getTipo().equals("M")) {
                            icon = iconFactory.fromResource(R.drawable.marker_bike);
                        }
                        MarkerOptions options = new MarkerOptions();
                        options.title(Utils.timeAgo(loc.getCreated()));
                        options.snippet(loc.getSpeed() + " km/h");
                        options.icon(icon);
                        options.position(pt);
                        end_marker = mapboxMap.addMarker(options);
                    }
                    points.add(pt);
                    if (k > 0) {
                        // Unit "K" asks Utils.distance for kilometers; the sum covers only
                        // consecutive kept points, so a skipped entry adds no segment of its own.
                        total_distance += Utils.distance(points.get(k - 1).getLatitude(), points.get(k - 1).getLongitude(), loc.getLat(), loc.getLng(), "K");
                    }
                    double speed = Double.parseDouble(loc.getSpeed());
                    if (speed > max_speed) {
                        max_speed = speed;
                    }
                    k++;
                }

            }
            // The full route is drawn as a thin red line through every kept point in order.
            poliline = mapboxMap.addPolyline(new PolylineOptions()
                    .addAll(points)
                    .color(Color.RED)
                    .width(1f));
            try {
                // The duration uses the first and last entries of the list, including entries
                // without a fix.
                Date fecha_inicial = Utils.getDateObj(rastreo.get(0).getCreated());
                Date fecha_final = Utils.getDateObj(rastreo.get(rastreo.size() - 1).getCreated());
                // Distance is shown with two decimals and grouping, e.g. 1234.567 km becomes
                // "1,234.57"; the hours and minutes parts both come from Utils.getDiff on the same
                // two dates.
                String result = String.format("%,.2f", total_distance) + " km " + getResources().getString(R.string.at) + " " + Utils.getDiff(fecha_inicial, fecha_final, "hours") + "H " + Utils.getDiff(fecha_inicial, fecha_final, "minutes") + " min | Max Speed: " + String.valueOf(max_speed) + " km/h";
                distance_txt.setText(result);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the line and summary for entries from ini up to but not including end; for example
     * ini 2 and end 5 covers entries 2, 3 and 4, skipping any without a fix.
     */
    private void showPoliline(int ini, int end) {
        if (poliline != null) {
            mapboxMap.removePolyline(poliline);
        }
        List<LatLng> points = new ArrayList<LatLng>();
        double total_distance = 0;
        double max_speed = 0;
        // An empty range, where end is not above ini, draws an empty line and a 0.00 km distance.
        for (int k = ini; k < end; k++) {
            double lat = rastreo.get(k).getLat();
            double lng = rastreo.get(k).getLng();
            if (lat != 0 && lng != 0) {
                LatLng pt = new LatLng(lat, lng);
                points.add(pt);
                // Distance starts at the second kept point of the range, measured from the kept
                // point before it, so a range holding one entry reports 0.00 km.
                if (points.size() > 1) {
                    total_distance += Utils.distance(points.get(points.size() - 2).getLatitude(), points.get(points.size() - 2).getLongitude(), lat, lng, "K");
                }
                double speed = Double.parseDouble(rastreo.get(k).getSpeed());
                if (speed > max_speed) {
                    max_speed = speed;
                }
            }
        }
        try {
            int _end = end;
            // An end value of 0 is treated as the whole list for the dates, though the loop above
            // used the range as given.
            if (end == 0) {
                _end = rastreo.size();
            }
            // A start thumb at the top value (ini == size) has no entry, so the range starts no
            // later than its last entry.
            Date fecha_inicial = Utils.getDateObj(rastreo.get(Math.min(ini, _end - 1)).getCreated());
            Date fecha_final = Utils.getDateObj(rastreo.get(_end - 1).getCreated());
            String result = String.format("%,.2f", total_distance) + " km " + getResources().getString(R.string.at) + " " + Utils.getDiff(fecha_inicial, fecha_final, "hours") + "H " + Utils.getDiff(fecha_inicial, fecha_final, "minutes") + " min | Max Speed: " + String.valueOf(max_speed) + " km/h";
            distance_txt.setText(result);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The new line is added after the summary is set, so the removed line is replaced even if
        // date parsing failed.
        poliline = mapboxMap.addPolyline(new PolylineOptions()
                .addAll(points)
                .color(Color.RED)
                .width(1f));
    }

    /**
     * Moves the existing start marker to entry pos without checking for a fix, so an entry with
     * zero coordinates places it at those coordinates. The top slider value equals the list size
     * and has no entry, so it leaves the marker where it was.
     */
    public void showIniMarker(int pos) {
        if (pos < rastreo.size()) {
            Loc loc = rastreo.get(pos);
            LatLng pt = new LatLng(loc.getLat(), loc.getLng());
            ini_marker.setPosition(pt);
            ini_marker.setTitle(Utils.timeAgo(loc.getCreated()));
            ini_marker.setSnippet(Utils.getTime(loc.getCreated()) + " " + getResources().getString(R.string.to) + " " + loc.getSpeed() + " km/h");
            // Selecting the marker opens its info window with the updated title and snippet.
            mapboxMap.selectMarker(ini_marker);
        }
    }

    /**
     * Same rules as showIniMarker, applied to the end marker.
     */
    public void showEndMarker(int pos) {
        if (pos < rastreo.size()) {
            Loc loc = rastreo.get(pos);
            LatLng pt = new LatLng(loc.getLat(), loc.getLng());
            end_marker.setPosition(pt);
            end_marker.setTitle(Utils.timeAgo(loc.getCreated()));
            end_marker.setSnippet(Utils.getTime(loc.getCreated()) + " " + getResources().getString(R.string.to) + " " + loc.getSpeed() + " km/h");
            mapboxMap.selectMarker(end_marker);
        }
    }

    /**
     * Requests the current tracker's locations for the stored date; each call replaces rastreo
     * with a new list, so slider indexes refer to the latest load.
     */
    public void loadHistory() {
        showProgress(getResources().getString(R.string.wait));
        String url = host + "tracking/history";
        Log.e("URL", url);
        RequestQueue requestQueue = NETWORK.requestQueue(this);
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                url,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject obj = new JSONObject(response);
                        Iterator<String> is = obj.keys();
                        Map<String, String> dat = new HashMap<String, String>();
                        while (is.hasNext()) {
                            String key = is.next();
                            dat.put(key, obj.getString(key));
                        }
                        if (dat.get("status").equals("OK")) {
                            // The list is replaced only on an "OK" status, so an error keeps the
                            // previous day's data and drawing.
                            rastreo = new ArrayList<>();
                            JSONArray locations = new JSONArray(dat.get("locations"));

                            for (int i = 0; i < locations.length(); i++) {

                                JSONObject post = locations.getJSONObject(i);
                                Iterator<String> at = post.keys();
                                Map<String, String> temp_array = new HashMap<String, String>();
                                while (at.hasNext()) {
                                    String key = at.next();
                                    temp_array.put(key, post.getString(key));
                                }

                                Loc loc = new Loc();
                                // Coordinates arrive as separate "lat" and "lng" fields here,
                                // unlike the [lng, lat] array used for devices.
                                loc.setLat(Double.parseDouble(temp_array.get("lat")));
                                loc.setLng(Double.parseDouble(temp_array.get("lng")));
                                loc.setSpeed(temp_array.get("speed"));
                                loc.setCreated(temp_array.get("created_at"));

                                rastreo.add(loc);
                            }
                            // An empty day hides the slider and summary so they cannot be moved
                            // over an empty list; the previous drawing is not cleared in that
                            // case.
                            if (rastreo.size() > 0) {
                                distance_txt.setVisibility(View.VISIBLE);
                                seekBar.setVisibility(View.VISIBLE);
                                fillMap();
                            } else {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_data_found), Toast.LENGTH_SHORT).show();
                                distance_txt.setVisibility(View.GONE);
                                seekBar.setVisibility(View.GONE);
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), dat.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                // The parameters are built when the request is sent, so they use the tracker and
                // date current at that moment.
                params.put("tracker_id", unomas.currentTracker.getId());
                params.put("fecha", fecha);
                Log.e("PARAMS", "tracker_id=" + params.get("tracker_id") + ", fecha=" + params.get("fecha"));
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        requestQueue.add(stringRequest);
    }

    /**
     * Static and holding the activity weakly, so the engine keeping this callback does not keep a
     * destroyed activity alive; results arriving after the activity is gone are dropped.
     */
    private static class LastLocationCallback implements LocationEngineCallback<LocationEngineResult> {

        private final WeakReference<TrackingHistoryActivity> activityWeakReference;

        LastLocationCallback(TrackingHistoryActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(LocationEngineResult result) {
            TrackingHistoryActivity activity = activityWeakReference.get();

            if (activity != null) {
                Location location = result.getLastLocation();
                // A result can carry no location; it is ignored and the previous fix stays.
                if (location == null) {
                    return;
                }
                activity.updateCurrentLocation(Point.fromLngLat(location.getLongitude(), location.getLatitude()));
            }
        }

        @Override
        public void onFailure(Exception exception) {
            // Failures are only logged; currentLocation keeps its last value.
            Timber.e(exception);
        }
    }

}
