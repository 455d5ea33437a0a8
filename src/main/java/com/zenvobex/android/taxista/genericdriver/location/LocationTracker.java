/*
 * Turns the Android LocationManager's updates into LocationChangedEvents for the listeners it
 * registers. bind must run before connect, since connect needs the manager and settings that bind
 * creates. Each fix from either provider is stored as the last location and then passed to the
 * dispatcher. getLocation can also fall back to the providers' last known locations before any fix
 * arrives.
 */
package com.zenvobex.android.taxista.genericdriver.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

/**
 * Follows the GPS and network providers that are on, keeps the last fix and fires a
 * LocationChangedEvent on each one.
 */
public class LocationTracker implements LocationSource, LocationListener {

	private static final String TAG = "LocationTracker";
	/**
	 * Updates come at most every 5000 ms, and a distance of 0 m adds no movement limit on top of
	 * that.
	 */
	private static final long MIN_TIME_MS = 5000;
	private static final float MIN_DISTANCE_M = 0;

	private final LocationEventDispatcher dispatcher = new LocationEventDispatcher();
	private LocationManager manager;
	private LocationSettings settings;
	/**
	 * Volatile because it is written by callbacks on the main looper and may be read from other
	 * threads.
	 */
	private volatile Location lastLocation;
	private boolean connected;

	public void bind(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		settings = new LocationSettings(context);
	}

	public void connect() {
		// Only providers on at this moment are requested; one turned on later is not picked up by
		// this method.
		if (settings.isGPSEnabled()) {
			request(LocationManager.GPS_PROVIDER);
		}
		if (settings.isNetworkEnabled()) {
			request(LocationManager.NETWORK_PROVIDER);
		}
		// Set even when no provider was on, or when a request was refused for lack of permission.
		connected = true;
	}

	private void request(String provider) {
		try {
			// Callbacks go to the main looper whatever thread calls connect.
			manager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
		} catch (SecurityException e) {
			Log.w(TAG, "No permission for " + provider, e);
		}
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * The last fix, or the last known location of an enabled provider when none came yet.
	 */
	public Location getLocation() {
		// Before bind, settings is null, so this returns the stored value, which is null unless a
		// fix has come in. GPS is tried first, and the network only when GPS gives nothing.
		if (lastLocation == null && settings != null) {
			try {
				if (settings.isGPSEnabled()) {
					lastLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
				if (lastLocation == null && settings.isNetworkEnabled()) {
					lastLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
			} catch (SecurityException e) {
				Log.w(TAG, "No permission for the last known location", e);
			}
		}
		return lastLocation;
	}

	@Override
	public void onLocationChanged(Location location) {
		// The fix is stored before listeners run, so a listener calling getLocation sees it.
		lastLocation = location;
		fireChangeEvent(location);
	}

	@Override
	public void addLocationListener(LocationEventListener listener) {
		dispatcher.addLocationListener(listener);
	}

	@Override
	public void removeLocationListener(LocationEventListener listener) {
		dispatcher.removeLocationListener(listener);
	}

	@Override
	public void fireChangeEvent(Location location) {
		dispatcher.fireChangeEvent(location);
	}
}
