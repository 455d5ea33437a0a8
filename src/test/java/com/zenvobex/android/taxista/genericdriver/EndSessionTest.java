/*
 * Tests three ways a session ends on the main screen: confirming back, and the server closing the
 * driver's socket with code 3000 or with 3001. Each test logs in, triggers the end and waits for
 * the alert with that exact message. It then checks what was torn down or rebuilt: the screen
 * stack, socket and push service, the token and stored login, or a fresh socket open.
 */
package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.zenvobex.android.service.DriverServiceImpl;
import com.zenvobex.android.taxista.genericdriver.activity.LoginActivity;
import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;


/**
 * Ending a session from the main screen and from the server's close codes.
 */
public class EndSessionTest extends AppTest {

	private AlertDialog awaitDialog(String message) throws Exception {
		assertTrue(message, host.runUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// The message must match exactly, not as a substring as in AppTest.alert.
			return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
		}, 10000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}


	@Test
	public void backConfirmsAndEndsTheSession() throws Exception {
		MainActivity main = loginAs(BRUNO, BRUNO_PASSWORD);
		main.onBackPressed();
		awaitDialog(main.getString(R.string.on_back_pressed_message))
				.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// No hosted screen may remain, and an empty services map means the push service was
		// stopped and destroyed through AppHost's follow.
		assertTrue("main screen closed", host.runUntil(() -> host.top() == null, 5000));
		assertFalse(DriverMessageHandler.mConnection.isConnected());
		assertTrue("push service stopped", host.services.isEmpty());
		assertNull(DriverMessageHandler.instance().getActivity());
	}

	@Test
	public void close3000ShowsLogoutAndItsOkLogsOut() throws Exception {
		MainActivity main = loginAs(ANA, ANA_PASSWORD);
		String token = DriverServiceImpl.getInstance(main).session().token;
		server.closeDriver("101", 3000);
		awaitDialog(main.getString(R.string.driver_logout_message))
				.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue("login screen", waitFor(LoginActivity.class));
		// The logout counts only when both the server token and the stored email are gone.
		assertFalse("token no longer works", dump(server).getAsJsonObject("tokens").has(token));
		assertFalse("stored session cleared", StartLoginTest.prefs(host).contains("email"));
		// The main screen's badge poll must not outlive it.
		host.run(6000);
		// Logging in again on the remaining login screen, after the 6 s run, shows the session can
		// start over.
		loginOn((LoginActivity) host.top(), ANA, ANA_PASSWORD);
	}

	@Test
	public void close3001TellsAccountUsedElsewhereAndReconnects() throws Exception {
		MainActivity main = loginAs(BRUNO, BRUNO_PASSWORD);
		// Only the handler may reconnect here, not the location push loop.
		PushLocationService.mHandler.removeCallbacks(PushLocationService.mPusher);
		// Socket opens are counted before the close, so only a new open after it counts as the
		// reconnect.
		int opened = socketOpens().size();
		server.closeDriver("102", 3001);
		awaitDialog(main.getString(R.string.driver_attack_detected_message));
		assertTrue("reconnected", host.runUntil(() -> socketOpens().size() > opened
				&& DriverMessageHandler.mConnection.isConnected(), 8000));
	}
}
