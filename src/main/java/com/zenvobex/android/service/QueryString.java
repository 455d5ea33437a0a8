/*
 * Builds a query string pair by pair, encoding each name and value with URLEncoder in UTF-8. For
 * example, new QueryString("a", "x y") then add("b", null) gives "a=x+y&b=".
 */
package com.zenvobex.android.service;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds a URL-encoded query: "name=value&name=value". A null value is sent empty.
 */
public class QueryString {

	private final StringBuilder query = new StringBuilder();

	public QueryString(String name, String value) {
		add(name, value);
	}

	public void add(String name, String value) {
		// The constructor always adds the first pair, so '&' only ever goes between pairs and
		// never leads the string.
		if (query.length() > 0) {
			query.append('&');
		}
		query.append(encode(name)).append('=').append(encode(value));
	}

	private static String encode(String s) {
		if (s == null) {
			return "";
		}
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every JVM must support UTF-8, so this checked exception is only rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return query.toString();
	}
}
