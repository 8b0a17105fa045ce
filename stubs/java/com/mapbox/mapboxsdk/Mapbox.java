// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written for this project from its callers.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
    private static Mapbox instance;

    private String accessToken;

    private Mapbox(String accessToken) {
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null) {
            instance = new Mapbox(accessToken);
        } else {
            instance.accessToken = accessToken;
        }
        return instance;
    }

    public static synchronized String getAccessToken() {
        // Gives null before getInstance, unlike Mapbox, which throws.
        return instance != null ? instance.accessToken : null;
    }
}
