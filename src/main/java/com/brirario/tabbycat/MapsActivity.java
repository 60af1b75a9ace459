/*
 * Shows a map centred on the coordinates passed in the starting intent. Depending on the intent
 * action, it either lets the user pick a location or just views a place. onCreate reads the extras
 * and asks for the map asynchronously. onMapReady then applies the action, places the primary
 * marker with the optional label, and zooms the camera. In pick mode a long press moves the marker
 * and vibrates, and the floating button returns the chosen LatLng as EXTRA_RESULT with RESULT_OK.
 * Pressing back returns RESULT_CANCELED.
 */
package com.brirario.tabbycat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.brirario.bendostum.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {

	public static final String EXTRA_LONGITUDE = "extra.longitude";
	public static final String EXTRA_LATITUDE = "extra.latitude";
	public static final String EXTRA_RESULT = "extra.result";
	public static final String EXTRA_LABEL = "extra.label";

	public static final String ACTION_PICK_LOCATION = "com.brirario.tabbycat.MapsActivity.ACTION_PICK_LOCATION";
	public static final String ACTION_VIEW_PLACE = "com.brirario.tabbycat.MapsActivity.ACTION_VIEW_PLACE";

	private static final String TAG = "MapsActivity";

	private static final int MAP_ZOOM_CONTROLS_ID = 1;
	/**
	 * Zoom level used for the initial camera animation.
	 */
	private static final int DEFAULT_ZOOM = 17;
	private static final int VIBRATION_DURATION = 75;

	private GoogleMap mMap;
	private FloatingActionButton fab;
	private String label;

	private LatLng currentLocation;
	private Marker primaryMarker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maps);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		// getDouble yields 0.0 when an extra is missing, so the map would centre on 0,0.
		double lat = extras.getDouble(EXTRA_LATITUDE);
		double lng = extras.getDouble(EXTRA_LONGITUDE);
		label = extras.getString(EXTRA_LABEL);
		currentLocation = new LatLng(lat, lng);

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);

		fab = (FloatingActionButton) findViewById(R.id.fab);

		// mMap stays null until onMapReady fires, so anything that needs the map, including
		// setAction, is deferred to that callback.
		mapFragment.getMapAsync(this);

		// Move the zoom controls to the top right corner.
		View zoomControls = mapFragment.getView().findViewById(MAP_ZOOM_CONTROLS_ID);
		// The controls are moved only when their parent uses RelativeLayout params; otherwise the
		// default placement is kept.
		if (zoomControls != null && zoomControls.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			Log.i(TAG, "Aligning zoom controls.");
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) zoomControls.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			// Converts 16 dp to pixels; at a display density of 2.0 that is 32 px on each side.
			int x = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
			params.setMargins(x, x, x, x);
		}
		else {
			Log.w(TAG, "Can't align zoom controls.");
		}
	}

	private void setAction(String action) {
		Log.i(TAG, "Action: " + action);

		if (ACTION_PICK_LOCATION.equals(action)) {
			// Installed as the map's long-click listener below, so a long press delivers the
			// pressed LatLng here.
			OnMapSelectionChangeListener listener = new OnMapSelectionChangeListener(OnMapSelectionChangeListener.METHOD_LONG_CLICK) {
				@Override
				public void onSelectionChange(LatLng newPos) {
					// The old marker is removed first so that only one marker is ever shown.
					primaryMarker.remove();
					primaryMarker = mMap.addMarker(new MarkerOptions().position(newPos));

					try {
						Vibrator v = (Vibrator)getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
						v.vibrate(VIBRATION_DURATION);
					}
					catch (SecurityException e) {
						Log.w(TAG, "Cannot vibrate.", e);
					}

					// pickLocation returns this value, so the button sends the last long-pressed
					// point, or the starting point if there was no long press.
					currentLocation = newPos;
				}
			};

			mMap.setOnMapLongClickListener(listener);
			fab.setVisibility(View.VISIBLE);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pickLocation();
				}
			});
		}
		else if (ACTION_VIEW_PLACE.equals(action)) {
			// Any other action, including null, leaves the button as the layout defines it and
			// installs no long-click listener.
			fab.setVisibility(View.INVISIBLE);

		}
	}

	@Override
	public void onBackPressed() {
		cancel();
	}

	private void pickLocation() {
		Intent returnIntent = new Intent();
		// LatLng is Parcelable, so it travels in the result intent and MapsHelper reads it back by
		// the same key.
		returnIntent.putExtra(EXTRA_RESULT, currentLocation);
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}

	private void cancel() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public void onMapReady(GoogleMap map) {
		mMap = map;
		Intent intent = getIntent();

		String action = intent.getAction();
		// setAction runs before primaryMarker exists. Its listener only uses the marker on a later
		// long press, and the marker is set just below.
		setAction(action);

		mMap.getUiSettings().setAllGesturesEnabled(true);
		mMap.getUiSettings().setZoomControlsEnabled(true);

		MarkerOptions mo = new MarkerOptions().position(currentLocation);

		if (label != null) {
			mo.title(label);
		}

		primaryMarker = mMap.addMarker(mo);

		// The label's info window opens only in view mode.
		if (ACTION_VIEW_PLACE.equals(action)) {
			primaryMarker.showInfoWindow();
		}

		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, DEFAULT_ZOOM));
	}
}
