/*
 * Receives both click and long-click events from a GoogleMap and forwards the tapped position to
 * the subclass's onSelectionChange only for the gesture chosen at construction. The other gesture
 * is just logged. A selectionMethod other than 0 or 1 makes neither gesture select.
 */
package com.brirario.tabbycat;

import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

abstract class OnMapSelectionChangeListener implements GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener {

    private static final String TAG = "MapsActivity.Listener";

    public static final int METHOD_CLICK         = 0;
    public static final int METHOD_LONG_CLICK    = 1;

    private int selectionMethod;

    public abstract void onSelectionChange (LatLng latlng);

    public OnMapSelectionChangeListener (int selectionMethod) {
        this.selectionMethod = selectionMethod;
    }

    @Override
    public void onMapClick (LatLng latLng) {
        Log.i(TAG, "Clicked on: " + latLng.toString());
        if (selectionMethod == METHOD_CLICK)
            onSelectionChange(latLng);
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        Log.i(TAG, "Long clicked on: " + latLng.toString());
        if (selectionMethod == METHOD_LONG_CLICK)
            onSelectionChange(latLng);
    }
}
