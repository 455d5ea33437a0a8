/*
 * Inherits all of its state handling from RecordButton unchanged and keeps only the constructor
 * that layout inflation calls.
 */
package com.zenvobex.android.taxista.genericdriver.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The push-to-talk button of the trip screen, over the map.
 */
public class TripRecordButton extends RecordButton {

	public TripRecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
