/*
 * Checks the trip screen from an accepted offer to its end by finishing, cancelling or paying,
 * together with its details, passenger messages, map, directions and call. startTrip logs in, has
 * the server create a trip and keeps its operation id in opid. send puts that id in place of OPID
 * in server messages, and assertions compare it with the app's outgoing messages. Step buttons
 * send socket messages, and the server's replies switch which button set is visible. Dialogs and
 * toasts are found through Robolectric shadows, and launched outside intents through
 * host.external.
 */
package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.model.driver.FullDriverState;
import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.activity.TripActivity;
import com.zenvobex.android.taxista.genericdriver.activity.TripActivityController;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.InTransactionDialog;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A trip's flow, its amount, details, messages, directions and calling, and its map.
 */
public class TripFlowTest extends AppTest {
	/**
	 * Set by startTrip; send and answerAmount use it, so they are only meaningful after startTrip.
	 */
	private long opid;

	/** Logs in, has the server offer the trip, accepts it and returns the trip screen. */
	private TripActivity startTrip(String email, String password, String trip) throws Exception {
		loginAs(email, password);
		// newTrip returns the operation id of the trip it creates.
		opid = server.newTrip(trip);
		offer(this).accept.performClick();
		assertTrue(waitFor(TripActivity.class));
		return (TripActivity) host.top();
	}

	private boolean shown(View set) throws Exception {
		// Polls up to 8 s for the view to become visible.
		return host.runUntil(() -> set.getVisibility() == View.VISIBLE, 8000);
	}

	private void send(String driver, String json) throws Exception {
		// Replaces every OPID with the current id, fails when the message is not delivered, then
		// gives the app 300 ms to handle it.
		assertTrue(server.sendToDriver(driver, json.replace("OPID", String.valueOf(opid))));
		host.run(300);
	}

	private AlertDialog amountDialog() throws Exception {
		// Matches the latest alert only while it is showing with the set_amount title, so an
		// earlier dialog is never taken for it.
		assertTrue("amount asked", host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& host.app.getString(R.string.set_amount_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), 8000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void answerAmount(AlertDialog dialog, String amount) throws Exception {
		((EditText) shadowOf(dialog).getView()).setText(amount);
		// The dialog's own view is the EditText the amount is typed into.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		JsonObject sent = received(this, "driver/SetAmount");
		// The amount must go out as typed, together with this trip's opid.
		assertEquals(amount, sent.get("amount").getAsString());
		assertEquals(opid, sent.get("opid").getAsLong());
	}

	@Test
	public void driverReportsEachStepAndTheServerRepliesSwitchTheButtons() throws Exception {
		TripActivity trip = startTrip(BRUNO, BRUNO_PASSWORD, TripOfferTest.TRIP);
		// A fresh trip starts on the way to the origin.
		assertEquals(View.VISIBLE, trip.travelingToOriginButtons.getVisibility());
		trip.arrivedAtOrigin.performClick();
		// Arriving sends HoldingUser with the trip's opid; the server's reply then shows the
		// at-origin buttons.
		assertEquals(opid, received(this, "driver/HoldingUser").get("opid").getAsLong());
		assertTrue(shown(trip.atOriginButtons));
		assertEquals(View.GONE, trip.travelingToOriginButtons.getVisibility());
		trip.ringUser.performClick();
		received(this, "driver/RingUser");

		// A reply about another trip changes nothing.
		send("102", "{action:'driver/InTransactionTrip',opid:9999}");
		// A reply for opid 9999 leaves the buttons as they were.
		assertEquals(View.VISIBLE, trip.atOriginButtons.getVisibility());
		trip.passengerOnBoard.performClick();
		received(this, "driver/InTransactionTrip");
		// Boarding puts the driver state in INTRAVEL.
		assertEquals(FullDriverState.DriverState.INTRAVEL, trip.getDS().getState());
		assertTrue(shown(trip.travelingToDestinationButtons));
		assertEquals(View.GONE, trip.atOriginButtons.getVisibility());
		trip.arrivedAtDestination.performClick();
		received(this, "driver/FinishTrip");
		assertTrue(waitFor(MainActivity.class));
	}

	@Test
	public void cancelAsksFirstAndBackDoesTheSame() throws Exception {
		TripActivity trip = startTrip(BRUNO, BRUNO_PASSWORD, TripOfferTest.TRIP);
		String question = host.app.getString(R.string.operation_list_cancel_popup_message);
		trip.cancel.performClick();
		alert(this, question).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.run(500);
		// A wait of 0 means no CancelTrip was recorded after the negative answer.
		assertNull(server.awaitMessage("driver/CancelTrip", 0));
		assertTrue(host.top() == trip);
		// Back shows the same question, and a positive answer cancels.
		trip.onBackPressed();
		alert(this, question).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(opid, received(this, "driver/CancelTrip").get("opid").getAsLong());
		assertTrue(waitFor(MainActivity.class));
	}

	@Test
	public void passengerMessagesOnTheTripScreenAndTheirCancel() throws Exception {
		TripActivity trip = startTrip(BRUNO, BRUNO_PASSWORD, TripOfferTest.TRIP);
		send("102", "{action:'passenger/SendSms',opid:OPID,message:'Bajo en 5'}");
		// A passenger message shows as an alert titled passenger_says; confirming it opens the
		// selector of canned replies.
		AlertDialog says = alert(this, "Bajo en 5");
		assertEquals(host.app.getString(R.string.passenger_says), shadowOf(says).getTitle());
		says.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.run(200);
		Dialog selector = ShadowDialog.getLatestDialog();
		selector.findViewById(R.id.smsOnMyWay).performClick();
		JsonObject sms = received(this, "driver/SendSms");
		// The reply goes out as the ON_MY_WAY code with this trip's opid.
		assertEquals("ON_MY_WAY", sms.get("sms").getAsString());
		assertEquals(opid, sms.get("opid").getAsLong());
		// The sms button opens the same selector.
		trip.smsbutton.performClick();
		host.run(200);
		ShadowDialog.getLatestDialog().findViewById(R.id.smsWaiting).performClick();
		assertEquals("WAITING", received(this, "driver/SendSms").get("sms").getAsString());

		send("102", "{action:'passenger/CancelTrip',opid:9999}");
		// A cancel for another opid leaves the trip screen open.
		assertTrue(host.top() == trip && !trip.isFinishing());
		send("102", "{action:'passenger/CancelTrip',opid:OPID}");
		// A cancel for this trip shows an alert, and confirming it returns to the main screen.
		alert(this, host.app.getString(R.string.in_transaction_alert_text)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(MainActivity.class));
	}

	@Test
	public void paymentRequiredAsksTheAmountOnceAndAgainOnReset() throws Exception {
		TripActivity trip = startTrip(ANA, ANA_PASSWORD, TripOfferTest.TRIP);
		trip.passengerOnBoard.performClick();
		assertTrue(shown(trip.travelingToDestinationButtons));
		trip.arrivedAtDestination.performClick();
		received(this, "driver/FinishTrip");
		// Finishing ANA's trip without a known amount asks for one.
		answerAmount(amountDialog(), "250");
		assertTrue(waitFor(MainActivity.class));

		// A ResetAmount for the trip asks again even after the trip screen has closed.
		send("101", "{action:'driver/ResetAmount',opid:OPID}");
		answerAmount(amountDialog(), "300");
	}

	@Test
	public void detailsShowTheTripAndAKnownAmountEndsWithoutAsking() throws Exception {
		// Puts amount:1500 into the trip before its comments field, so the trip starts with a
		// known amount.
		TripActivity trip = startTrip(ANA, ANA_PASSWORD, TripOfferTest.TRIP.replace("comments:", "amount:1500,comments:"));
		trip.detailButtons.performClick();
		host.run(200);
		InTransactionDialog details = (InTransactionDialog) ShadowDialog.getLatestDialog();
		// A width above 240 px keeps the details dialog from being squeezed.
		assertTrue("details readable", details.getWindow().getDecorView().getWidth() > 240);
		assertEquals("Lucia Gomez", details.client.getText().toString());
		assertEquals("Av. Corrientes 1234(3 B)", details.addressF.getText().toString());
		assertEquals("Thames 1600", details.addressT.getText().toString());
		// The amount is shown as a double, 1500.0.
		assertEquals("1500.0", details.amountT.getText().toString());
		assertEquals("Timbre 2", details.notes.getText().toString());
		assertEquals(View.VISIBLE, details.imageLuggage.getVisibility());
		assertEquals(View.VISIBLE, details.imagePet.getVisibility());
		assertEquals(View.GONE, details.imageSmoker.getVisibility());
		assertEquals(View.GONE, details.imageVip.getVisibility());
		details.onBackPressed();

		trip.passengerOnBoard.performClick();
		assertTrue(shown(trip.travelingToDestinationButtons));
		trip.arrivedAtDestination.performClick();
		received(this, "driver/FinishTrip");
		assertTrue(waitFor(MainActivity.class));
		// A known amount means no SetAmount was sent.
		assertNull(server.awaitMessage("driver/SetAmount", 0));
	}

	@Test
	public void mapDirectionsAndCallingThePassenger() throws Exception {
		TripActivity trip = startTrip(ANA, ANA_PASSWORD, TripOfferTest.TRIP);
		GoogleMap map = ((SupportMapFragment) trip.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// The pickup marker is the last one added to the map.
		Marker pickup = map.getMarkers().get(map.getMarkers().size() - 1);
		assertEquals(-34.6037, pickup.getPosition().latitude, 1e-5);
		assertEquals(-58.3816, pickup.getPosition().longitude, 1e-5);
		assertEquals("Av. Corrientes 1234", pickup.getTitle());
		assertEquals(-34.6037, map.getCameraPosition().target.latitude, 1e-5);
		assertEquals(16f, map.getCameraPosition().zoom, 0);
		// The camera opens on the pickup at zoom 16, tilted 60 degrees.
		assertEquals(60f, map.getCameraPosition().tilt, 0);

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-34.6);
		fix.setLongitude(-58.4);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		// The simulated fix becomes the driver's position and the start point of directions.
		shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		host.run(200);
		int[] at = new int[2];
		trip.directionsButton.getLocationInWindow(at);
		// The button's right edge must lie within the window's width.
		assertTrue("directions on screen", at[0] + trip.directionsButton.getWidth() <= trip.getWindow().getDecorView().getWidth());
		trip.directionsButton.performClick();
		host.run(100);
		// host.external records intents sent outside the app; the last entry is the latest.
		Intent maps = host.external.get(host.external.size() - 1);
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		// saddr is the fix and daddr begins with the pickup's latitude, -34.6037.
		assertTrue(maps.getDataString(), maps.getDataString().contains("saddr=-34.6,-58.4&daddr=-34.603"));

		assertEquals(View.VISIBLE, trip.callButton.getVisibility());
		trip.callButton.performClick();
		host.run(100);
		Intent dial = host.external.get(host.external.size() - 1);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// Calling dials the passenger's phone number.
		assertEquals("tel:1155500048", dial.getDataString());
	}

	@Test
	public void aTripOpenedWithAStatusResumesAtIt() throws Exception {
		loginAs(BRUNO, BRUNO_PASSWORD);
		// One coordinate pair of the trip becomes 0,0, which the test expects to count as no
		// destination, and the pickup is set explicitly.
		JSONObject op = new JSONObject(TripOfferTest.TRIP.replace("lat:-34.587,lng:-58.429", "lat:0,lng:0"));
		op.put("id", 48).put("status", "INTRANSACTION").put("lat", -34.6037).put("lng", -58.3816);
		// Opens the trip screen straight from a DriverTrip bundle, with no offer, as a resumed
		// trip.
		TripActivity trip = host.launch(new Intent(host.app, TripActivity.class).putExtras(new DriverTrip(op).toBundle()));
		host.run(200);
		// Status INTRANSACTION opens on the destination buttons.
		assertEquals(View.VISIBLE, trip.travelingToDestinationButtons.getVisibility());
		assertEquals(View.GONE, trip.travelingToOriginButtons.getVisibility());
		assertEquals(View.INVISIBLE, trip.smsbutton.getVisibility());

		trip.directionsButton.performClick();
		assertEquals(host.app.getString(R.string.user_didnt_set_destination), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, trip.callButton.getVisibility());
		// The hidden call button still answers a click, with a toast and no intent.
		trip.callButton.performClick();
		assertEquals(host.app.getString(R.string.provider_call_user), ShadowToast.getTextOfLatestToast());
		assertTrue(host.external.isEmpty());

		// a trip opened after it was cancelled goes back to the main screen; the closed trip
		// screens no longer follow the location
		trip.finish();
		op.put("status", "CANCELED");
		// A trip opened with status CANCELED goes straight back to the main screen.
		host.launch(new Intent(host.app, TripActivity.class).putExtras(new DriverTrip(op).toBundle()));
		assertTrue(waitFor(MainActivity.class));
		List<?> listeners = field(field(DriverApplication.getInstance(), "eventThrower"), "listeners");
		// eventThrower's listeners must hold no TripActivityController, so finished trip screens
		// stop following the location.
		assertTrue(listeners.stream().noneMatch(l -> l instanceof TripActivityController));
	}
}
