/*
 * Checks how the splash screen routes by the stored session and what login does on refusal and
 * success. The session lives in the SharedPreferences file named after DriverServiceImpl. relaunch
 * stands for a cold start: it tears down every screen and service and resets the app's singletons
 * before launching the splash again.
 */
package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import com.zenvobex.android.service.DriverServiceImpl;
import com.zenvobex.android.taxista.genericdriver.activity.LoginActivity;
import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.activity.SplashActivity;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starting the app and logging in.
 */
public class StartLoginTest extends AppTest {

	/**
	 * Opens the private (mode 0) preferences file named after DriverServiceImpl's class, where the
	 * session is stored.
	 */
	static SharedPreferences prefs(AppHost host) {
		return host.app.getSharedPreferences(DriverServiceImpl.class.getName(), 0);
	}

	/** Closes every screen and service, forgets the app's singletons and taps the launcher again. */
	private void relaunch() throws Exception {
		for (ActivityController<?> screen : host.screens) {
			screen.get().finish();
		}
		// Services are destroyed and the map cleared so the next launch starts them anew.
		for (ServiceController<?> service : host.services.values()) {
			service.destroy();
		}
		host.services.clear();
		// Lets the teardown run before the singletons are reset.
		host.run(200);
		// Without the reset the next start would still see this run's state.
		AppHost.reset();
		host.launch(SplashActivity.class);
	}

	@Test
	public void splashRoutesByStoredSession() throws Exception {
		host.launch(SplashActivity.class);
		host.run(600);
		// At 600 ms the splash must still be on screen.
		assertTrue("splash for about 1 s", host.top() instanceof SplashActivity);
		// the driver steps away and comes back: the splash leaves once
		host.screens.get(0).pause().resume();
		assertTrue("fresh install: login", waitFor(LoginActivity.class));
		host.run(1000);
		assertEquals(1, host.screens.stream().filter(c -> c.get() instanceof LoginActivity).count());

		loginAs(ANA, ANA_PASSWORD);
		relaunch();
		assertTrue("stored credentials: main", waitFor(MainActivity.class));
		// The stored credentials must also bring up the socket.
		assertTrue(host.runUntil(DriverMessageHandler.mConnection::isConnected, 10000));

		// The stored password no longer matches: the server answers 104.
		prefs(host).edit().putString("password", "changed").commit();
		relaunch();
		assertTrue("refused: login", waitFor(LoginActivity.class));
		// A refused stored login must clear the stored session.
		assertFalse("stored session cleared", prefs(host).contains("email"));
	}

	@Test
	public void refusedLoginSaysWhyAndStays() throws Exception {
		LoginActivity login = host.launch(LoginActivity.class);
		login.email.setText(ANA);
		login.password.setText("wrong");
		login.company.setText(COMPANY);
		login.findViewById(R.id.login).performClick();
		String why = login.getString(R.string.login_failed);
		// Polls up to 10 s for the latest dialog to be showing with the login_failed message.
		assertTrue("says why", host.runUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && why.equals(String.valueOf(shadowOf(d).getMessage()));
		}, 10000));
		assertEquals(login, host.top());
		// A failed login stores no token.
		assertFalse(prefs(host).contains("token"));

		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		login.password.setText(ANA_PASSWORD);
		login.findViewById(R.id.login).performClick();
		assertTrue("main", waitFor(MainActivity.class));
		assertEquals(ANA, prefs(host).getString("email", null));
		// The stored token must be a key of the server's token map.
		assertTrue("token stored", dump(server).getAsJsonObject("tokens").has(prefs(host).getString("token", "none")));
	}
}
