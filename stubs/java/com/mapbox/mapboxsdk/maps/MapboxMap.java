// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written for this project from its callers.
// The map keeps what it is given (style, markers, polylines, camera, listeners) and its MapView
// draws them.
package com.mapbox.mapboxsdk.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;

import java.util.ArrayList;
import java.util.List;

public final class MapboxMap {
    private static final double MAX_ZOOM = 22;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Projection projection;
    private final LocationComponent locationComponent;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<OnMapClickListener> mapClickListeners = new ArrayList<>();
    private final List<Style.OnStyleLoaded> styleCallbacks = new ArrayList<>();
    private Style style;
    private Marker selectedMarker;
    private InfoWindowAdapter infoWindowAdapter;
    private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(0).build();

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
        this.projection = new Projection(mapView, this);
        this.locationComponent = new LocationComponent(this);
    }

    // Style

    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        // Nothing is fetched from the style URI: the style arrives empty on the next main-loop
        // turn, whereas the SDK downloads and parses the style, with its own sources and layers,
        // before calling back.
        Style newStyle = new Style(builder.getUri());
        style = null;
        handler.post(() -> {
            style = newStyle;
            if (callback != null) {
                callback.onStyleLoaded(newStyle);
            }
            List<Style.OnStyleLoaded> waiting = new ArrayList<>(styleCallbacks);
            styleCallbacks.clear();
            for (Style.OnStyleLoaded waitingCallback : waiting) {
                waitingCallback.onStyleLoaded(newStyle);
            }
            triggerRepaint();
        });
    }

    public Style getStyle() {
        return style;
    }

    public void getStyle(Style.OnStyleLoaded callback) {
        if (style != null) {
            callback.onStyleLoaded(style);
            triggerRepaint();
        } else {
            styleCallbacks.add(callback);
        }
    }

    // Markers and polylines

    public Marker addMarker(MarkerOptions options) {
        Marker marker = options.getMarker();
        marker.setMapboxMap(this);
        markers.add(marker);
        triggerRepaint();
        return marker;
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public void updateMarker(Marker marker) {
        if (marker == selectedMarker) {
            mapView.showInfoWindow(marker);
        }
        triggerRepaint();
    }

    public void removeMarker(Marker marker) {
        if (marker == selectedMarker) {
            deselectMarkers();
        }
        markers.remove(marker);
        marker.setMapboxMap(null);
        triggerRepaint();
    }

    public void selectMarker(Marker marker) {
        if (marker == null || !markers.contains(marker)) {
            return;
        }
        selectedMarker = marker;
        mapView.showInfoWindow(marker);
        triggerRepaint();
    }

    public void deselectMarkers() {
        selectedMarker = null;
        mapView.showInfoWindow(null);
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = options.getPolyline();
        polylines.add(polyline);
        triggerRepaint();
        return polyline;
    }

    public void removePolyline(Polyline polyline) {
        polylines.remove(polyline);
        triggerRepaint();
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public void removeAnnotations() {
        deselectMarkers();
        for (Marker marker : markers) {
            marker.setMapboxMap(null);
        }
        markers.clear();
        polylines.clear();
        triggerRepaint();
    }

    public void clear() {
        removeAnnotations();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter infoWindowAdapter) {
        this.infoWindowAdapter = infoWindowAdapter;
    }

    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    // Camera

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition position = update.getCameraPosition(this);
        if (position != null && position.target != null) {
            double zoom = Math.max(0, Math.min(MAX_ZOOM, position.zoom));
            cameraPosition = new CameraPosition.Builder(position).zoom(zoom).build();
            mapView.requestLayout();
            triggerRepaint();
        }
    }

    /**
     * The camera jumps at once, as in moveCamera, whereas the SDK eases it to the new position.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * durationMs is ignored and the camera jumps at once, unlike the SDK, which animates over that
     * many milliseconds.
     */
    public void animateCamera(CameraUpdate update, int durationMs) {
        moveCamera(update);
    }

    // The camera that shows the bounds inside the view less the padding (left, top, right, bottom).
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        double width = mapView.getWidth() - padding[0] - padding[2];
        double height = mapView.getHeight() - padding[1] - padding[3];
        double unit = Projection.worldSize(mapView, 0);
        double spanX = Projection.worldX(bounds.getLonEast(), unit) - Projection.worldX(bounds.getLonWest(), unit);
        double spanY = Projection.worldY(bounds.getLatSouth(), unit) - Projection.worldY(bounds.getLatNorth(), unit);
        double zoom = MAX_ZOOM;
        if (width > 0 && height > 0 && (spanX > 0 || spanY > 0)) {
            zoom = Math.log(Math.min(spanX > 0 ? width / spanX : Double.MAX_VALUE,
                    spanY > 0 ? height / spanY : Double.MAX_VALUE)) / Math.log(2);
        }
        zoom = Math.max(0, Math.min(MAX_ZOOM, zoom));
        double size = Projection.worldSize(mapView, zoom);
        double centreX = (Projection.worldX(bounds.getLonEast(), size) + Projection.worldX(bounds.getLonWest(), size)) / 2
                - (padding[0] - padding[2]) / 2.0;
        double centreY = (Projection.worldY(bounds.getLatNorth(), size) + Projection.worldY(bounds.getLatSouth(), size)) / 2
                - (padding[1] - padding[3]) / 2.0;
        LatLng target = new LatLng(Projection.latitudeAt(centreY, size), centreX / size * 360 - 180);
        return new CameraPosition.Builder().target(target).zoom(zoom).build();
    }

    public Projection getProjection() {
        return projection;
    }

    // Listeners and components

    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    public void removeOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.remove(listener);
    }

    void onMapClick(LatLng point) {
        for (OnMapClickListener listener : new ArrayList<>(mapClickListeners)) {
            if (listener.onMapClick(point)) {
                return;
            }
        }
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public void triggerRepaint() {
        mapView.invalidate();
    }

    Marker getSelectedMarker() {
        return selectedMarker;
    }

    void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        locationComponent.onStop();
    }
}
