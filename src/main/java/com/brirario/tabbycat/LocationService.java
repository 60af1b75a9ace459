/*
 * Keeps one listener registered with the platform LocationManager and forwards each fix to native
 * code through nativeOnLocationUpdate. Static start passes a Runnable and the fine-location
 * permission to AndroidUtils.runWithPermissionsAsync; the Runnable runs startService on the UI
 * thread. startService picks a provider, registers for updates, and first reports the last known
 * location. onStop and onStart pause and resume updates through the suspended flag. The listener
 * restarts the service when a better provider becomes enabled or the current one is disabled.
 */
package com.brirario.tabbycat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

public class LocationService {
	public static final int LOCATION_PERMISSION_REQUEST = 100;
	public static final String TAG = "LocationService";

	private static Activity main = null;
	/**
	 * Minimum time in milliseconds and distance in metres between updates, passed to
	 * requestLocationUpdates.
	 */
	private static long MIN_TIME = 5000;
	private static float MIN_DISTANCE = 10;
	private static LocationService instance = null;

	private LocationManager locationManager;
	private LocationListener locationListener;
	private String provider;
	private Location lastLocation;
	private boolean running = false;
	private boolean suspended = false;

	private List<LocationListener> listeners;

	/**
	 * Criteria for getBestProvider: fine accuracy, no cost, medium power, no altitude or speed.
	 */
	private static final Criteria locationCriteria = new Criteria();
	static {
		locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
		locationCriteria.setCostAllowed(false);
		locationCriteria.setAltitudeRequired(false);
		locationCriteria.setSpeedRequired(false);
		locationCriteria.setPowerRequirement(Criteria.POWER_MEDIUM);
	}

	public static LocationService getLocationService() {
		if (instance == null) {
			instance = new LocationService();
		}
		return instance;
	}

	private LocationService() {
		main = GameActivity.I;
		locationManager = (LocationManager)main.getSystemService(Context.LOCATION_SERVICE);
		locationListener = new MyLocationListener();
	}

	public String getProvider() {
		return provider;
	}

	public boolean startService() {
		boolean registered = true;

		// If the service is already running it returns true without touching the registration.
		if (!running) {
			registered = false;
			try {
				Log.i(TAG, "Starting service...");
				provider = getBestAvailableProvider();
				Log.i(TAG, "Got best available provider, value:" + provider);

				// With no enabled provider it returns false and running stays false.
				if (provider == null) {
					return false;
				}

				locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, locationListener);
				lastLocation = locationManager.getLastKnownLocation(provider);

				// Report the cached location with the worst possible accuracy.
				if (lastLocation != null) {
					// The location is copied before its accuracy is changed, so the object
					// returned by the manager is left unchanged.
					lastLocation = new Location(lastLocation);
					lastLocation.setAccuracy(Float.MAX_VALUE);
					onLocationUpdate(lastLocation);
				}

				registered = true;
				running = true;
			} catch (SecurityException e) {
				Log.w(TAG, "Location service unavailable");
			}

			Log.i(TAG, "Service has been started successfully.");
			Log.i(TAG, "Provider: " + provider);
		}

		return registered;
	}

	public void stopService() {
		try {
			locationManager.removeUpdates(locationListener);
			running = false;
		} catch (SecurityException e) {
			Log.w("stopService()", "SecurityException: " + e.getMessage());
		}
	}

	/**
	 * @return 1 if the first provider is better (more accurate) than second,
	 *         0 if they are of same quality, and -1 if the first is worse (less accurate) than the second.
	 */
	public static int compareProviders(String provider1, String provider2) {
		final int t1 = getProviderIntValue(provider1);
		final int t2 = getProviderIntValue(provider2);
		// Uses the ranks from getProviderIntValue: gps against network gives compare(3,2)=1. An
		// unknown or null provider ranks -1, so any named provider beats it.
		return Integer.compare(t1, t2);
	}

	/**
	 * Int value of the given provider: higher is better.
	 */
	private static int getProviderIntValue(String provider) {
		int value = -1;
		if (LocationManager.GPS_PROVIDER.equals(provider))
			value = 3;
		else if (LocationManager.NETWORK_PROVIDER.equals(provider))
			value = 2;
		else if (LocationManager.PASSIVE_PROVIDER.equals(provider))
			value = 1;
		return value;
	}

	public boolean restartService() {
		stopService();
		return startService();
	}

	public boolean isRunning() {
		return running;
	}

	public boolean isSuspended() {
		return suspended;
	}

	/**
	 * The native callback runs on an AsyncTask background thread, not on the thread that delivered
	 * the fix.
	 */
	private void onLocationUpdate(final Location location) {
		Log.i(TAG, "Location is updated. Calling native callback...");

		new AsyncTask<Void, Void, Void>() {
			@Override protected Void doInBackground(Void... voids) {
				nativeOnLocationUpdate(location.getLatitude(), location.getLongitude(), location.getAccuracy());
				return null;
			}
		}
		.execute();
	}

	public Location getLastLocation() {
		return lastLocation;
	}

	public static void onStart() {
		LocationService service = getLocationService();
		// Restarts only if onStop suspended the service; a service the caller stopped stays
		// stopped.
		if (service.suspended) {
			start();
			service.suspended = false;
		}
	}

	public static void onStop() {
		LocationService service = getLocationService();
		if (service.running && !service.suspended) {
			stop();
			service.suspended = true;
		}
	}

	private String getBestAvailableProvider() {
		// Passing true limits the choice to enabled providers. The fallback takes the first
		// enabled provider in getAllProviders order, and the result is null if none is enabled.
		String provider = locationManager.getBestProvider(locationCriteria, true);

		if (provider == null) {
			List<String> providers = locationManager.getAllProviders();

			for (String p : providers) {
				if (locationManager.isProviderEnabled(p)) {
					provider = p;
					break;
				}
			}
		}

		return provider;
	}

	public static boolean start() {
		final LocationService service = getLocationService();

		// Returns true at once; whether startService succeeds is only logged, not reported to the
		// caller.
		AndroidUtils.runWithPermissionsAsync(new Runnable() {
			@Override public void run() {
				main.runOnUiThread(new Runnable() {
					@Override public void run() {
						try {
							service.startService();

						} catch (Exception e) {
							Log.e(TAG, "Error occurred while starting location service.", e);
						}
					}
				});
			}
		}, Manifest.permission.ACCESS_FINE_LOCATION);
		return true;
	}

	public static void stop() {
		getLocationService().stopService();
	}

	public static boolean restart() {
		stop();
		return start();
	}

	public static Location getLocation() {
		return getLocationService().getLastLocation();
	}

	public native void nativeOnLocationUpdate(double lat, double lng, double accuracy);

	private class MyLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location newLoc) {
			// Native code receives the raw fix; unlike the startup report, its accuracy is not
			// overridden.
			onLocationUpdate(newLoc);
			lastLocation = newLoc;
		}

		@Override
		public void onStatusChanged(String s, int i, Bundle b) {}

		@Override
		public void onProviderEnabled(String provider) {
			final String message = String.format("Provider %s enabled", provider);
			Log.i("LocationListener", message);
			// Restarts only for a strictly higher rank. For example, network is current and gps
			// becomes enabled: 3 against 2 gives 1, and startService picks the best provider
			// again.
			if (provider != null && compareProviders(provider, LocationService.this.provider) == 1) {
				LocationService.this.restartService();
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			final String message = String.format("Provider %s disabled", provider);
			Log.i("LocationListener", message);
			// Restarting when the active provider goes away lets startService choose another one,
			// or stop with false if none is left.
			if (provider != null && provider.equals(LocationService.this.provider)) {
				LocationService.this.restartService();
			}
		}
	}
}
