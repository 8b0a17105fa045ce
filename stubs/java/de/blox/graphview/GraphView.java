// Stand-in for GraphView (de.blox.graphview), written for this project from its callers.
// Adds one view per graph node from the adapter, places them with the adapter's algorithm, draws
// the edges beneath them, and can be panned by dragging and zoomed by pinching.
package de.blox.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GraphView extends ViewGroup {
    private static final float MIN_ZOOM = 0.1f;

    private final NodeLayer layer;
    private final ScaleGestureDetector scaleDetector;
    private final int touchSlop;
    private BaseGraphAdapter<?> adapter;
    private float maxZoom = 2f;
    private float scale = 1f;
    private boolean centred;
    private float downX, downY, lastX, lastY;

    public GraphView(Context context) {
        this(context, null);
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        layer = new NodeLayer(context);
        layer.setPivotX(0);
        layer.setPivotY(0);
        addView(layer);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    /**
     * This stub ignores the type argument, unlike the library, which uses it to read maxZoom as
     * either a relative or a real zoom level.
     */
    public void setMaxZoom(float maxZoom, int type) {
        this.maxZoom = maxZoom;
    }

    public void setAdapter(BaseGraphAdapter<?> adapter) {
        this.adapter = adapter;
        adapter.setObserver(this::reload);
        reload();
    }

    public BaseGraphAdapter<?> getAdapter() {
        return adapter;
    }

    private void reload() {
        layer.removeAllViews();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                layer.addView(adapter.createView(layer, i));
            }
        }
        centred = false;
        layer.requestLayout();
        requestLayout();
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float newScale = Math.max(MIN_ZOOM, Math.min(maxZoom, scale * factor));
        float ratio = newScale / scale;
        layer.setTranslationX(focusX - (focusX - layer.getTranslationX()) * ratio);
        layer.setTranslationY(focusY - (focusY - layer.getTranslationY()) * ratio);
        scale = newScale;
        layer.setScaleX(scale);
        layer.setScaleY(scale);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        layer.measure(unspecified, unspecified);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layer.layout(0, 0, layer.getMeasuredWidth(), layer.getMeasuredHeight());
        if (!centred && layer.getChildCount() > 0 && getWidth() > 0) {
            View root = layer.getChildAt(0);
            layer.setTranslationX(getWidth() / 2f - (root.getLeft() + root.getWidth() / 2f) * scale);
            layer.setTranslationY(getPaddingTop());
            centred = true;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        scaleDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = lastY = ev.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                if (scaleDetector.isInProgress() || ev.getPointerCount() > 1
                        || Math.hypot(ev.getX() - downX, ev.getY() - downY) > touchSlop) {
                    lastX = ev.getX();
                    lastY = ev.getY();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && ev.getPointerCount() == 1) {
                    layer.setTranslationX(layer.getTranslationX() + ev.getX() - lastX);
                    layer.setTranslationY(layer.getTranslationY() + ev.getY() - lastY);
                }
                lastX = ev.getX();
                lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                int stays = ev.getActionIndex() == 0 ? 1 : 0;
                lastX = ev.getX(stays);
                lastY = ev.getY(stays);
                return true;
            default:
                return true;
        }
    }

    private class NodeLayer extends ViewGroup {
        private final Paint edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Map<Node, View> views = new HashMap<>();
        private final Map<View, Point> placed = new HashMap<>();

        NodeLayer(Context context) {
            super(context);
            edgePaint.setColor(Color.DKGRAY);
            edgePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            views.clear();
            placed.clear();
            if (adapter == null || getChildCount() == 0) {
                setMeasuredDimension(0, 0);
                return;
            }
            Graph graph = adapter.getGraph();
            Map<Node, Point> sizes = new HashMap<>();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                LayoutParams lp = child.getLayoutParams();
                child.measure(spec(lp.width), spec(lp.height));
                Node node = graph.getNode(i);
                views.put(node, child);
                sizes.put(node, new Point(child.getMeasuredWidth(), child.getMeasuredHeight()));
            }
            Algorithm algorithm = adapter.getAlgorithm();
            Map<Node, Point> positions = algorithm != null ? algorithm.run(graph, sizes) : new HashMap<>();
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
            for (Node node : views.keySet()) {
                Point p = positions.containsKey(node) ? positions.get(node) : new Point(0, 0);
                positions.put(node, p);
                minX = Math.min(minX, p.x);
                minY = Math.min(minY, p.y);
            }
            int width = 0, height = 0;
            for (Map.Entry<Node, View> entry : views.entrySet()) {
                Point p = positions.get(entry.getKey());
                p.offset(-minX, -minY);
                View child = entry.getValue();
                placed.put(child, p);
                width = Math.max(width, p.x + child.getMeasuredWidth());
                height = Math.max(height, p.y + child.getMeasuredHeight());
            }
            setMeasuredDimension(width, height);
        }

        private int spec(int size) {
            return size >= 0 ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                Point p = placed.get(child);
                if (p != null) {
                    child.layout(p.x, p.y, p.x + child.getMeasuredWidth(), p.y + child.getMeasuredHeight());
                }
            }
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            if (adapter != null) {
                Graph graph = adapter.getGraph();
                for (Map.Entry<Node, View> entry : views.entrySet()) {
                    View parent = entry.getValue();
                    List<Node> successors = graph.successorsOf(entry.getKey());
                    for (Node node : successors) {
                        View child = views.get(node);
                        if (child != null) {
                            drawEdge(canvas, parent, child);
                        }
                    }
                }
            }
            super.dispatchDraw(canvas);
        }

        private void drawEdge(Canvas canvas, View parent, View child) {
            float px = (parent.getLeft() + parent.getRight()) / 2f;
            float py = (parent.getTop() + parent.getBottom()) / 2f;
            float cx = (child.getLeft() + child.getRight()) / 2f;
            float cy = (child.getTop() + child.getBottom()) / 2f;
            if (child.getTop() >= parent.getBottom() || child.getBottom() <= parent.getTop()) {
                float startY = cy > py ? parent.getBottom() : parent.getTop();
                float endY = cy > py ? child.getTop() : child.getBottom();
                float midY = (startY + endY) / 2f;
                canvas.drawLine(px, startY, px, midY, edgePaint);
                canvas.drawLine(px, midY, cx, midY, edgePaint);
                canvas.drawLine(cx, midY, cx, endY, edgePaint);
            } else {
                float startX = cx > px ? parent.getRight() : parent.getLeft();
                float endX = cx > px ? child.getLeft() : child.getRight();
                float midX = (startX + endX) / 2f;
                canvas.drawLine(startX, py, midX, py, edgePaint);
                canvas.drawLine(midX, py, midX, cy, edgePaint);
                canvas.drawLine(midX, cy, endX, cy, edgePaint);
            }
        }
    }
}
