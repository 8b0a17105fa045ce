// Stand-in for the Mapbox Navigation SDK (com.mapbox.services.android.navigation), written for this project from its callers.
// Answers with the straight line from origin to destination as a one-route DirectionsResponse.
package com.mapbox.services.android.navigation.v5.navigation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.api.directions.v5.DirectionsCriteria;
import com.mapbox.api.directions.v5.models.DirectionsResponse;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.core.constants.Constants;
import com.mapbox.core.exceptions.ServicesException;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import okhttp3.Request;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class NavigationRoute {
    private static final double EARTH_RADIUS_M = 6371008.8;

    private final Point origin;
    private final Point destination;
    private final String profile;
    private final Locale language;

    private NavigationRoute(Builder builder) {
        origin = builder.origin;
        destination = builder.destination;
        profile = builder.profile;
        language = builder.language;
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    /**
     * No request is sent in this stub: the callback gets, on the main thread, one route along the
     * straight great-circle line from origin to destination, unlike the SDK, which asks the Mapbox
     * Directions API for a road route.
     */
    public void getRoute(Callback<DirectionsResponse> callback) {
        new RouteCall().enqueue(callback);
    }

    private DirectionsResponse straightLine() {
        double distance = haversine(origin, destination);
        String geometry = LineString.fromLngLats(Arrays.asList(origin, destination)).toPolyline(Constants.PRECISION_6);
        DirectionsRoute route = DirectionsRoute.builder()
                .distance(distance)
                .duration(distance / speed())
                .geometry(geometry)
                .voiceLanguage(language != null ? language.getLanguage() : null)
                .build();
        List<DirectionsRoute> routes = new ArrayList<>();
        routes.add(route);
        return DirectionsResponse.builder().code("Ok").routes(routes).build();
    }

    // Metres per second for the profile.
    private double speed() {
        if (DirectionsCriteria.PROFILE_WALKING.equals(profile)) {
            return 1.4;
        } else if (DirectionsCriteria.PROFILE_CYCLING.equals(profile)) {
            return 4.2;
        }
        return 13.9;
    }

    private static double haversine(Point a, Point b) {
        double dLat = Math.toRadians(b.latitude() - a.latitude());
        double dLng = Math.toRadians(b.longitude() - a.longitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.latitude())) * Math.cos(Math.toRadians(b.latitude()))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private final class RouteCall implements Call<DirectionsResponse> {
        private boolean executed;
        private boolean canceled;

        /**
         * This call can be executed or enqueued again, unlike Retrofit's calls, which throw
         * IllegalStateException on a second run.
         */
        @Override
        public Response<DirectionsResponse> execute() {
            executed = true;
            return Response.success(straightLine());
        }

        @Override
        public void enqueue(Callback<DirectionsResponse> callback) {
            executed = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!canceled) {
                    callback.onResponse(this, Response.success(straightLine()));
                }
            });
        }

        @Override
        public boolean isExecuted() {
            return executed;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public Call<DirectionsResponse> clone() {
            return new RouteCall();
        }

        @Override
        public Request request() {
            return new Request.Builder().url("https://api.mapbox.com/directions/v5/mapbox/" + profile + "/"
                    + origin.longitude() + "," + origin.latitude() + ";"
                    + destination.longitude() + "," + destination.latitude()).build();
        }

        @Override
        public Timeout timeout() {
            return Timeout.NONE;
        }
    }

    public static final class Builder {
        private Point origin;
        private Point destination;
        private String profile = DirectionsCriteria.PROFILE_DRIVING_TRAFFIC;
        private Locale language;

        /**
         * Ignored here, unlike the SDK, which sends the token with the Directions API request.
         */
        public Builder accessToken(String accessToken) {
            return this;
        }

        public Builder origin(Point origin) {
            this.origin = origin;
            return this;
        }

        public Builder destination(Point destination) {
            this.destination = destination;
            return this;
        }

        public Builder profile(String profile) {
            this.profile = profile;
            return this;
        }

        /**
         * Ignored here; the SDK requests alternative routes from the Directions API when this is
         * true.
         */
        public Builder alternatives(Boolean alternatives) {
            return this;
        }

        public Builder language(Locale language) {
            this.language = language;
            return this;
        }

        public Builder voiceUnits(String voiceUnits) {
            return this;
        }

        public NavigationRoute build() {
            if (origin == null || destination == null) {
                throw new ServicesException("A route needs an origin and a destination.");
            }
            return new NavigationRoute(this);
        }
    }
}
