// Stand-in for the BugSense crash reporter: exceptions go to android.util.Log.
package com.bugsense.trace;

import android.util.Log;

public class BugSenseHandler {
	public static void sendException(Exception e) {
		Log.w("BugSense", "exception", e);
	}
}
