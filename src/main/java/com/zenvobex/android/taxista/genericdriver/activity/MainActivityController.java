/*
 * Extends the base controller for MainActivity with push-to-talk radio, GPS info and trip
 * navigation. The constructor builds a SpeechRecorder and a RadioController, registers the
 * controller with the application's shared RadioStateMachine, and subscribes to that machine and
 * to location updates. onDestroy must be called when the screen goes, because the machine and the
 * listener list belong to the application and would keep this controller alive. Mic presses move
 * through Driver, recording state changes enable or disable broadcasting, and assigned or
 * recovered trips open through MainActivity.goToTrip.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.model.driver.LocationSp;
import com.zenvobex.android.taxista.genericdriver.DriverApplication;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.location.LocationChangedEvent;
import com.zenvobex.android.taxista.genericdriver.location.LocationEventListener;
import com.zenvobex.android.taxista.genericdriver.model.Driver;
import com.zenvobex.android.taxista.genericdriver.views.RecordButton;
import com.google.android.gms.maps.model.LatLng;
import com.splunk.mint.Mint;
import com.technorides.common.activity.ButtonBrodcastController;
import com.technorides.common.audio.AudioBroadcaster;
import com.technorides.common.audio.AudioPlayerWithCallback;
import com.technorides.common.audio.RadioController;
import com.technorides.common.audio.RadioStateMachine;
import com.technorides.common.audio.SpeechRecorder;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller for the main screen: the radio on the mic button, the GPS info, and the trips that the
 * server assigns or recovers.
 */
public class MainActivityController extends DriverActivityController implements
		ButtonBrodcastController, Observer, LocationEventListener {
	private RadioController mRadioController;
	private Driver mDriver;
	private DriverApplication mApp;

	public MainActivityController(MainActivity activity) {
		super(activity);
		mApp = DriverApplication.getInstance();
		// The recorder is named "driver" followed by the credentials id, so credentials must
		// already exist when the screen opens.
		SpeechRecorder recorder = new SpeechRecorder(mView, "driver" + getView().getDS().getCredentials().id);
		mRadioController = new RadioController(mApp.getRadioStateMachine(), recorder,
				new AudioPlayerWithCallback(mView), mApp.getPlayQueue());
		// The machine is shared by the whole app, so the controller made last replaces any earlier
		// one.
		mApp.getRadioStateMachine().setController(mRadioController);
		mApp.getRadioStateMachine().addObserver(this);
		mDriver = new Driver(mRadioController);
		getView().showConnectionStatus(DriverMessageHandler.mConnection.isConnected());
		mApp.addLocationListener(this);
	}

	private MainActivity getView() {
		return (MainActivity) mView;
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
	 * Reports the upload outcome on the mic button; it is also called directly when the upload
	 * cannot be prepared.
	 */
	final RadioController.UploadListener mAudioRecordListener = new RadioController.UploadListener() {
		@Override
		public void onSuccess() {
			getView().mic.setState(RecordButton.SUCCESS);
		}

		@Override
		public void onError() {
			getView().mic.setState(RecordButton.ERROR);
		}
	};

	@Override
	public void onEndPressBroadcast() {
		try {
			AudioBroadcaster broadcaster = new AudioBroadcaster("", getView().getDS().getCredentials().id,
					"driver/AlertNewAudioBroadcast", getView().getDS().getCredentials().rtaxiId,
					DriverMessageHandler.mConnection);
			// The upload is prepared before recording stops.
			mRadioController.prepareForUpload(broadcaster, mAudioRecordListener);
		} catch (IllegalStateException e) {
			Mint.logException(e);
			// When setup fails, the mic shows an error, but the recording below is still stopped.
			mAudioRecordListener.onError();
		}
		mDriver.stopRecording();
	}

	public void onCancelBroadcast() {
		mDriver.cancelRecording();
	}

	@Override
	public void update(Observable observable, Object state) {
		// Broadcasting follows the machine: whenever it notifies, the mic is enabled or disabled
		// to match isRecordingEnabled.
		if (((RadioStateMachine) observable).isRecordingEnabled()) {
			getView().enableBroadcast();
		} else {
			getView().disableBroadcast();
		}
	}

	/**
	 * Shows the address, position and satellites of the last fix, or of the stored position when
	 * there is no fix yet.
	 */
	public void onPositionRequested() {
		Location location = mApp.getLocation();
		LatLng position;
		if (location != null) {
			position = new LatLng(location.getLatitude(), location.getLongitude());
		} else {
			LocationSp stored = getView().getDS().locationSp();
			// A missing stored position, or an empty latitude, falls back to (0, 0); for example,
			// a stored "-34.6" and "-58.4" becomes LatLng(-34.6, -58.4).
			position = stored == null || stored.getLat().equals("") ? new LatLng(0, 0)
					: new LatLng(Double.parseDouble(stored.getLat()), Double.parseDouble(stored.getLng()));
		}
		String address = "--";
		try {
			List<Address> found = new Geocoder(mView).getFromLocation(position.latitude, position.longitude, 1);
			if (found != null && !found.isEmpty()) {
				// Only the first line of the first match is shown; no match, or any exception,
				// leaves "--".
				address = found.get(0).getAddressLine(0);
			}
		} catch (Exception e) {
			Mint.logException(e);
		}
		// The satellite count comes from a static field of DriverApplication, not from this
		// location.
		getView().showGPSStatus(address, position, DriverApplication.satelite);
	}

	@Override
	public void onAssignTrip(JSONObject msg) {
		try {
			if (isThisDriver(msg)) {
				// Unlike the base class, the trip opens through MainActivity.goToTrip, and another
				// driver's assignment goes to anotherDriverAssigned with the whole message.
				getView().goToTrip(new DriverTrip(msg.getJSONObject("operation")).toBundle());
			} else {
				getView().anotherDriverAssigned(msg);
			}
		} catch (JSONException e) {
			Mint.logException(e);
		}
	}

	@Override
	public void recoverOperation(JSONObject msg) {
		JSONObject operation = msg.optJSONObject("operation");
		// A message without an "operation" object means there is nothing to recover, so the screen
		// stays.
		if (operation != null) {
			getView().goToTrip(new DriverTrip(operation).toBundle());
		}
	}

	@Override
	public void onConnectionStatusUpdated() {
		getView().showConnectionStatus(DriverMessageHandler.mConnection.isConnected());
	}

	@Override
	public void onGPSAccuracyUpdate() {
		Location location = mApp.getLocation();
		if (location != null) {
			getView().showGPSAccuracy(location.getAccuracy());
		}
	}

	@Override
	public void onLocationChanged(LocationChangedEvent evt) {
		// Every new fix refreshes the accuracy shown, which is read from the application's last
		// location.
		onGPSAccuracyUpdate();
	}
}
