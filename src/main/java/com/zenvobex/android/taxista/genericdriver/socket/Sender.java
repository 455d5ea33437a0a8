/*
 * Holds a sender's name and id, fixed at construction, and matches a login's Credentials against
 * it by id alone; a sender without an id matches nothing.
 */
package com.zenvobex.android.taxista.genericdriver.socket;

import com.zenvobex.android.model.driver.Credentials;

/**
 * The sender of a message, by name and id.
 */
public class Sender {

	private final String name;
	private final String id;

	public Sender(String name, String id) {
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	/**
	 * True when the profile's id is this sender's id.
	 */
	public boolean is(Credentials profile) {
		// When id is set, a null profile throws NullPointerException.
		return id != null && id.equals(profile.id);
	}
}
