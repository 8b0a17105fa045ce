// Stand-in for the Mapbox Navigation SDK (com.mapbox.services.android.navigation), written for this project from its callers.
package com.mapbox.services.android.navigation.v5.utils;

import android.content.Context;
import android.os.Build;

import com.mapbox.api.directions.v5.DirectionsCriteria;

import java.util.Locale;

public class LocaleUtils {

    public Locale inferDeviceLocale(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        }
        return context.getResources().getConfiguration().locale;
    }

    // Imperial units in the United States, Liberia and Myanmar, metric elsewhere.
    public String getUnitTypeForDeviceLocale(Context context) {
        String country = inferDeviceLocale(context).getCountry();
        if ("US".equals(country) || "LR".equals(country) || "MM".equals(country)) {
            return DirectionsCriteria.IMPERIAL;
        }
        return DirectionsCriteria.METRIC;
    }
}
