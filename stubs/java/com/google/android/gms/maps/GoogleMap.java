// Stand-in for Google Maps' GoogleMap: keeps its markers and camera (moved at once, no animation) and passes clicks and
// long presses on SupportMapFragment's placeholder view, as points around the camera target, to its listeners.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnMapClickListener clickListener;
    private OnMapLongClickListener longClickListener;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        camera = update.position;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * No such accessor exists on Google Maps' GoogleMap; here it exposes the markers added so far.
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    // The point dx, dy pixels from the view's centre: 360 / (256 * 2^zoom) degrees per pixel, north up.
    LatLng pointAt(float dx, float dy) {
        // Latitude is treated like longitude, linear in pixels, whereas Google Maps' Mercator
        // projection spans fewer degrees of latitude per pixel away from the equator.
        double degreesPerPixel = 360 / (256 * Math.pow(2, camera.zoom));
        return new LatLng(camera.target.latitude - dy * degreesPerPixel, camera.target.longitude + dx * degreesPerPixel);
    }

    void click(float dx, float dy) {
        if (clickListener != null) {
            clickListener.onMapClick(pointAt(dx, dy));
        }
    }

    void longClick(float dx, float dy) {
        if (longClickListener != null) {
            longClickListener.onMapLongClick(pointAt(dx, dy));
        }
    }
}
