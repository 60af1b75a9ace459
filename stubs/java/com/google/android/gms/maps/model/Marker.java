// Stand-in for Google Maps' Marker: a marker on a GoogleMap (held in the map's marker list, which remove() takes it off);
// at most one marker of a map shows its info window.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> mapMarkers;
    private final LatLng position;
    private final String title;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        this.position = options.position;
        this.title = options.title;
        this.mapMarkers = mapMarkers;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void showInfoWindow() {
        for (Marker m : mapMarkers) {
            m.infoWindowShown = false;
        }
        infoWindowShown = mapMarkers.contains(this);
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        infoWindowShown = false;
        mapMarkers.remove(this);
    }
}
