/*
 * Holds one DriverState value, and the enum lists the four states a driver can be in.
 */
package com.zenvobex.android.model.driver;

/**
 * The driver's state as pushed to the server.
 */
public class FullDriverState {

	public DriverState state;

	public FullDriverState(DriverState state) {
		this.state = state;
	}

	public enum DriverState {
		ONLINE, OFFLINE, INTRAVEL, SEARCHINGPASSENGER
	}
}
