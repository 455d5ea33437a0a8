/*
 * Unit tests of two rules with no screens or server: the floor on the location push interval and
 * how socket action names map to ACTIONS. The class uses the Robolectric runner but does not
 * extend AppTest, so nothing is launched.
 */
package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertEquals;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler.WebSocketAction;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler.WebSocketAction.ACTIONS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules under the screens: the push interval's floor and the socket's action names.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void pushIntervalIsNeverBelowFiveSeconds() {
		Credentials c = new Credentials(AppTest.ANA, AppTest.ANA_PASSWORD, AppTest.COMPANY);
		// The default is 5000, a value of 3000 below the floor reads as 5000, and 8000 is kept, so
		// the floor is applied when the value is read.
		assertEquals(5000, c.getPushLocationInterval().intValue());
		c.pushLocationInterval = 3000;
		assertEquals(5000, c.getPushLocationInterval().intValue());
		c.pushLocationInterval = 8000;
		assertEquals(8000, c.getPushLocationInterval().intValue());
	}

	@Test
	public void actionsMapByTheNameAfterTheSlash() {
		assertEquals(ACTIONS.NEW_TRIP, WebSocketAction.parseAction("driver/NewTrip"));
		// The part before the slash does not choose the action, so passenger/CancelTrip still maps
		// to CANCEL_TRIP.
		assertEquals(ACTIONS.CANCEL_TRIP, WebSocketAction.parseAction("passenger/CancelTrip"));
		assertEquals(ACTIONS.IN_TRANSACTION_TRIP, WebSocketAction.parseAction("driver/InTransactionTrip"));
		assertEquals(ACTIONS.ALERT_NEW_AUDIO_BROADCAST, WebSocketAction.parseAction("driver/AlertNewAudioBroadcast"));
		// Without a slash the whole name is read.
		assertEquals(ACTIONS.PAYMENT_STARTED, WebSocketAction.parseAction("PaymentStarted"));
		// A name after the slash that no action has, and an empty one, both give UNKNOWN.
		assertEquals(ACTIONS.UNKNOWN, WebSocketAction.parseAction("messenger/ReadMessage"));
		assertEquals(ACTIONS.UNKNOWN, WebSocketAction.parseAction("driver/"));
	}
}
