/*
 * Keeps the push-to-talk button's state in a field and mirrors it into the image level, so the
 * drawable's level picks the picture for each state.
 */
package com.zenvobex.android.taxista.genericdriver.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The radio's push-to-talk button. Each state is a level of the button's image.
 */
public class RecordButton extends ImageButton {
	public static final int NORMAL = 0;
	public static final int RECORDING = 1;
	public static final int SENDING = 2;
	public static final int SUCCESS = 3;
	public static final int ERROR = 4;

	private int mState = NORMAL;

	public RecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * There is no range check: any int is stored and used as the level, and 0 to 4 are the named
	 * states.
	 */
	public void setState(int state) {
		mState = state;
		setImageLevel(state);
	}

	public int getState() {
		return mState;
	}
}
