// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written for this project from its callers.
// Web Mercator around the camera target, which sits at the centre of the view.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class Projection {
    private static final double MAX_LATITUDE = 85.051128779806;

    private final MapView mapView;
    private final MapboxMap mapboxMap;

    Projection(MapView mapView, MapboxMap mapboxMap) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
    }

    /**
     * Only the camera's target and zoom are used here, so bearing and tilt have no effect, while
     * the SDK's projection takes both into account.
     */
    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double size = worldSize(mapView, camera.zoom);
        double x = worldX(camera.target.getLongitude(), size) + point.x - mapView.getWidth() / 2.0;
        double y = worldY(camera.target.getLatitude(), size) + point.y - mapView.getHeight() / 2.0;
        return new LatLng(latitudeAt(y, size), x / size * 360 - 180);
    }

    public PointF toScreenLocation(LatLng latLng) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double size = worldSize(mapView, camera.zoom);
        double x = worldX(latLng.getLongitude(), size) - worldX(camera.target.getLongitude(), size) + mapView.getWidth() / 2.0;
        double y = worldY(latLng.getLatitude(), size) - worldY(camera.target.getLatitude(), size) + mapView.getHeight() / 2.0;
        return new PointF((float) x, (float) y);
    }

    static double worldSize(MapView mapView, double zoom) {
        return 512 * mapView.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    static double worldX(double longitude, double size) {
        return (longitude + 180) / 360 * size;
    }

    static double worldY(double latitude, double size) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * size;
    }

    static double latitudeAt(double y, double size) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
    }
}
