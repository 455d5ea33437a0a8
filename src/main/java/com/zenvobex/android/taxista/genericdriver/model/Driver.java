/*
 * Forwards each of the driver's three radio actions to the one RadioController given at
 * construction, holding no state of its own.
 */
package com.zenvobex.android.taxista.genericdriver.model;

import com.technorides.common.audio.RadioController;

/**
 * The driver as the radio sees it: pressing the mic records, releasing sends, cancel drops.
 */
public class Driver {

	private final RadioController radio;

	public Driver(RadioController radio) {
		this.radio = radio;
	}

	public void startRecording() {
		radio.startRecording();
	}

	public void stopRecording() {
		radio.stopRecording();
	}

	public void cancelRecording() {
		radio.cancelRecording();
	}
}
