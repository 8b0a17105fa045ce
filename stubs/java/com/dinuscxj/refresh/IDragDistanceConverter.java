// Stand-in for RecyclerRefreshLayout (com.dinuscxj.refresh), written for this project from its callers.
package com.dinuscxj.refresh;

public interface IDragDistanceConverter {
    float convert(float scrollDistance, float refreshDistance);
}
