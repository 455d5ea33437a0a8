/*
 * Checks push-to-talk recording on the main and trip screens and the playback of incoming audio.
 * Touch events go straight to the RecordButton, and the main looper is idled forward to pass the
 * 10 s recording limit. Sent broadcasts and acknowledgements are read back from the socket with
 * await, and playback states come from an observer on the app's RadioStateMachine.
 */
package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.technorides.common.audio.RadioStateMachine;
import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.activity.TripActivity;
import com.zenvobex.android.taxista.genericdriver.views.RecordButton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * The radio on the main and trip screens.
 */
public class RadioTest extends AppTest {

	/**
	 * Builds one event at (10, 10) with equal down and event times, dispatches it and recycles it.
	 */
	private static void touch(View button, int action) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, 10, 10, 0);
		button.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * Presses again before the first press's 10 s are up: its time limit does not end this
	 * recording. Then cancels: this press's limit sends nothing either.
	 */
	private void pressAgainAndCancel(RecordButton mic, long firstPress) throws Exception {
		touch(mic, MotionEvent.ACTION_DOWN);
		assertEquals(RecordButton.RECORDING, mic.getState());
		// Idles until 100 ms past the first press's limit: firstPress + 10100 minus now, so with a
		// press at 1000 and now at 5000 it idles 6100 ms, to 11100.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(firstPress + 10100 - SystemClock.uptimeMillis()));
		assertEquals(RecordButton.RECORDING, mic.getState());
		touch(mic, MotionEvent.ACTION_CANCEL);
		assertEquals(RecordButton.NORMAL, mic.getState());
		// A full 10 s passes the second press's own limit after the cancel.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// Null after 1500 ms means no broadcast went out.
		assertNull(await("driver/AlertNewAudioBroadcast", m -> true, 1500));
	}

	@Test
	public void holdingTheMicRecordsReleaseSendsAndCancelDrops() throws Exception {
		MainActivity main = loginAs(ANA, ANA_PASSWORD);
		// Taken before the first press so the helper can work out when that press's limit falls.
		long firstPress = SystemClock.uptimeMillis();
		touch(main.mic, MotionEvent.ACTION_DOWN);
		assertEquals(RecordButton.RECORDING, main.mic.getState());
		// A 300 ms hold gives the recording some length before release.
		host.run(300);
		touch(main.mic, MotionEvent.ACTION_UP);
		assertNotNull(await("driver/AlertNewAudioBroadcast", m -> "101".equals(m.get("id").getAsString())
				&& "7".equals(m.get("rtaxi").getAsString()) && m.get("filename").getAsString().startsWith("driver101"), 3000));
		// After a send the button stays in SUCCESS, the state the next press starts from.
		assertEquals(RecordButton.SUCCESS, main.mic.getState());

		pressAgainAndCancel(main.mic, firstPress);
	}

	@Test
	public void onTheTripScreenAnEarlierPressNeitherCutsShortNorSendsACancelledOne() throws Exception {
		loginAs(ANA, ANA_PASSWORD);
		server.newTrip(TripOfferTest.TRIP);
		// Accepting the offer opens the trip screen with its own mic.
		offer(this).accept.performClick();
		assertTrue(waitFor(TripActivity.class));
		TripActivity trip = (TripActivity) host.top();
		long firstPress = SystemClock.uptimeMillis();
		touch(trip.mapmic, MotionEvent.ACTION_DOWN);
		host.run(300);
		touch(trip.mapmic, MotionEvent.ACTION_UP);
		assertNotNull(await("driver/AlertNewAudioBroadcast", m -> true, 3000));
		pressAgainAndCancel(trip.mapmic, firstPress);
	}

	@Test
	public void incomingAudioIsFetchedQueuedPlayedInTurnAndAcknowledged() throws Exception {
		MainActivity main = loginAs(ANA, ANA_PASSWORD);
		RadioStateMachine radio = DriverApplication.getInstance().getRadioStateMachine();
		List<String> states = new ArrayList<>();
		Handler ui = new Handler(Looper.getMainLooper());
		// each state with the mic's enabled flag once the screen has followed it
		radio.addObserver((o, state) -> ui.post(() -> states.add(state + ":" + main.mic.isEnabled())));
		for (String name : new String[] {"op1.3gp", "op2.3gp"}) {
			// Both clips are announced back to back, so the second has to wait in the queue.
			String url = server.addAudio(name, new byte[] {1, 2, 3});
			server.sendToDriver("101", "{action:'driver/AlertNewAudio', filename:'" + name + "', url:'" + url + "'}");
		}
		Set<String> acked = new HashSet<>();
		// A set counts each filename once, since add returns false for a repeat; it passes once
		// both clips are acknowledged.
		assertNotNull(await("ackMessageReceived", m -> acked.add(m.get("filename").getAsString()) && acked.size() == 2, 5000));
		assertTrue(host.runUntil(() -> states.size() >= 4, 3000));
		// Each clip plays only after the previous one is IDLE; the mic stays disabled while
		// playing and between the clips, and is enabled after the last.
		assertEquals("[PLAYING:false, IDLE:false, PLAYING:false, IDLE:true]", states.toString());
		assertTrue(main.mic.isEnabled());
	}
}
