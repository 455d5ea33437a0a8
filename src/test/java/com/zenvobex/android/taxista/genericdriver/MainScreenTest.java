/*
 * Checks the main screen after login through the shared AppTest harness. Each test logs in with
 * loginAs, works the views directly and moves the host clock forward with host.run or
 * host.runUntil. What the app sends over its socket or HTTP is read back from the server fixture
 * through await, socketOpens and server.dump. ANA's account shows the dispatcher badge and the
 * mic, and BRUNO's account shows neither, so each test picks its driver for the features it needs.
 */
package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvobex.android.taxista.genericdriver.activity.AvailableTripsActivity;
import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.activity.ScheduledActivity;
import com.zenvobex.android.taxista.genericdriver.activity.SettingsActivity;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen, the location push, parking, the badge and the sidebar.
 */
public class MainScreenTest extends AppTest {

	@Test
	public void mainScreenShowsDriverTogglesStateAndTellsGps() throws Exception {
		MainActivity main = loginAs(ANA, ANA_PASSWORD);
		// The fix is set before the run so the first location push carries this latitude, which
		// the OFFLINE push below is matched against.
		fix(-34.61, -58.39);
		// Gives the screen time to follow the socket and the fix before the indicators are read.
		host.run(200);
		assertEquals("Welcome, Ana Perez", main.welcome.getText().toString());
		assertEquals(1, main.connection_state.getDrawable().getLevel());
		assertEquals(1, main.gps_state.getDrawable().getLevel());

		// One press turns a free driver busy; the push that follows must report state OFFLINE, and
		// the next press must report ONLINE.
		main.free.performClick();
		assertEquals("Busy", main.free_busy_text.getText().toString());
		assertEquals(R.drawable.busy_button, shadowOf(main.free.getDrawable()).getCreatedFromResId());
		// assertNotNull fails when no matching push is recorded within 3000 ms.
		assertNotNull(await("driver/PullingTrips", m -> "OFFLINE".equals(m.get("state").getAsString())
				&& m.get("lat").getAsDouble() == -34.61, 3000));
		main.free.performClick();
		assertEquals("Free", main.free_busy_text.getText().toString());
		assertEquals(R.drawable.free_button, shadowOf(main.free.getDrawable()).getCreatedFromResId());
		assertNotNull(await("driver/PullingTrips", m -> "ONLINE".equals(m.get("state").getAsString()), 3000));

		// The indicator's toast holds device and location details; each label is checked as a
		// substring because the serial number and address vary.
		main.gps.performClick();
		String toast = ShadowToast.getTextOfLatestToast();
		for (String part : new String[] {"Version: 1", "S/N: ", "Address: ", "Location: ", "-34.61", "Satellites: "}) {
			assertTrue(toast, toast.contains(part));
		}

		// a screen made again (a rotation) lets go of its wake lock; the new one holds its own
		PowerManager.WakeLock lock = field(main, "mWakeLock");
		// Reads the private mWakeLock field of the first screen so its state can be checked after
		// that screen is gone.
		assertTrue(lock.isHeld());
		// recreate() on the newest controller in host.screens tears the screen down and builds a
		// new instance, which get() returns.
		MainActivity again = (MainActivity) host.screens.get(host.screens.size() - 1).recreate().get();
		// The old screen must release its own lock on teardown, otherwise two locks would stay
		// held.
		assertFalse(lock.isHeld());
		assertTrue(((PowerManager.WakeLock) field(again, "mWakeLock")).isHeld());
	}

	@Test
	public void locationPushConnectsWithQueryPushesEachIntervalAndReconnects() throws Exception {
		// The fix is set before login so the socket's opening query already carries these
		// coordinates.
		fix(-34.62, -58.44);
		loginAs(ANA, ANA_PASSWORD);
		// Each entry is the query of one socket connection, in order; the first is the one opened
		// at login.
		List<JsonObject> opens = socketOpens();
		JsonObject query = opens.get(0);
		// 101 is the driver id the server also uses to address this driver's socket.
		assertEquals("101", query.get("id").getAsString());
		assertEquals(ANA, query.get("email").getAsString());
		assertEquals("-34.62", query.get("lat").getAsString());
		assertEquals("-58.44", query.get("lng").getAsString());
		// Only presence is checked because the token and serial number differ between runs.
		assertTrue(query.has("token") && query.has("serial_number"));

		assertNotNull(await("driver/PullingTrips", m -> true, 7000));
		// Time of the first push; the next one must come more than 3000 ms later, which holds the
		// 5000 ms floor with some slack for timing.
		long first = System.currentTimeMillis();
		assertNotNull(await("driver/PullingTrips", m -> m.get("lng").getAsDouble() == -58.44, 7000));
		assertTrue(System.currentTimeMillis() - first > 3000);

		// Closes the server side of driver 101's socket so the reconnect path runs.
		server.closeDriver("101", 1000);
		// The dropped socket comes back as a second connection.
		assertTrue(host.runUntil(() -> socketOpens().size() == 2 && DriverMessageHandler.mConnection.isConnected(), 8000));
	}


	@Test
	public void parkingShowsNamePositionCutsLongNamesAndHidesAfterLeaving() throws Exception {
		MainActivity main = loginAs(ANA, ANA_PASSWORD);
		// The panel stays hidden until a driver/Parking message arrives.
		assertEquals(View.GONE, main.parkingNotification.getVisibility());
		server.sendToDriver("101", "{action:'driver/Parking', name:'Plaza Once', queue_position:3}");
		assertTrue(host.runUntil(() -> main.parkingNotification.getVisibility() == View.VISIBLE, 3000));
		assertEquals("Plaza Once", main.parkingName.getText().toString());
		assertEquals("3", main.parkingPosition.getText().toString());

		server.sendToDriver("101", "{action:'driver/Parking', name:'Estacion Terminal de Omnibus Retiro', queue_position:2}");
		// The position is waited on because its change proves the second message was handled.
		assertTrue(host.runUntil(() -> "2".equals(main.parkingPosition.getText().toString()), 3000));
		// A long name is cut to its first 22 characters plus three dots, so 25 characters in all.
		assertEquals("Estacion Terminal de O...", main.parkingName.getText().toString());

		// queue_position 0 means the driver left the parking: the position turns to "--" but the
		// panel stays up for a while.
		server.sendToDriver("101", "{action:'driver/Parking', name:'Plaza Once', queue_position:0}");
		assertTrue(host.runUntil(() -> "--".equals(main.parkingPosition.getText().toString()), 3000));
		assertEquals(View.VISIBLE, main.parkingNotification.getVisibility());
		host.run(1500);
		// Still shown after 1500 ms and gone within the next 2000 ms, so it hides somewhere
		// between 1.5 s and 3.5 s after leaving.
		assertEquals(View.VISIBLE, main.parkingNotification.getVisibility());
		assertTrue(host.runUntil(() -> main.parkingNotification.getVisibility() == View.GONE, 2000));
	}

	@Test
	public void dispatcherBadgeCountsPendingTripsAndOpensThem() throws Exception {
		MainActivity main = loginAs(ANA, ANA_PASSWORD);
		// The badge is a menu item whose action view holds the counter text.
		MenuItem badge = field(main, "availableTripsBadge");
		TextView counter = (TextView) badge.getActionView().findViewById(R.id.available_trips_badge_counter);
		// 11 pending regular and corporate trips and 11 pending scheduled ones in the seed
		assertTrue(host.runUntil(() -> badge.isVisible() && "22".equals(counter.getText().toString()), 8000));
		// One more pending REGULAR trip must raise the count from 22 to 23.
		server.newTrip("{type:'REGULAR', placeFrom:{street:'Florida', streetNumber:'1'}, placeTo:{street:'Peru', streetNumber:'2'}}");
		assertTrue(host.runUntil(() -> "23".equals(counter.getText().toString()), 8000));
		// The click is on the view inside the action view, which carries the listener that opens
		// the list.
		badge.getActionView().findViewById(R.id.available_trips_badge).performClick();
		assertTrue(waitFor(AvailableTripsActivity.class));
	}

	@Test
	public void withoutDispatcherOrRadioBadgeSidebarEntryAndMicHide() throws Exception {
		MainActivity main = loginAs(BRUNO, BRUNO_PASSWORD);
		// One second gives any pending-count polling time to start, so the checks below mean it
		// never did.
		host.run(1000);
		MenuItem badge = field(main, "availableTripsBadge");
		assertFalse(badge.isVisible());
		assertEquals(View.GONE, main.findViewById(R.id.available_trips_sidebar).getVisibility());
		assertEquals(View.GONE, main.mic.getVisibility());
		JsonObject count = null;
		// Scans every recorded HTTP request; any call to getCountPendingOperation fails the test,
		// so the count must never be fetched, not just hidden.
		for (JsonElement r : JsonParser.parseString(server.dump()).getAsJsonObject().getAsJsonArray("requests")) {
			if (r.getAsJsonObject().get("path").getAsString().contains("getCountPendingOperation")) {
				count = r.getAsJsonObject();
			}
		}
		assertNull(count);
	}

	@Test
	public void sidebarTogglesFromHomeAndOpensItsScreens() throws Exception {
		MainActivity main = loginAs(ANA, ANA_PASSWORD);
		View sidebar = main.findViewById(R.id.sidebar);
		// entries[i] must open screens[i]; the two arrays are parallel.
		int[] entries = {R.id.sidebar_profile, R.id.sidebar_scheduled, R.id.available_trips_sidebar};
		Class<?>[] screens = {SettingsActivity.class, ScheduledActivity.class, AvailableTripsActivity.class};
		for (int i = 0; i < entries.length; i++) {
			assertEquals(View.GONE, sidebar.getVisibility());
			// The home button opens the sidebar from its closed state.
			shadowOf(main).clickMenuItem(android.R.id.home);
			assertEquals(View.VISIBLE, sidebar.getVisibility());
			sidebar.findViewById(entries[i]).performClick();
			// Copied into a local so the lambda can use it.
			Class<?> screen = screens[i];
			assertTrue(host.runUntil(() -> screen.isInstance(host.top()), 5000));
			assertEquals(View.GONE, sidebar.getVisibility());
			// Finishing the opened screen brings the main screen back closed, which the next round
			// expects.
			host.top().finish();
			assertTrue(waitFor(MainActivity.class));
		}
		// Two taps open and close it again, so home toggles the sidebar rather than only opening
		// it.
		shadowOf(main).clickMenuItem(android.R.id.home);
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertEquals(View.GONE, sidebar.getVisibility());
	}
}
