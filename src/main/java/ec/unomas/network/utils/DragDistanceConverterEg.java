/*
 * Gives the pull-to-refresh layout a drag converter that scales the finger's travel by a fixed
 * factor.
 */
package ec.unomas.network.utils;

import com.dinuscxj.refresh.IDragDistanceConverter;

/**
 * The refresh indicator follows the finger at half speed.
 */
public class DragDistanceConverterEg implements IDragDistanceConverter {

    @Override
    public float convert(float scrollDistance, float refreshDistance) {
        // refreshDistance is not used: a 200 px drag always moves the indicator 100 px.
        return scrollDistance * 0.5f;
    }
}
