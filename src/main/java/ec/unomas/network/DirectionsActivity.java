/*
 * Displays one destination marker with a custom info window and draws one driving-with-traffic
 * route to it from the device's first location fix. onCreate reads the intent extras and the
 * stored map style. Once the chosen style has loaded, onMapReady adds the marker and either starts
 * location or asks for permission, and onPermissionResult calls initializeLocation when permission
 * is granted. LastLocationCallback passes each fix to updateCurrentLocation, which starts
 * fetchRoute only once; the route reply draws the line and fits the camera around it. The activity
 * registers itself on the application object for its lifetime and forwards every lifecycle call to
 * the MapView.
 */
package ec.unomas.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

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
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.services.android.navigation.ui.v5.route.NavigationMapRoute;
import com.mapbox.services.android.navigation.v5.navigation.NavigationRoute;
import com.squareup.picasso.Picasso;

import ec.unomas.network.models.User;
import ec.unomas.network.utils.SessionManager;
import ec.unomas.network.utils.SimplifiedCallback;
import ec.unomas.network.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Shows a place (extras lat, lng, title, tracked_at, image, type) on the map and a driving route
 * from the user's location to it.
 */
public class DirectionsActivity extends AppCompatActivity implements OnMapReadyCallback, PermissionsListener {
    /**
     * Interval asked of the location engine; the fastest interval is half of it, so 1000 ms here
     * gives 500 ms.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000L;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    /**
     * One instance serves both requestLocationUpdates and getLastLocation, so the same object must
     * be passed to removeLocationUpdates in onStop and onDestroy. It holds the activity only
     * weakly, so pending location results don't keep a finished activity reachable.
     */
    private final LastLocationCallback callback = new LastLocationCallback(this);
    private LocationEngine locationEngine;
    private PermissionsManager permissionsManager;
    private MapView mapView;
    /**
     * Null until onMapReady; the button handlers check it because a click can arrive before the
     * map is ready.
     */
    private MapboxMap mapboxMap = null;
    /**
     * Assigned only in initializeLocation, so it stays null while location permission is missing,
     * and updateCurrentLocation relies on that to hold back the route request.
     */
    private NavigationMapRoute mapRoute;
    private ProgressBar loading;
    /**
     * Latest fix as a longitude/latitude Point; null until the first successful location result.
     */
    private Point currentLocation = null;
    /**
     * Set before the request goes out, so the fixes that keep arriving every second don't send
     * another one; nothing in this class sets it back to false.
     */
    private boolean routeRequested = false;

    private NETWORK unomas;
    /**
     * Filled in onCreate from the saved session with the id, auth token and map style name.
     */
    private User usuario = new User();
    private LatLng destinationCoord;
    private String type;
    private String title;
    private String trackedAt;
    private String image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_directions);
        // The application object is cast to NETWORK; the reference stored on it here is cleared
        // again in onDestroy.
        unomas = (NETWORK) getApplication();
        unomas.directionsActivity = this;

        SessionManager session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        // This style name decides which map style URL onMapReady loads.
        usuario.getProfile().setStyle(user.get("style"));

        type = getIntent().getStringExtra("type");
        title = getIntent().getStringExtra("title");
        trackedAt = getIntent().getStringExtra("tracked_at");
        image = getIntent().getStringExtra("image");
        // A missing lat or lng extra defaults to 0, which puts the destination at latitude 0,
        // longitude 0.
        destinationCoord = new LatLng(getIntent().getDoubleExtra("lat", 0), getIntent().getDoubleExtra("lng", 0));
        // The screen title comes from the "_title" extra, separate from the "title" extra shown on
        // the marker.
        setTitle(getIntent().getStringExtra("_title"));

        loading = findViewById(R.id.loading);
        mapView = findViewById(R.id.mapView);
        // MapView needs its own onCreate with the saved state before getMapAsync; each lifecycle
        // method below forwards to it the same way.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        FloatingActionButton mov2Current = findViewById(R.id.mov2Current);
        // Recenters on the user at zoom 17; does nothing until both the map and a first fix exist.
        mov2Current.setOnClickListener(v -> {
            if (mapboxMap != null && currentLocation != null) {
                mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(currentLocation.latitude(), currentLocation.longitude()), 17));
            }
        });

        FloatingActionButton place = findViewById(R.id.place);
        // Recenters on the destination at zoom 17; the destination is already known from onCreate,
        // so only the map is checked.
        place.setOnClickListener(v -> {
            if (mapboxMap != null) {
                mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(destinationCoord, 17));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        // Kept for the button handlers, marker, route and camera code, which all run after this
        // point.
        this.mapboxMap = mapboxMap;
        String style;
        // Maps the stored style name to a style URL: "NORMAL", "SATELLITE" and "LIGHT" each get
        // their own URL, and any other value falls to the default style.
        switch (usuario.getProfile().getStyle()) {
            case "NORMAL":
                style = "mapbox://styles/example-user/normal-style";
                break;
            case "SATELLITE":
                style = "mapbox://styles/example-user/satellite-style";
                break;
            case "LIGHT":
                style = "mapbox://styles/mapbox/light-v10";
                break;
            default:
                style = "mapbox://styles/example-user/default-style";
                break;
        }
        // Marker, info window and location all wait for the style to load, because the location
        // component needs the loaded Style passed in.
        mapboxMap.setStyle(new Style.Builder().fromUrl(style), loadedStyle -> {
            // This adapter renders the info window of every marker, so the marker added next shows
            // the custom layout when it is selected.
            mapboxMap.setInfoWindowAdapter(new CustomInfoWindow(this));
            addDestinationMarker();
            // With permission already granted, location starts at once; otherwise the answer comes
            // back through onRequestPermissionsResult and then onPermissionResult.
            if (PermissionsManager.areLocationPermissionsGranted(DirectionsActivity.this)) {
                initializeLocation(loadedStyle);
            } else {
                permissionsManager = new PermissionsManager(DirectionsActivity.this);
                permissionsManager.requestLocationPermissions(DirectionsActivity.this);
            }
        });
    }

    /**
     * Uses the car icon only when type is exactly "car", shows the tracked time through
     * Utils.timeAgo as the snippet, and selects the marker so its info window opens, then flies
     * the camera to it at zoom 17.
     */
    private void addDestinationMarker() {
        IconFactory iconFactory = IconFactory.getInstance(getApplicationContext());
        MarkerOptions markerOptions = new MarkerOptions()
                .position(destinationCoord)
                .icon(iconFactory.fromResource("car".equals(type) ? R.drawable.marker_car : R.drawable.base))
                .title(title)
                .snippet(Utils.timeAgo(trackedAt));
        Marker marker = mapboxMap.addMarker(markerOptions);
        mapboxMap.selectMarker(marker);
        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(destinationCoord, 17));
    }

    /**
     * Runs from the style callback or from onPermissionResult. Updates are requested at the 1000
     * ms / 500 ms intervals, and the last known location is asked for too, so a route can start
     * before the first periodic fix arrives. The location component shares the same engine and
     * draws the user with a compass arrow.
     */
    @SuppressWarnings({"MissingPermission"})
    private void initializeLocation(Style style) {
        // Creating mapRoute here is what lets updateCurrentLocation start a route, so no fix can
        // trigger a request before the map and style are ready.
        mapRoute = new NavigationMapRoute(mapView, mapboxMap);
        locationEngine = LocationEngineProvider.getBestLocationEngine(getApplicationContext());
        LocationEngineRequest request = new LocationEngineRequest.Builder(UPDATE_INTERVAL_IN_MILLISECONDS)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS).build();
        locationEngine.requestLocationUpdates(request, callback, null);
        // Both calls report to the same callback; whichever delivers a location first triggers the
        // route.
        locationEngine.getLastLocation(callback);

        LocationComponent locationComponent = mapboxMap.getLocationComponent();
        locationComponent.activateLocationComponent(this, style, locationEngine);
        locationComponent.setLocationComponentEnabled(true);
        locationComponent.setRenderMode(RenderMode.COMPASS);
    }

    /**
     * The route is asked once, on the first location fix.
     */
    void updateCurrentLocation(Point location) {
        // Every fix still refreshes currentLocation after the route is drawn, so the recenter
        // button follows the user.
        currentLocation = location;
        if (!routeRequested && mapRoute != null) {
            routeRequested = true;
            fetchRoute();
        }
    }

    /**
     * Requests a single route, with alternatives off, from currentLocation to the destination.
     * Point.fromLngLat takes longitude first, so the LatLng parts are swapped when building the
     * destination. The spinner shows until onResponse hides it.
     */
    private void fetchRoute() {
        loading.setVisibility(View.VISIBLE);
        NavigationRoute.builder(this)
                .accessToken(Mapbox.getAccessToken())
                .origin(currentLocation)
                .destination(Point.fromLngLat(destinationCoord.getLongitude(), destinationCoord.getLatitude()))
                .profile(DirectionsCriteria.PROFILE_DRIVING_TRAFFIC)
                .alternatives(false)
                .build()
                .getRoute(new SimplifiedCallback() {
                    @Override
                    public void onResponse(Call<DirectionsResponse> call, Response<DirectionsResponse> response) {
                        loading.setVisibility(View.INVISIBLE);
                        // A reply with no body or an empty route list counts as no route and only
                        // shows a toast; otherwise every returned route is drawn and the camera
                        // fits the first one.
                        if (response.body() != null && !response.body().routes().isEmpty()) {
                            mapRoute.addRoutes(response.body().routes());
                            boundCameraToRoute(response.body().routes().get(0));
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.error_valid_route_not_found, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Decodes the route geometry as a polyline at 6-digit precision and fits the camera around all
     * of its points, with 50 px of padding on three sides and 100 px on the fourth, animated over
     * 1000 ms.
     */
    private void boundCameraToRoute(DirectionsRoute route) {
        List<Point> routeCoords = LineString.fromPolyline(route.geometry(), Constants.PRECISION_6).coordinates();
        List<LatLng> bboxPoints = new ArrayList<>();
        for (Point point : routeCoords) {
            bboxPoints.add(new LatLng(point.latitude(), point.longitude()));
        }
        // Bounds need at least two points, so a one-point route leaves the camera as it is; an
        // exception while building the bounds or the camera position is dropped, and the camera
        // also stays put.
        if (bboxPoints.size() > 1) {
            try {
                LatLngBounds bounds = new LatLngBounds.Builder().includes(bboxPoints).build();
                CameraPosition position = mapboxMap.getCameraForLatLngBounds(bounds, new int[] {50, 50, 50, 100});
                mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1000);
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionsManager != null) {
            permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onExplanationNeeded(List<String> permissionsToExplain) {
    }

    @Override
    public void onPermissionResult(boolean granted) {
        if (granted) {
            mapboxMap.getStyle(this::initializeLocation);
        } else {
            Toast.makeText(this, R.string.gps_permissions_required, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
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
        // The null check covers the case where permission was never granted and initializeLocation
        // never ran.
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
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
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
        // A DirectionsActivity created later may already have replaced the reference, and only
        // this instance's own registration is cleared.
        if (unomas.directionsActivity == this) {
            unomas.directionsActivity = null;
        }
    }

    /**
     * Receives both the last-location result and the periodic updates and passes each one to the
     * activity as a longitude/latitude Point.
     */
    private static class LastLocationCallback implements LocationEngineCallback<LocationEngineResult> {
        private final WeakReference<DirectionsActivity> activityWeakReference;

        LastLocationCallback(DirectionsActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(LocationEngineResult result) {
            DirectionsActivity activity = activityWeakReference.get();
            // If the activity has already been collected, the result is dropped.
            if (activity != null) {
                Location location = result.getLastLocation();
                // A result without a location is ignored, so currentLocation keeps its previous
                // value and no route starts from it.
                if (location == null) {
                    return;
                }
                activity.updateCurrentLocation(Point.fromLngLat(location.getLongitude(), location.getLatitude()));
            }
        }

        @Override
        public void onFailure(@NonNull Exception exception) {
            // Failures are only logged; a route can still start from a later successful result.
            Timber.e(exception);
        }
    }

    /**
     * Inflates a new view every time the map asks for a marker's info window; the picture comes
     * from the activity's image extra, not from the marker.
     */
    private class CustomInfoWindow implements MapboxMap.InfoWindowAdapter {
        private LayoutInflater layoutInflater;

        private CustomInfoWindow(Context context) {
            layoutInflater = LayoutInflater.from(context);
        }

        @Nullable
        @Override
        public View getInfoWindow(@NonNull Marker marker) {
            // Inflated with no parent, because the map places the returned view itself.
            View view = layoutInflater.inflate(R.layout.infowindow, null);
            RoundedImageView imageView = view.findViewById(R.id.image);
            ((TextView) view.findViewById(R.id.title)).setText(marker.getTitle());
            ((TextView) view.findViewById(R.id.description)).setText(marker.getSnippet());
            // The launch button in this layout is hidden on this screen.
            view.findViewById(R.id.launch).setVisibility(View.GONE);
            // With no image extra, or an empty one, the car drawable is shown. Otherwise the URL
            // loads behind a timelapse placeholder, falls back to the car drawable on error, and
            // is decoded as RGB_565, which takes half the memory of ARGB_8888, cropped to fill the
            // view.
            if (image == null || image.equals("")) {
                Picasso.get().load(R.drawable.baseline_directions_car_black_48).into(imageView);
            } else {
                Picasso.get().load(image)
                        .placeholder(R.drawable.baseline_timelapse_black_48)
                        .error(R.drawable.baseline_directions_car_black_48)
                        .config(Bitmap.Config.RGB_565)
                        .fit().centerCrop()
                        .into(imageView);
            }
            return view;
        }
    }
}
