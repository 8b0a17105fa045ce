// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written for this project from its callers.
// While enabled, follows the device location from the given engine and keeps the last fix, which
// the map shows as a dot.
package com.mapbox.mapboxsdk.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

public final class LocationComponent {
    private static final long INTERVAL_MS = 1000;

    private final MapboxMap mapboxMap;
    private LocationEngine locationEngine;
    private boolean activated;
    private boolean enabled;
    private boolean started = true;
    private int renderMode = RenderMode.NORMAL;
    private Location lastLocation;

    private final LocationEngineCallback<LocationEngineResult> callback = new LocationEngineCallback<LocationEngineResult>() {
        @Override
        public void onSuccess(LocationEngineResult result) {
            if (result != null && result.getLastLocation() != null) {
                lastLocation = result.getLastLocation();
                mapboxMap.triggerRepaint();
            }
        }

        @Override
        public void onFailure(Exception exception) {
        }
    };

    public LocationComponent(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    /**
     * Context and style are ignored here; Mapbox adds its location layers to the style.
     */
    public void activateLocationComponent(Context context, Style style, LocationEngine locationEngine) {
        stopUpdates();
        this.locationEngine = locationEngine;
        activated = true;
        startUpdates();
    }

    public void setLocationComponentEnabled(boolean enabled) {
        if (!activated) {
            throw new IllegalStateException("The LocationComponent has to be activated before using it.");
        }
        this.enabled = enabled;
        if (enabled) {
            startUpdates();
        } else {
            stopUpdates();
        }
        mapboxMap.triggerRepaint();
    }

    public boolean isLocationComponentEnabled() {
        return enabled;
    }

    /**
     * The mode is only stored: MapView here draws one dot for every mode, where Mapbox draws
     * compass or GPS pucks.
     */
    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
        mapboxMap.triggerRepaint();
    }

    public int getRenderMode() {
        return renderMode;
    }

    public Location getLastKnownLocation() {
        return lastLocation;
    }

    public void onStart() {
        started = true;
        startUpdates();
    }

    public void onStop() {
        started = false;
        stopUpdates();
    }

    @SuppressLint("MissingPermission")
    private void startUpdates() {
        if (locationEngine != null && enabled && started) {
            locationEngine.requestLocationUpdates(new LocationEngineRequest.Builder(INTERVAL_MS).build(),
                    callback, Looper.getMainLooper());
            locationEngine.getLastLocation(callback);
        }
    }

    private void stopUpdates() {
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
    }
}
