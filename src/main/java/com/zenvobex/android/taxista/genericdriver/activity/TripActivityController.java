/*
 * Connects the in-trip screen to push-to-talk radio, connection and GPS status, and map
 * directions. The constructor builds a RadioController from a new recorder and player plus the
 * application's shared radio state machine and play queue, makes it the machine's controller, and
 * registers this object as the machine's observer and as a location listener. onDestroy undoes
 * both registrations and should be called when the screen goes away. Broadcast button events drive
 * recording and upload through mRadioController and mDriver. Directions pick their target from the
 * trip state stored by setTripState.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.taxista.genericdriver.DriverApplication;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.location.LocationChangedEvent;
import com.zenvobex.android.taxista.genericdriver.location.LocationEventListener;
import com.zenvobex.android.taxista.genericdriver.model.Driver;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.zenvobex.android.taxista.genericdriver.views.TripRecordButton;
import com.splunk.mint.Mint;
import com.technorides.common.activity.ButtonBrodcastController;
import com.technorides.common.audio.AudioBroadcaster;
import com.technorides.common.audio.AudioPlayerWithCallback;
import com.technorides.common.audio.RadioController;
import com.technorides.common.audio.RadioStateMachine;
import com.technorides.common.audio.SpeechRecorder;
import com.technorides.common.trip.SmsType;
import com.technorides.common.trip.TypeOperation;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class TripActivityController extends DriverActivityController implements
	ButtonBrodcastController, Observer, LocationEventListener {
    private RadioController mRadioController;
    private Driver mDriver;
    private DriverApplication mApp;
    private DriverTrip mTrip;
    private TypeOperation mTripState;

    /**
     * The recorder name is "driver" followed by the credentials id, so the view's DS must already
     * hold credentials. Connection status is shown once here; later changes arrive through
     * onConnectionStatusUpdated.
     */
    public TripActivityController(TripActivity activity, DriverTrip trip) {
	super(activity);
	mTrip = trip;
	mApp = DriverApplication.getInstance();
	SpeechRecorder recorder = new SpeechRecorder(mView, "driver"
		+ getView().getDS().getCredentials().id);
	AudioPlayerWithCallback player = new AudioPlayerWithCallback(mView);

	mRadioController = new RadioController(mApp.getRadioStateMachine(),
		recorder, player, mApp.getPlayQueue());
	mApp.getRadioStateMachine().setController(mRadioController);
	mApp.getRadioStateMachine().addObserver(this);
	mDriver = new Driver(mRadioController);
	getView().showConnectionStatus(
		DriverMessageHandler.mConnection.isConnected());
	mApp.addLocationListener(this);
    }

    private TripActivity getView() {
	return (TripActivity) mView;
    }

    public void onDestroy() {
	mApp.getRadioStateMachine().deleteObserver(this);
	mApp.removeLocationListener(this);
    }

    @Override
    public void onStartPressBroadcast() {
	mDriver.startRecording();

    }

    /**
     * Shared by every upload: it moves the mic button to SUCCESS or ERROR. onEndPressBroadcast
     * also calls onError directly when preparing the upload fails.
     */
    final RadioController.UploadListener mAudioRecordListener = new RadioController.UploadListener() {

	@Override
	public void onSuccess() {
	    getView().mapmic.setState(TripRecordButton.SUCCESS);
	}

	@Override
	public void onError() {
	    getView().mapmic.setState(TripRecordButton.ERROR);
	}
    };

    @Override
    public void onEndPressBroadcast() {
	// The broadcaster and listener are handed to mRadioController before mDriver.stopRecording
	// runs. stopRecording runs even when preparing throws IllegalStateException; in that case the
	// failure is logged and the button shows ERROR instead of SENDING.
	try {
	    AudioBroadcaster broadcaster = new AudioBroadcaster("", getView().getDS()
		    .getCredentials().id, "driver/AlertNewAudioBroadcast",
		    getView().getDS().getCredentials().rtaxiId,
		    DriverMessageHandler.mConnection);

	    mRadioController.prepareForUpload(broadcaster, mAudioRecordListener);
	    getView().mapmic.setState(TripRecordButton.SENDING);
	} catch (IllegalStateException e) {
	    Mint.logException(e);
	    mAudioRecordListener.onError();
	}
	mDriver.stopRecording();
    }

    public void onCancelBroadcast() {
	getView().mapmic.setState(TripRecordButton.NORMAL);
	mDriver.cancelRecording();
    }

    /**
     * Called by the radio state machine on each change. The cast relies on this observer being
     * registered only with RadioStateMachine, and the button follows isRecordingEnabled rather
     * than the passed state object.
     */
    public void update(Observable observable, Object state) {
	System.out.println("state: " + state);
	RadioStateMachine rccs = (RadioStateMachine) observable;
	if (rccs.isRecordingEnabled()) {
	    getView().enableBroadcast();
	} else {
	    getView().disableBroadcast();
	}
    }

    /**
     * The trip state sent is always HOLDINGUSER, whatever mTripState holds.
     */
    public void sendSms(long tripId, SmsType smsType) {
	TypeOperation tripState = TypeOperation.HOLDINGUSER;
	DriverSocketMessageSender.getInstance(getView().getDS()).sendSms(
		tripId, tripState, smsType);
    }

    public void setTripState(TypeOperation tripState) {
	mTripState = tripState;
	getView().show(tripState);
    }

    /**
     * setTripState must have run first, because switching on a null mTripState throws
     * NullPointerException. Only ASSIGNEDTAXI routes to the pickup; every other state routes to
     * the destination.
     */
    public void showDirections() {
	switch (mTripState) {
	case ASSIGNEDTAXI:
	    showDirectionsToPassenger();
	    break;
	default:
	    showDirectionsToDestination();

	}
    }

    private void showDirectionsToPassenger() {
	showDirectionsTo(mTrip.addressFromLat.floatValue(),
		mTrip.addressFromLng.floatValue());
    }

    private void showDirectionsToDestination() {
	// A zero latitude or longitude counts as an unset destination. A trip with addressToLat 0
	// shows the not-set notice instead of opening directions.
	if (mTrip.addressToLat.floatValue() == 0
		|| mTrip.addressToLng.floatValue() == 0) {
	    getView().notifyDestinationNotSet();
	} else {
	    showDirectionsTo(mTrip.addressToLat.floatValue(),
		    mTrip.addressToLng.floatValue());
	}
    }

    /**
     * Needs the app's last known location as the start point; without one the user is told the
     * location is unknown. Otherwise it builds a driving-directions maps URI from "lat,lng" start
     * and end strings with a fixed hl value, and sends it explicitly to the Google Maps activity.
     */
    private void showDirectionsTo(double lat, double lng) {
	Location location = DriverApplication.getInstance().getLocation();
	if (location == null) {
	    getView().notifyLocationUnknown();
	} else {
	    String saddr = location.getLatitude() + "," + location.getLongitude();
	    String addr = lat + "," + lng;
	    String hl = "zh";
	    String uri = "http://ditu.google.cn/maps?f=d&source=s_d&saddr="
		    + saddr + "&daddr=" + addr + "&hl=" + hl
		    + "&t=m&dirflg=d";
	    Intent intent = new Intent(Intent.ACTION_VIEW,
		    Uri.parse(uri));
	    intent.setClassName("com.google.android.apps.maps",
		    "com.google.android.maps.MapsActivity");
	    mView.startActivity(intent);
	}
    }

    @Override
    public void onConnectionStatusUpdated() {
	getView().showConnectionStatus(
		DriverMessageHandler.mConnection.isConnected());
	super.onConnectionStatusUpdated();
    }

    @Override
    public void onGPSAccuracyUpdate() {
	// The base class is updated only when a location exists; with no fix nothing happens.
	Location location = mApp.getLocation();
	if (location != null) {
	    getView().showGPSAccuracy(location.getAccuracy());
	    super.onGPSAccuracyUpdate();
	}
    }

    @Override
    public void onLocationChanged(LocationChangedEvent evt) {
	onGPSAccuracyUpdate();
    }

    @Override
    public void onCancelTripPassenger(JSONObject msg) {
	try {
	    // Cancellations for other trips are ignored. A message without opid throws JSONException,
	    // which is logged.
	    if (mTrip.id == msg.getLong("opid")) {
		getView().cancelTripPassenger(msg);
	    }
	} catch (JSONException e) {
	    Mint.logException(e);
	    e.printStackTrace();
	}
    }

}
