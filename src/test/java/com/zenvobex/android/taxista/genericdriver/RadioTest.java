package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.technorides.common.audio.RadioStateMachine;
import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.views.RecordButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * Job 13: the radio on the main screen.
 */
public class RadioTest extends AppTest {

	private static void touch(MainActivity main, int action) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, 10, 10, 0);
		main.mic.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void holdingTheMicRecordsReleaseSendsAndCancelDrops() throws Exception {
		MainActivity main = loginAs(ANA, ANA_PASSWORD);
		touch(main, MotionEvent.ACTION_DOWN);
		assertEquals(RecordButton.RECORDING, main.mic.getState());
		host.run(300);
		touch(main, MotionEvent.ACTION_UP);
		assertNotNull(await("driver/AlertNewAudioBroadcast", m -> "101".equals(m.get("id").getAsString())
				&& "7".equals(m.get("rtaxi").getAsString()) && m.get("filename").getAsString().startsWith("driver101"), 3000));
		assertEquals(RecordButton.SUCCESS, main.mic.getState());

		touch(main, MotionEvent.ACTION_DOWN);
		assertEquals(RecordButton.RECORDING, main.mic.getState());
		touch(main, MotionEvent.ACTION_CANCEL);
		assertEquals(RecordButton.NORMAL, main.mic.getState());
		assertNull(await("driver/AlertNewAudioBroadcast", m -> true, 1500));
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
			String url = server.addAudio(name, new byte[] {1, 2, 3});
			server.sendToDriver("101", "{action:'driver/AlertNewAudio', filename:'" + name + "', url:'" + url + "'}");
		}
		Set<String> acked = new HashSet<>();
		assertNotNull(await("ackMessageReceived", m -> acked.add(m.get("filename").getAsString()) && acked.size() == 2, 5000));
		assertTrue(host.runUntil(() -> states.size() >= 4, 3000));
		assertEquals("[PLAYING:false, IDLE:false, PLAYING:false, IDLE:true]", states.toString());
		assertTrue(main.mic.isEnabled());
	}
}
