/*
 * Launches MapsActivity from the activity given to init and returns a picked place to native code.
 * startMapsActivity packs the action, coordinates and label into an intent and starts it on the UI
 * thread under RC_PICK_PLACE. The host must forward results to onActivityResult, which reads the
 * EXTRA_RESULT LatLng and calls haxeOnPlacePicked.
 */
package com.brirario.tabbycat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

public class MapsHelper {

	public static final int RC_PICK_PLACE = 700;
	private static final String TAG = "MapsHelper";

	private static Activity activity;

	/**
	 * Must be called before startMapsActivity, which builds the intent from this activity.
	 */
	public static void init(Activity activity) {
		MapsHelper.activity = activity;
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult:" + requestCode + ", " + resultCode);
		// Cancelled picks and other request codes are ignored, so native code receives no call for
		// them.
		if (requestCode == RC_PICK_PLACE && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				Bundle extras = data.getExtras();
				LatLng result  = (LatLng)extras.get(MapsActivity.EXTRA_RESULT);
				if(result != null){
					haxeOnPlacePicked(result.latitude, result.longitude );
				}

			}
		}
	}

	public static void startMapsActivity(String action, double latitude, double longitude, String label) {
		Log.i(TAG, "Starting map:" + action);
		final Intent intent = new Intent(activity, MapsActivity.class);
		intent.setAction(action);
		intent.putExtra(MapsActivity.EXTRA_LATITUDE, latitude);
		intent.putExtra(MapsActivity.EXTRA_LONGITUDE, longitude);
		intent.putExtra(MapsActivity.EXTRA_LABEL, label);
		Log.i(TAG, "Label = " + label);

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i("Map","runnin");
				activity.startActivityForResult(intent,RC_PICK_PLACE);

			}
		});
	}

	private static native void haxeOnPlacePicked(double latitude, double longitude);
}
