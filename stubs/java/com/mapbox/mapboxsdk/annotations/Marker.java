// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written for this project from its callers.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public class Marker {
    private LatLng position;
    private Icon icon;
    private String title;
    private String snippet;
    private MapboxMap mapboxMap;

    Marker(LatLng position, Icon icon, String title, String snippet) {
        this.position = position;
        this.icon = icon;
        this.title = title;
        this.snippet = snippet;
    }

    public void setMapboxMap(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        update();
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
        update();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        update();
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
        update();
    }

    public void remove() {
        if (mapboxMap != null) {
            mapboxMap.removeMarker(this);
        }
    }

    private void update() {
        if (mapboxMap != null) {
            mapboxMap.updateMarker(this);
        }
    }
}
