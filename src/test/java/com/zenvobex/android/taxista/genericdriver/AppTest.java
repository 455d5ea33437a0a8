/*
 * Base class for the app tests. Before each test it starts a fresh TaxiServer and AppHost; after
 * it, it runs the app for half a second, resets the app's statics and stops the server. Helpers
 * log in through the login screen and wait, by running the host's looper, for screens, dialogs and
 * socket actions the server received. Others read the server's JSON dump for trips and socket
 * opens, inject GPS fixes and read private fields by reflection. Ana and Bruno are the two driver
 * accounts, both used with the demotaxi company.
 */
package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.zenvobex.android.taxista.genericdriver.activity.LoginActivity;
import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.TripDialog;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import taxiserver.TaxiServer;

/**
 * Each test runs the app in its host against a fresh server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	public static final String ANA = "ana@example.com", ANA_PASSWORD = "ana123";
	public static final String BRUNO = "bruno@example.com", BRUNO_PASSWORD = "bruno123";
	public static final String COMPANY = "demotaxi";

	protected TaxiServer server;
	protected AppHost host;

	@Before
	public void startServer() throws Exception {
		// A new server for every test keeps tokens, trips, requests and mails from leaking between
		// tests; the host's constructor also resets the statics.
		server = new TaxiServer();
		server.start();
		host = new AppHost();
	}

	@After
	public void stopServer() throws Exception {
		// Requests still in flight come back while the server is up, not in the next test.
		host.run(500);
		// The reset closes the socket while the server is still up.
		AppHost.reset();
		server.stop();
	}

	/**
	 * Opens a login screen and logs in through it.
	 */
	protected MainActivity loginAs(String email, String password) throws Exception {
		return loginOn(host.launch(LoginActivity.class), email, password);
	}

	/**
	 * Logs in through that login screen and waits for the main screen's socket.
	 */
	protected MainActivity loginOn(LoginActivity login, String email, String password) throws Exception {
		// The fields are filled directly, and the company is always COMPANY.
		login.email.setText(email);
		login.password.setText(password);
		login.company.setText(COMPANY);
		login.findViewById(R.id.login).performClick();
		// Each of the two waits allows 10 s and asserts, so a login that doesn't reach the main
		// screen and an open socket fails right here.
		assertTrue("main screen", host.runUntil(() -> host.top() instanceof MainActivity, 10000));
		assertTrue("socket", host.runUntil(DriverMessageHandler.mConnection::isConnected, 10000));
		return (MainActivity) host.top();
	}

	protected boolean waitFor(Class<? extends Activity> screen) throws Exception {
		return host.runUntil(() -> screen.isInstance(host.top()), 10000);
	}

	/**
	 * Runs the app until the server got a message with that action that passes the test.
	 */
	protected JsonObject await(String action, Predicate<JsonObject> test, long ms) throws Exception {
		// The one-slot array lets the lambda hand the match out; if time runs out it stays null
		// and null is returned.
		final JsonObject[] got = new JsonObject[1];
		host.runUntil(() -> {
			String m;
			// Each check reads the queued messages for the action, without waiting, until none is
			// left or one passes the test.
			while ((m = server.awaitMessage(action, 0)) != null) {
				JsonObject o = JsonParser.parseString(m).getAsJsonObject();
				if (test.test(o)) {
					got[0] = o;
					return true;
				}
			}
			return false;
		}, ms);
		return got[0];
	}

	/**
	 * Looks the trip up by id in a fresh dump and returns null when no trip has that id.
	 */
	protected JsonObject trip(long id) {
		for (JsonElement t : JsonParser.parseString(server.dump()).getAsJsonObject().getAsJsonArray("trips")) {
			if (t.getAsJsonObject().get("id").getAsLong() == id) {
				return t.getAsJsonObject();
			}
		}
		return null;
	}

	protected void fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(10);
		// A GPS fix with 10 m accuracy, stamped now, is delivered through the shadow
		// LocationManager.
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	@SuppressWarnings("unchecked")
	protected static <T> T field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	/** Waits (running the app) for the server to receive that action; its JSON. */
	static JsonObject received(AppTest t, String action) throws Exception {
		String[] m = new String[1];
		// The first message found is kept in m[0], so later checks don't read another one; the
		// test fails after 8 s.
		assertTrue(action, t.host.runUntil(() -> m[0] != null || (m[0] = t.server.awaitMessage(action, 0)) != null, 8000));
		return JsonParser.parseString(m[0]).getAsJsonObject();
	}

	static TripDialog offer(AppTest t) throws Exception {
		// The latest dialog must be a showing TripDialog within 8 s.
		assertTrue("offer", t.host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof TripDialog
				&& ShadowDialog.getLatestDialog().isShowing(), 8000));
		return (TripDialog) ShadowDialog.getLatestDialog();
	}

	static AlertDialog alert(AppTest t, String message) throws Exception {
		// The wait's result is ignored, and the asserts below fail if the latest alert lacks the
		// message; String.valueOf turns a null message into "null".
		t.host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(message), 8000);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("alert " + message, d);
		assertEquals(true, String.valueOf(shadowOf(d).getMessage()).contains(message));
		return d;
	}

	static JsonObject dump(TaxiServer server) {
		return JsonParser.parseString(server.dump()).getAsJsonObject();
	}

	protected List<JsonObject> socketOpens() {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement r : JsonParser.parseString(server.dump()).getAsJsonObject().getAsJsonArray("requests")) {
			// Socket connections appear in the request log with method WS, and their params are
			// returned in order.
			if ("WS".equals(r.getAsJsonObject().get("method").getAsString())) {
				out.add(r.getAsJsonObject().getAsJsonObject("params"));
			}
		}
		return out;
	}
}
