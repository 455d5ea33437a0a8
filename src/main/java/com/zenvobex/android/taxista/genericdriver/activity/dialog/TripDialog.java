/*
 * Presents a new trip offer that the driver must accept or reject within a countdown. onCreate
 * inflates the layout, injects the annotated views, makes the dialog non-cancelable and wires the
 * accept area, its text and the reject button. prepare then starts the countdown, stores the
 * listener and fills the previews, so it must run after onCreate. Accepting, rejecting and timing
 * out all end in a listener callback and dismissal; the first two also remove the pending
 * countdown tick. The ringtone passed in is stopped only on accept.
 */
package com.zenvobex.android.taxista.genericdriver.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.media.Ringtone;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.R;
import com.splunk.mint.Mint;

import me.android.tools.reflect.Inject;

public class TripDialog extends Dialog {
    // Interface declaration.
    public interface Listener {
	void onAccepted();

	void onRejected();
    }

    // Data Members
    public Handler mHandler = new Handler();
    /**
     * Seconds left on the offer; each tick of mTitleCounter decrements it before it is displayed.
     */
    int mSecondsRemaining;
    Listener mListener;
    Bundle operationBundle;

    // Controls References
    // Controls on Dialog.
    @Inject.Content
    public TextView countDown;
    @Inject.Content
    public LinearLayout accept;
    @Inject.Content
    public Button reject;
    @Inject.Content
    public TextView acceptText;

    // Data Preview in Dialog.
    @Inject.Content
    public TextView addressToPreview;
    @Inject.Content
    public TextView addressFromPreview;
    @Inject.Content
    public TextView userNamePreview;
    @Inject.Content
    public TextView userPhonePreview;
    @Inject.Content
    public LinearLayout addressFromPreviewLayout;
    @Inject.Content
    public LinearLayout addressToPreviewLayout;
    @Inject.Content
    public LinearLayout userNamePreviewLayout;
    @Inject.Content
    public LinearLayout userPhonePreviewLayout;
    @Inject.Content
    public TextView commentsPreview;
    @Inject.Content
    public LinearLayout commentsPreviewLayout;
    @Inject.Content
    public LinearLayout corporatePreview;
    @Inject.Content
    public LinearLayout regularPreview;

    Ringtone ringtone;

    public TripDialog(Context context, Bundle newOperation,
	    Ringtone ringtone) {
	super(context);
	this.operationBundle = newOperation;
	this.ringtone = ringtone;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);

	View view = getLayoutInflater().inflate(
		R.layout.trip_dialog, null);
	setContentView(view);
	Inject.into(this, getContext(), view);
	// Only accept, reject or the timeout end the offer; the back key is redirected to the reject
	// button.
	setCancelable(false);
	accept.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		accept();
	    }
	});
	acceptText.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		accept();
	    }
	});
	reject.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		reject();
	    }
	});

    }

    // Methods in charge of refresh the Dialog

    public void prepare(Listener listener, Bundle newOperation) {
	operationBundle = newOperation;
	// Starting at 21 and posting the first tick at once makes the first display 20, so the offer
	// times out 20 seconds after it appears.
	mSecondsRemaining = 21;
	mHandler.post(mTitleCounter);
	mListener = listener;

	// A preview that the credentials leave out is absent from the bundle, and its row stays
	// hidden. Any exception while filling previews is swallowed.
	try {

	    String addressFrom = newOperation.getString("placeFrom");
	    if (addressFrom != null && !addressFrom.trim().equals("")) {
		// Long values are cut to 50 characters plus "...", so a 60-character address shows as 53
		// characters. Comments below use a 100-character limit.
		if (addressFrom.length() > 50) {
		    addressFrom = addressFrom.substring(0, 50);
		    addressFrom += "...";
		}

		addressFromPreview.setText(addressFrom);
		addressFromPreviewLayout.setVisibility(View.VISIBLE);
	    }

	    String addressTo = newOperation.getString("placeTo");
	    if (addressTo != null && !addressTo.trim().equals("")) {

		if (addressTo.length() > 50) {
		    addressTo = addressTo.substring(0, 50);
		    addressTo += "...";
		}
		addressToPreview.setText(addressTo);
		addressToPreviewLayout.setVisibility(View.VISIBLE);
	    }
	    String userName = newOperation.getString("userName");
	    if (userName != null && !userName.trim().equals("")) {

		if (userName.length() > 50) {
		    userName = userName.substring(0, 50);
		    userName += "...";
		}
		userNamePreview.setText(userName);
		userNamePreviewLayout.setVisibility(View.VISIBLE);
	    }
	    String userPhone = newOperation.getString("userPhone");
	    if (userPhone != null && !userPhone.trim().equals("")) {

		if (userPhone.length() > 50) {
		    userPhone = userPhone.substring(0, 50);
		    userPhone += "...";
		}
		userPhonePreview.setText(userPhone);
		userPhonePreviewLayout.setVisibility(View.VISIBLE);
	    }

	    String comments = newOperation.getString("comments");
	    if (comments != null && !comments.trim().equals("")) {
		if (comments.length() > 100) {
		    comments = comments.substring(0, 100);
		    comments += "...";
		}
		commentsPreview.setText(comments);
		commentsPreviewLayout.setVisibility(View.VISIBLE);
	    }

	    // Bundle.getBoolean returns false for a missing isCC, which shows the regular preview.
	    boolean isCorporate = newOperation.getBoolean("isCC");
	    if (isCorporate) {

		corporatePreview.setVisibility(View.VISIBLE);
	    } else {

		regularPreview.setVisibility(View.VISIBLE);
	    }
	} catch (Exception e) {
	}

    }

    /**
     * Reposts itself every second while time remains. When the count reaches 0, it reports a
     * rejection and dismisses. The zero is still written to the counter, padded to two digits, so
     * 9 shows as "09" and 0 as "00".
     */
    Runnable mTitleCounter = new Runnable() {
	@Override
	public void run() {
	    mSecondsRemaining--;
	    if (mSecondsRemaining > 0)
		mHandler.postDelayed(this, 1000);
	    else {
		mSecondsRemaining = 0;
		if (mListener != null)
		    mListener.onRejected();
		dismiss();
	    }
	    String remaining = Integer.toString(mSecondsRemaining);
	    if (mSecondsRemaining < 10)
		remaining = "0" + mSecondsRemaining;

	    countDown.setText(remaining);
	}
    };

    /**
     * Removing the pending tick first keeps a timeout from also reporting onRejected after
     * acceptance.
     */
    private void accept() {
	Mint.logEvent("New operation accepted");
	mSecondsRemaining = 0;
	mHandler.removeCallbacks(mTitleCounter);
	if (mListener != null)
	    mListener.onAccepted();
	this.ringtone.stop();
	dismiss();
    }

    /**
     * Unlike accept, this does not stop the ringtone, and neither does the timeout path.
     */
    private void reject() {
	Mint.logEvent("New operation rejected");
	mSecondsRemaining = 0;
	mHandler.removeCallbacks(mTitleCounter);
	if (mListener != null)
	    mListener.onRejected();
	dismiss();
    }

    @Override
    public void onAttachedToWindow() {
	super.onAttachedToWindow();
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
    }

    @Override
    public void onBackPressed() {
	// Going through the button's click listener makes back behave exactly like tapping reject.
	reject.performClick();
    }

}
