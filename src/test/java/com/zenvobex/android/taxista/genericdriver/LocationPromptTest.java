/*
 * Tests the prompt the trip screen shows when GPS and network location are both off. A helper logs
 * in as Bruno, disables both providers, has the server offer a trip and accepts it, then expects a
 * showing alert titled "Location is off". One test presses the positive button and expects a
 * location-settings intent to leave the app. The other presses the negative button and expects the
 * dialog gone with the trip screen still on top.
 */
package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import com.zenvobex.android.taxista.genericdriver.activity.TripActivity;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.TripDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * With location off, the trip screen prompts for the location settings.
 */
public class LocationPromptTest extends AppTest {

	private AlertDialog openTripWithLocationOff() throws Exception {
		loginAs(BRUNO, BRUNO_PASSWORD);
		ShadowLocationManager location = shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE));
		// Both providers are disabled before the offer, so the trip screen finds location off when
		// it opens.
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		server.newTrip("{}");
		assertTrue("offer", host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof TripDialog, 10000));
		((TripDialog) ShadowDialog.getLatestDialog()).accept.performClick();
		assertTrue("trip screen", waitFor(TripActivity.class));
		// The prompt must already be showing once the trip screen is on top.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertEquals("Location is off", String.valueOf(shadowOf(prompt).getTitle()));
		return prompt;
	}

	@Test
	public void settingsButtonOpensLocationSettings() throws Exception {
		AlertDialog prompt = openTripWithLocationOff();
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The settings intent leaves the app, so AppHost records it in external instead of
		// launching a screen.
		assertTrue("settings opened", host.runUntil(() -> !host.external.isEmpty(), 2000));
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, host.external.get(0).getAction());
	}

	@Test
	public void cancelButtonCloses() throws Exception {
		AlertDialog prompt = openTripWithLocationOff();
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs the looper briefly so the dismissal takes effect before the checks.
		host.run(100);
		assertFalse(prompt.isShowing());
		assertTrue(host.top() instanceof TripActivity);
	}
}
