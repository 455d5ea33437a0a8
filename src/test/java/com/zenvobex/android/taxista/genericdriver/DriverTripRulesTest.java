/*
 * Checks DriverTrip's round trip from operation JSON to a Bundle and back in three cases: with all
 * fields, without amount and destination point, and with a required key removed. It then checks
 * the defaults DriverProtocol's TripApiResponse and TaxiResponse take for missing optional keys.
 * It runs under Robolectric because Bundle needs the Android classes, and every case starts from
 * TripOfferTest.TRIP, given an id, a status and a pickup point by operation().
 */
package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.service.DriverProtocol;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The trip as the screens pass it on: operation JSON, to a Bundle and back; and
 * the trip and taxi replies of the protocol.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverTripRulesTest {

	private static JSONObject operation() throws Exception {
		// The lat and lng set here are what the tests read back as the pickup coordinates.
		return new JSONObject(TripOfferTest.TRIP).put("id", 48).put("status", "ASSIGNEDTAXI")
				.put("lat", -34.6037).put("lng", -58.3816);
	}

	@Test
	public void aTripSurvivesTheBundleWithAllItsFields() throws Exception {
		DriverTrip trip = DriverTrip.fromBundle(new DriverTrip(operation().put("amount", 1500.5)).toBundle());
		assertEquals(48, trip.id);
		assertEquals("Lucia Gomez", trip.client);
		assertEquals("Av. Corrientes", trip.addressFrom);
		assertEquals("Av. Corrientes 1234", trip.getFullAddressFrom());
		assertEquals("Thames 1600", trip.addressTo);
		assertEquals("Timbre 2", trip.notes);
		assertEquals("ASSIGNEDTAXI", trip.status);
		assertEquals("1155500048", trip.phone);
		// Coordinates are compared as floats with zero tolerance, so the value from JSON must
		// narrow to exactly this float.
		assertEquals(-34.6037f, trip.addressFromLat, 0);
		assertEquals(-58.3816f, trip.addressFromLng, 0);
		assertEquals(-34.587f, trip.addressToLat, 0);
		assertEquals(-58.429f, trip.addressToLng, 0);
		assertEquals(1500.5, trip.amount, 0);
		assertEquals("B", trip.operation.getJSONObject("placeFrom").getString("appartment"));
	}

	@Test
	public void aTripWithoutAmountOrDestinationPointLeavesThemOut() throws Exception {
		JSONObject op = operation();
		// Only the destination's latitude is removed, yet both destination coordinates come back
		// as 0 while the street survives.
		op.getJSONObject("placeTo").remove("lat");
		DriverTrip trip = new DriverTrip(op);
		assertNull(trip.amount);
		Bundle bundle = trip.toBundle();
		assertFalse(bundle.containsKey(DriverTrip.BUNDLE.AMOUNT));
		DriverTrip back = DriverTrip.fromBundle(bundle);
		// A missing amount is null on the trip, absent from the Bundle and 0.0 after fromBundle.
		assertEquals(0.0, back.amount, 0);
		assertEquals(0f, back.addressToLat, 0);
		assertEquals(0f, back.addressToLng, 0);
		assertEquals("Thames 1600", back.addressTo);
	}

	@Test
	public void aTripMissingARequiredKeyStillGoesIntoABundle() throws Exception {
		JSONObject op = operation();
		op.remove("user");
		// Without user, toBundle must not throw, and the trip read back has no operation and id 0.
		DriverTrip back = DriverTrip.fromBundle(new DriverTrip(op).toBundle());
		assertNull(back.operation);
		assertEquals(0, back.id);
	}

	@Test
	public void tripAndTaxiRepliesWithoutOptionalKeysTakeTheirDefaults() throws Exception {
		JSONObject op = operation();
		op.remove("comments");
		op.remove("options");
		DriverProtocol.TripApiResponse trip = new DriverProtocol.TripApiResponse(op);
		// TripApiResponse keeps the id as a string.
		assertEquals("48", trip.id);
		assertEquals("", trip.comments);
		assertNull(trip.options);
		assertEquals("Av. Corrientes", trip.addressFrom.street);
		assertEquals("", trip.addressFrom.locality);
		// The taxi JSON uses unquoted keys and single-quoted strings, which org.json's parser
		// accepts; companyPhone defaults to an empty string while email stays null.
		DriverProtocol.TaxiResponse taxi = new DriverProtocol.TaxiResponse(new JSONObject("{nombre:'Ana',patente:'AB123'}"));
		assertEquals("AB123", taxi.patente);
		assertEquals("", taxi.companyPhone);
		assertNull(taxi.email);
	}
}
