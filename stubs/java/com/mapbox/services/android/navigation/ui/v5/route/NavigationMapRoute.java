// Stand-in for the Mapbox Navigation SDK (com.mapbox.services.android.navigation), written for this project from its callers.
// Draws the routes as line layers of the map's style (the primary route over the alternatives);
// tapping an alternative makes it the primary route and tells the listener.
package com.mapbox.services.android.navigation.ui.v5.route;

import android.graphics.PointF;

import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.core.constants.Constants;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.List;

public class NavigationMapRoute {
    private static final String PRIMARY_SOURCE_ID = "mapbox-navigation-route-source";
    private static final String ALTERNATIVE_SOURCE_ID = "mapbox-navigation-alt-route-source";
    private static final String PRIMARY_LAYER_ID = "mapbox-navigation-route-layer";
    private static final String ALTERNATIVE_LAYER_ID = "mapbox-navigation-alt-route-layer";
    private static final float TAP_DISTANCE_DP = 20;

    private final MapView mapView;
    private final MapboxMap mapboxMap;
    private final List<DirectionsRoute> routes = new ArrayList<>();
    private int primaryIndex;
    private OnRouteSelectionChangeListener onRouteSelectionChangeListener;

    public NavigationMapRoute(MapView mapView, MapboxMap mapboxMap) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
        mapboxMap.addOnMapClickListener(this::onMapClick);
    }

    public void setOnRouteSelectionChangeListener(OnRouteSelectionChangeListener listener) {
        onRouteSelectionChangeListener = listener;
    }

    public void addRoute(DirectionsRoute route) {
        List<DirectionsRoute> list = new ArrayList<>();
        list.add(route);
        addRoutes(list);
    }

    public void addRoutes(List<DirectionsRoute> directionsRoutes) {
        routes.clear();
        routes.addAll(directionsRoutes);
        primaryIndex = 0;
        draw();
    }

    public void removeRoute() {
        routes.clear();
        draw();
    }

    /**
     * Only the route lines are drawn, whereas the SDK also draws waypoint markers and a maneuver
     * arrow.
     */
    private void draw() {
        mapboxMap.getStyle(style -> {
            List<Feature> primary = new ArrayList<>();
            List<Feature> alternatives = new ArrayList<>();
            for (int i = 0; i < routes.size(); i++) {
                Feature feature = Feature.fromGeometry(line(routes.get(i)));
                (i == primaryIndex ? primary : alternatives).add(feature);
            }
            source(style, ALTERNATIVE_SOURCE_ID, ALTERNATIVE_LAYER_ID, 0xFF8694A5, 5f)
                    .setGeoJson(FeatureCollection.fromFeatures(alternatives));
            source(style, PRIMARY_SOURCE_ID, PRIMARY_LAYER_ID, 0xFF56A8FB, 6f)
                    .setGeoJson(FeatureCollection.fromFeatures(primary));
        });
    }

    /**
     * Colours and widths are fixed here and each layer is added on top of the others, whereas the
     * SDK takes the route colours and widths from a style resource.
     */
    private GeoJsonSource source(Style style, String sourceId, String layerId, int color, float width) {
        GeoJsonSource source = style.getSourceAs(sourceId);
        if (source == null) {
            source = new GeoJsonSource(sourceId);
            style.addSource(source);
            style.addLayer(new LineLayer(layerId, sourceId).withProperties(
                    PropertyFactory.lineColor(color),
                    PropertyFactory.lineWidth(width),
                    PropertyFactory.lineJoin("round")));
        }
        return source;
    }

    private LineString line(DirectionsRoute route) {
        return LineString.fromPolyline(route.geometry(), Constants.PRECISION_6);
    }

    private boolean onMapClick(LatLng point) {
        if (routes.size() < 2) {
            return false;
        }
        PointF tap = mapboxMap.getProjection().toScreenLocation(point);
        float best = TAP_DISTANCE_DP * mapView.getResources().getDisplayMetrics().density;
        int bestIndex = -1;
        for (int i = 0; i < routes.size(); i++) {
            PointF previous = null;
            for (Point p : line(routes.get(i)).coordinates()) {
                PointF current = mapboxMap.getProjection().toScreenLocation(new LatLng(p.latitude(), p.longitude()));
                float distance = previous == null ? distance(tap, current, current) : distance(tap, previous, current);
                if (distance < best) {
                    best = distance;
                    bestIndex = i;
                }
                previous = current;
            }
        }
        if (bestIndex < 0 || bestIndex == primaryIndex) {
            return false;
        }
        primaryIndex = bestIndex;
        draw();
        if (onRouteSelectionChangeListener != null) {
            onRouteSelectionChangeListener.onNewPrimaryRouteSelected(routes.get(bestIndex));
        }
        return true;
    }

    // Distance from p to the segment a-b.
    private static float distance(PointF p, PointF a, PointF b) {
        float dx = b.x - a.x;
        float dy = b.y - a.y;
        float lengthSquared = dx * dx + dy * dy;
        float t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / lengthSquared));
        return (float) Math.hypot(p.x - (a.x + t * dx), p.y - (a.y + t * dy));
    }
}
