// Stand-in for RecyclerRefreshLayout (com.dinuscxj.refresh), written for this project from its callers.
// Built on androidx SwipeRefreshLayout: it wraps one child and shows the refresh spinner.
package com.dinuscxj.refresh;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class RecyclerRefreshLayout extends SwipeRefreshLayout {

    public interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
    }

    private static final int REFRESH_DISTANCE_DP = 64;

    private IDragDistanceConverter dragDistanceConverter;

    public RecyclerRefreshLayout(Context context) {
        this(context, null);
    }

    public RecyclerRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // The spinner triggers once the converted drag distance reaches the refresh distance, so the
    // finger distance that does so becomes SwipeRefreshLayout's trigger distance.
    public void setDragDistanceConverter(IDragDistanceConverter converter) {
        dragDistanceConverter = converter;
        float density = getResources().getDisplayMetrics().density;
        float refreshDistance = REFRESH_DISTANCE_DP * density;
        float scrollDistance = refreshDistance;
        if (converter != null) {
            scrollDistance = density;
            while (scrollDistance < refreshDistance * 10
                    && converter.convert(scrollDistance, refreshDistance) < refreshDistance) {
                scrollDistance += density;
            }
        }
        // The library converts every drag move to place the spinner; here the converter only fixes
        // this trigger distance, searched up to ten refresh distances.
        setDistanceToTriggerSync((int) scrollDistance);
    }

    public IDragDistanceConverter getDragDistanceConverter() {
        return dragDistanceConverter;
    }
}
