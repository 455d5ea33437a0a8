/*
 * Holds one trip row as filled from JSON by field name, so the field names must match the server's
 * keys. It is Serializable, with its nested Place, so a whole row can travel as an intent extra.
 * The enum maps by constant name, and the status is kept as plain text, with "PENDING" tested for
 * elsewhere.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import java.io.Serializable;

/**
 * A row of the trip lists, read with Gson.
 */
public class HistoryItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Type {
		REGULAR, CORPORATE, SCHEDULED
	}

	public static class Place implements Serializable {

		private static final long serialVersionUID = 1L;

		private String street;
		private String streetNumber;

		public String getStreet() {
			return street;
		}

		public String getStreetNumber() {
			return streetNumber;
		}
	}

	private long id;
	private String createdDate;
	private String executionTime;
	private Type type;
	private String status;
	private String comments;
	private Place placeFrom;
	private Place placeTo;

	public long getId() {
		return id;
	}

	public String getCreatedDate() {
		return createdDate;
	}

	public String getExecutionTime() {
		return executionTime;
	}

	public Type getType() {
		return type;
	}

	public String getStatus() {
		return status;
	}

	public String getComments() {
		return comments;
	}

	public Place getPlaceFrom() {
		return placeFrom;
	}

	public Place getPlaceTo() {
		return placeTo;
	}
}
