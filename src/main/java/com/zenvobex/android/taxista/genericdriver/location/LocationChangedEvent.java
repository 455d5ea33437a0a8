/*
 * Carries one location fix from a source to its listeners. The location is transient because
 * EventObject is Serializable and Location is not, so after deserialization getLocation returns
 * null.
 */
package com.zenvobex.android.taxista.genericdriver.location;

import android.location.Location;

import java.util.EventObject;

/**
 * A new location fix.
 */
public class LocationChangedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final transient Location location;

	public LocationChangedEvent(Object source, Location location) {
		super(source);
		this.location = location;
	}

	public Location getLocation() {
		return location;
	}
}
