// Stand-in for the Mapbox Navigation SDK (com.mapbox.services.android.navigation), written for this project from its callers.
// Hands the turn-by-turn drive to the device's navigation app, towards the end of the route (or the
// initial camera target when there is no route).
package com.mapbox.services.android.navigation.ui.v5;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.mapbox.core.constants.Constants;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;

import java.util.List;

public final class NavigationLauncher {
    private NavigationLauncher() {
    }

    /**
     * Instead of the SDK's in-app turn-by-turn screen, this sends a view intent to whatever
     * navigation app the device has, passing only the destination, so the rest of the route and
     * shouldSimulateRoute are not passed on.
     */
    public static void startNavigation(Activity activity, NavigationLauncherOptions options) {
        double latitude;
        double longitude;
        if (options.directionsRoute() != null && options.directionsRoute().geometry() != null) {
            List<Point> points = LineString.fromPolyline(options.directionsRoute().geometry(), Constants.PRECISION_6).coordinates();
            Point end = points.get(points.size() - 1);
            latitude = end.latitude();
            longitude = end.longitude();
        } else if (options.initialMapCameraPosition() != null && options.initialMapCameraPosition().target != null) {
            latitude = options.initialMapCameraPosition().target.getLatitude();
            longitude = options.initialMapCameraPosition().target.getLongitude();
        } else {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("google.navigation:q=" + latitude + "," + longitude)));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://www.google.com/maps/dir/?api=1&travelmode=driving&destination=" + latitude + "," + longitude)));
            } catch (ActivityNotFoundException ignored) {
                // No app on the device can show a route.
            }
        }
    }
}
