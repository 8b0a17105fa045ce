// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written for this project from its callers.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.GeoJson;
import com.mapbox.geojson.Geometry;

public class GeoJsonSource extends Source {
    private GeoJson geoJson;

    public GeoJsonSource(String id) {
        super(id);
    }

    public void setGeoJson(FeatureCollection featureCollection) {
        geoJson = featureCollection;
    }

    public void setGeoJson(Geometry geometry) {
        geoJson = geometry;
    }

    public GeoJson getGeoJson() {
        return geoJson;
    }
}
