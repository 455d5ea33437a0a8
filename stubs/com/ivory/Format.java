// Stand-in for the ivory service library's Format: JSON to and from objects with Gson.
package com.ivory;

import com.google.gson.Gson;

public class Format {
	private static final Gson GSON = new Gson();

	public static String toJSON(Object o) {
		return GSON.toJson(o);
	}

	public static <T> T fromJSON(String json, Class<T> type) {
		return GSON.fromJson(json, type);
	}
}
