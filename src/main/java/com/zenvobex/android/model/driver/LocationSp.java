/*
 * A position whose latitude and longitude are kept as text, so that it can be serialized and read
 * back whole.
 */
package com.zenvobex.android.model.driver;

import java.io.Serializable;

/**
 * The stored position, kept as strings.
 */
public class LocationSp implements Serializable {

	private static final long serialVersionUID = 1L;

	private String lat;
	private String lng;

	public LocationSp() {
		// Both values start as empty strings rather than null, so getLat and getLng never return
		// null for a new instance.
		this("", "");
	}

	public LocationSp(String lat, String lng) {
		this.lat = lat;
		this.lng = lng;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}
}
