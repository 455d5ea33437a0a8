/*
 * Receives socket messages that have already been parsed into JSONObjects and acts on the
 * DriverFragmentActivity it was built with. It shows dialogs, sends acknowledgements through
 * DriverSocketMessageSender, opens TripActivity and hands audio to the application's voice
 * controller. Screens that need other behavior extend it, as MainActivityController does.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.Intent;
import android.location.Location;

import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.taxista.genericdriver.DriverApplication;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.splunk.mint.Mint;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the socket messages that DriverMessageHandler hands on into changes of the current screen.
 */
public class DriverActivityController {

	protected final DriverFragmentActivity mView;

	public DriverActivityController(DriverFragmentActivity activity) {
		mView = activity;
	}

	public void onConnectionStatusUpdated() {
		// The connection state is read from the static connection held by DriverMessageHandler,
		// not from anything stored here.
		mView.showConnectionStatusIcon(DriverMessageHandler.mConnection.isConnected());
	}

	public void onGPSAccuracyUpdate() {
		Location location = DriverApplication.getInstance().getLocation();
		// Without a fix yet, the icon is left as it was. Android reports accuracy in metres, so a
		// fix within 100 m shows as good.
		if (location != null) {
			mView.showGpsStatusIcon(location.getAccuracy() < 100);
		}
	}

	/**
	 * The trip is opened when the reply names this driver; otherwise another driver got it.
	 */
	public void onAssignTrip(JSONObject msg) {
		try {
			if (isThisDriver(msg)) {
				openTrip(new DriverTrip(msg.getJSONObject("operation")));
			} else {
				mView.showInfo(mView.getString(R.string.socket_driver_another_driver_assigned));
			}
		} catch (JSONException e) {
			// A reply without "driver" or "operation" is only logged, and the screen is not
			// changed.
			Mint.logException(e);
		}
	}

	boolean isThisDriver(JSONObject msg) throws JSONException {
		// getString throws when "driver" is absent, and the comparison is an exact match with the
		// logged-in credentials id.
		return msg.getString("driver").equals(mView.getDS().getCredentials().id);
	}

	void openTrip(DriverTrip trip) {
		Intent intent = new Intent(mView, TripActivity.class);
		// The trip travels to TripActivity only as the extras of its bundle.
		intent.putExtras(trip.toBundle());
		mView.startActivity(intent);
	}

	public void onCancelTripPassenger(JSONObject msg) {
	}

	public void onPaymentStarted(JSONObject msg) {
		// optString gives "" for a missing key, so the acknowledgement is sent even when the
		// message lacks token, opid or method.
		DriverSocketMessageSender.getInstance(mView.getDS()).ackPaymentMethodReceived(msg.optString("token"),
				msg.optString("opid"), msg.optString("method"));
		mView.showInfo(mView.getString(R.string.payment_started) + ": " + msg.optString("method"));
	}

	public void showSms(JSONObject msg) {
		mView.showSms(msg.optString("message"), null);
	}

	/**
	 * Does nothing here; MainActivityController overrides it to reopen the trip.
	 */
	public void recoverOperation(JSONObject msg) {
	}

	public void onMessagePlayAudio(JSONObject msg) {
		DriverApplication.getInstance().getVoiceMessagesController().onNewAudio(msg);
	}

	public void onCreditTransactionFinished(JSONObject msg) {
		mView.showInfo(mView.getString(R.string.credit_transaction_finished) + " " + msg.optString("message"));
	}
}
