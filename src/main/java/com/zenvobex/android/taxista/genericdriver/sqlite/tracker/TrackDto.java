/*
 * Carries one tracked position as three plain strings through getters and setters, with no parsing
 * or checks, so every field stays null until it is set.
 */
package com.zenvobex.android.taxista.genericdriver.sqlite.tracker;

/**
 * One tracked position: creation date, latitude and longitude.
 */
public class TrackDto {

	private String creationDate;
	private String latitude;
	private String longitude;

	public String getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
}
