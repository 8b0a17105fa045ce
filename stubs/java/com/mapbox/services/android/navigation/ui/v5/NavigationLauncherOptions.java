// Stand-in for the Mapbox Navigation SDK (com.mapbox.services.android.navigation), written for this project from its callers.
package com.mapbox.services.android.navigation.ui.v5;

import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.mapboxsdk.camera.CameraPosition;

public final class NavigationLauncherOptions {
    private final DirectionsRoute directionsRoute;
    private final CameraPosition initialMapCameraPosition;
    /**
     * Only kept here, since the launcher in this stub never reads it, whereas the SDK's navigation
     * screen replays the route with simulated locations when it is true.
     */
    private final boolean shouldSimulateRoute;

    private NavigationLauncherOptions(Builder builder) {
        directionsRoute = builder.directionsRoute;
        initialMapCameraPosition = builder.initialMapCameraPosition;
        shouldSimulateRoute = builder.shouldSimulateRoute;
    }

    public static Builder builder() {
        return new Builder();
    }

    public DirectionsRoute directionsRoute() {
        return directionsRoute;
    }

    public CameraPosition initialMapCameraPosition() {
        return initialMapCameraPosition;
    }

    public boolean shouldSimulateRoute() {
        return shouldSimulateRoute;
    }

    public static final class Builder {
        private DirectionsRoute directionsRoute;
        private CameraPosition initialMapCameraPosition;
        private boolean shouldSimulateRoute;

        public Builder directionsRoute(DirectionsRoute directionsRoute) {
            this.directionsRoute = directionsRoute;
            return this;
        }

        public Builder initialMapCameraPosition(CameraPosition initialMapCameraPosition) {
            this.initialMapCameraPosition = initialMapCameraPosition;
            return this;
        }

        public Builder shouldSimulateRoute(boolean shouldSimulateRoute) {
            this.shouldSimulateRoute = shouldSimulateRoute;
            return this;
        }

        public NavigationLauncherOptions build() {
            return new NavigationLauncherOptions(this);
        }
    }
}
