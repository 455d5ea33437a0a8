/*
 * Runs the app from its splash screen with host printing on, for as many seconds as the
 * example.seconds system property gives.
 */
package com.zenvobex.android.taxista.genericdriver;

import com.zenvobex.android.taxista.genericdriver.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, as an install and a tap on the launcher would, and
 * prints each screen that becomes current with the texts it shows. Not part of the test run: see
 * the README (the server stand-in must be running).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		host.print = true;
		host.launch(SplashActivity.class);
		// Long.getLong reads the property and falls back to 10, so 10000 ms by default.
		host.run(Long.getLong("example.seconds", 10) * 1000);
	}
}
