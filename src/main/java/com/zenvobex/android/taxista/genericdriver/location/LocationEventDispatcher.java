/*
 * Keeps a list of listeners and delivers each fix to every one of them in the order they were
 * added.
 */
package com.zenvobex.android.taxista.genericdriver.location;

import android.location.Location;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the listeners and fires each event to every one of them.
 */
public class LocationEventDispatcher implements LocationSource {

	/**
	 * Copy-on-write, so a listener may add or remove listeners during a dispatch without breaking
	 * the loop; that dispatch still reaches the listeners of its own snapshot.
	 */
	private final List<LocationEventListener> listeners = new CopyOnWriteArrayList<LocationEventListener>();

	@Override
	public void addLocationListener(LocationEventListener listener) {
		// A listener already present, by equals, is not added twice, so it gets each event once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeLocationListener(LocationEventListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void fireChangeEvent(Location location) {
		LocationChangedEvent evt = new LocationChangedEvent(this, location);
		for (LocationEventListener listener : listeners) {
			listener.onLocationChanged(evt);
		}
	}
}
