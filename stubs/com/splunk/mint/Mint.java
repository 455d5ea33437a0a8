// Stand-in for the Splunk MINT crash-reporting SDK: sessions, events and exceptions go to android.util.Log.
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public class Mint {
	private static final String TAG = "Mint";

	/**
	 * The apiKey is ignored, unlike in MINT.
	 */
	public static void initAndStartSession(Context context, String apiKey) {
		Log.i(TAG, "session started");
	}

	public static void logEvent(String event) {
		Log.i(TAG, event);
	}

	public static void logException(Throwable e) {
		Log.w(TAG, "exception", e);
	}
}
