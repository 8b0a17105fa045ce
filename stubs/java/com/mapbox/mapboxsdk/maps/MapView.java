// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written for this project from its callers.
// A FrameLayout that draws its MapboxMap plainly (no tiles): style fill/line layers from GeoJSON
// sources, polylines, marker icons, the device location dot and the selected marker's info window.
// Drag pans, pinch and double tap zoom, a tap selects a marker or reaches the map click listeners.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.GeoJson;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private static final String STATE_LAT = "mapbox_camera_lat";
    private static final String STATE_LNG = "mapbox_camera_lng";
    private static final String STATE_ZOOM = "mapbox_camera_zoom";
    private static final String STATE_TILT = "mapbox_camera_tilt";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MapboxMap mapboxMap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private View infoWindow;
    private boolean destroyed;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        density = context.getResources().getDisplayMetrics().density;
        mapboxMap = new MapboxMap(this);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!scaleDetector.isInProgress()) {
                    LatLng target = mapboxMap.getProjection().fromScreenLocation(
                            new PointF(getWidth() / 2f + distanceX, getHeight() / 2f + distanceY));
                    mapboxMap.moveCamera(map -> new CameraPosition.Builder(map.getCameraPosition()).target(target).build());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoomAround(1, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomAround(Math.log(detector.getScaleFactor()) / Math.log(2), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    // Lifecycle

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ZOOM)) {
            CameraPosition position = new CameraPosition.Builder()
                    .target(new LatLng(savedInstanceState.getDouble(STATE_LAT), savedInstanceState.getDouble(STATE_LNG)))
                    .zoom(savedInstanceState.getDouble(STATE_ZOOM))
                    .tilt(savedInstanceState.getDouble(STATE_TILT))
                    .build();
            mapboxMap.moveCamera(map -> position);
        }
    }

    public void onStart() {
        mapboxMap.getLocationComponent().onStart();
    }

    /**
     * Empty here, as are onPause and onLowMemory; Mapbox passes these on to its map renderer.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
        mapboxMap.getLocationComponent().onStop();
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        mapboxMap.onDestroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition position = mapboxMap.getCameraPosition();
        outState.putDouble(STATE_LAT, position.target.getLatitude());
        outState.putDouble(STATE_LNG, position.target.getLongitude());
        outState.putDouble(STATE_ZOOM, position.zoom);
        outState.putDouble(STATE_TILT, position.tilt);
    }

    /**
     * Always posted to the main looper and dropped after onDestroy; Mapbox calls back at once when
     * the map is ready.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        handler.post(() -> {
            if (!destroyed) {
                callback.onMapReady(mapboxMap);
            }
        });
    }

    // Gestures

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = super.dispatchTouchEvent(event);
        invalidate();
        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void zoomAround(double zoomDelta, float focusX, float focusY) {
        LatLng focus = mapboxMap.getProjection().fromScreenLocation(new PointF(focusX, focusY));
        CameraPosition camera = mapboxMap.getCameraPosition();
        double zoom = camera.zoom + zoomDelta;
        double size = Projection.worldSize(this, zoom);
        double x = Projection.worldX(focus.getLongitude(), size) - (focusX - getWidth() / 2.0);
        double y = Projection.worldY(focus.getLatitude(), size) - (focusY - getHeight() / 2.0);
        LatLng target = new LatLng(Projection.latitudeAt(y, size), x / size * 360 - 180);
        mapboxMap.moveCamera(map -> new CameraPosition.Builder(camera).target(target).zoom(zoom).build());
    }

    private void onTap(float x, float y) {
        List<Marker> markers = mapboxMap.getMarkers();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            PointF p = mapboxMap.getProjection().toScreenLocation(marker.getPosition());
            float halfWidth = iconWidth(marker) / 2f;
            float height = iconHeight(marker);
            if (x >= p.x - halfWidth && x <= p.x + halfWidth && y >= p.y - height && y <= p.y) {
                if (marker == mapboxMap.getSelectedMarker()) {
                    mapboxMap.deselectMarkers();
                } else {
                    mapboxMap.selectMarker(marker);
                }
                return;
            }
        }
        if (mapboxMap.getSelectedMarker() != null) {
            mapboxMap.deselectMarkers();
        }
        mapboxMap.onMapClick(mapboxMap.getProjection().fromScreenLocation(new PointF(x, y)));
    }

    // Info window

    void showInfoWindow(Marker marker) {
        if (infoWindow != null) {
            removeView(infoWindow);
            infoWindow = null;
        }
        if (marker == null) {
            return;
        }
        View view = null;
        MapboxMap.InfoWindowAdapter adapter = mapboxMap.getInfoWindowAdapter();
        if (adapter != null) {
            view = adapter.getInfoWindow(marker);
        }
        // The default window is a plain white TextView here; Mapbox inflates its own bubble
        // layout.
        if (view == null && (marker.getTitle() != null || marker.getSnippet() != null)) {
            TextView text = new TextView(getContext());
            String title = marker.getTitle() != null ? marker.getTitle() : "";
            text.setText(marker.getSnippet() != null ? title + "\n" + marker.getSnippet() : title);
            text.setBackgroundColor(Color.WHITE);
            text.setTextColor(Color.BLACK);
            int padding = (int) (8 * density);
            text.setPadding(padding, padding, padding, padding);
            view = text;
        }
        if (view != null) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            infoWindow = view;
            addView(view, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placeInfoWindow();
    }

    private void placeInfoWindow() {
        Marker marker = mapboxMap.getSelectedMarker();
        if (infoWindow != null && marker != null) {
            PointF p = mapboxMap.getProjection().toScreenLocation(marker.getPosition());
            int width = infoWindow.getMeasuredWidth();
            int height = infoWindow.getMeasuredHeight();
            int x = (int) (p.x - width / 2f);
            int y = (int) (p.y - iconHeight(marker) - height);
            infoWindow.layout(x, y, x + width, y + height);
        }
    }

    // Drawing

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFEAE6DC);
        Style style = mapboxMap.getStyle();
        if (style != null) {
            for (Layer layer : style.getLayers()) {
                Source source = style.getSource(layer.getSourceId());
                if (source instanceof GeoJsonSource) {
                    drawGeoJson(canvas, layer, ((GeoJsonSource) source).getGeoJson());
                }
            }
        }
        for (Polyline polyline : mapboxMap.getPolylines()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(polyline.getColor());
            paint.setStrokeWidth(polyline.getWidth() * density);
            canvas.drawPath(path(polyline.getPoints(), false), paint);
        }
        LocationComponent location = mapboxMap.getLocationComponent();
        Location last = location.getLastKnownLocation();
        if (location.isLocationComponentEnabled() && last != null) {
            PointF p = mapboxMap.getProjection().toScreenLocation(new LatLng(last.getLatitude(), last.getLongitude()));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(p.x, p.y, 9 * density, paint);
            paint.setColor(0xFF1E88E5);
            canvas.drawCircle(p.x, p.y, 6 * density, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : mapboxMap.getMarkers()) {
            PointF p = mapboxMap.getProjection().toScreenLocation(marker.getPosition());
            Bitmap bitmap = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, p.x - bitmap.getWidth() / 2f, p.y - bitmap.getHeight(), null);
            } else {
                // A marker with no icon gets a red circle here; Mapbox gives it its default pin
                // image.
                paint.setColor(Color.RED);
                canvas.drawCircle(p.x, p.y - iconHeight(marker) / 2f, iconWidth(marker) / 2f, paint);
            }
        }
    }

    /**
     * Point, MultiLineString and MultiPolygon geometries draw nothing here, though Mapbox renders
     * them.
     */
    private void drawGeoJson(Canvas canvas, Layer layer, GeoJson geoJson) {
        if (geoJson instanceof FeatureCollection) {
            List<Feature> features = ((FeatureCollection) geoJson).features();
            if (features != null) {
                for (Feature feature : features) {
                    drawGeoJson(canvas, layer, feature.geometry());
                }
            }
        } else if (geoJson instanceof Feature) {
            drawGeoJson(canvas, layer, ((Feature) geoJson).geometry());
        } else if (geoJson instanceof LineString && layer instanceof LineLayer) {
            strokeLine(canvas, layer, path(fromPoints(((LineString) geoJson).coordinates()), false));
        } else if (geoJson instanceof Polygon) {
            // Each ring, holes included, is filled on its own here, so holes are painted over
            // rather than cut out as in Mapbox.
            for (List<Point> ring : ((Polygon) geoJson).coordinates()) {
                Path ringPath = path(fromPoints(ring), true);
                if (layer instanceof FillLayer) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(withOpacity(color(layer, "fill-color"), number(layer, "fill-opacity", 1f)));
                    canvas.drawPath(ringPath, paint);
                } else if (layer instanceof LineLayer) {
                    strokeLine(canvas, layer, ringPath);
                }
            }
        }
    }

    private void strokeLine(Canvas canvas, Layer layer, Path path) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(withOpacity(color(layer, "line-color"), number(layer, "line-opacity", 1f)));
        paint.setStrokeWidth(number(layer, "line-width", 1f) * density);
        canvas.drawPath(path, paint);
    }

    private int color(Layer layer, String name) {
        PropertyValue<?> property = layer.getProperty(name);
        // Only an Integer color is read; a color string or expression falls back to black here,
        // while Mapbox parses them.
        return property != null && property.value instanceof Integer ? (Integer) property.value : Color.BLACK;
    }

    private float number(Layer layer, String name, float fallback) {
        PropertyValue<?> property = layer.getProperty(name);
        return property != null && property.value instanceof Number ? ((Number) property.value).floatValue() : fallback;
    }

    private int withOpacity(int color, float opacity) {
        return (Math.round(Color.alpha(color) * opacity) << 24) | (color & 0x00FFFFFF);
    }

    private List<LatLng> fromPoints(List<Point> points) {
        List<LatLng> latLngs = new ArrayList<>();
        for (Point point : points) {
            latLngs.add(new LatLng(point.latitude(), point.longitude()));
        }
        return latLngs;
    }

    private Path path(List<LatLng> latLngs, boolean close) {
        Path path = new Path();
        boolean first = true;
        for (LatLng latLng : latLngs) {
            PointF p = mapboxMap.getProjection().toScreenLocation(latLng);
            if (first) {
                path.moveTo(p.x, p.y);
                first = false;
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        if (close) {
            path.close();
        }
        return path;
    }

    private int iconWidth(Marker marker) {
        return marker.getIcon() != null && marker.getIcon().getBitmap() != null
                ? marker.getIcon().getBitmap().getWidth() : (int) (20 * density);
    }

    private int iconHeight(Marker marker) {
        return marker.getIcon() != null && marker.getIcon().getBitmap() != null
                ? marker.getIcon().getBitmap().getHeight() : (int) (20 * density);
    }
}
