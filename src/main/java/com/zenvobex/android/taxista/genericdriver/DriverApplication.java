/*
 * Application object that holds the shared audio objects and the location pipeline for the driver
 * app. onCreate publishes the instance through getInstance, creates the play queue and radio state
 * machine, then binds and connects a LocationTracker and registers itself as its listener. Each
 * tracker update passes through onLocationChanged into a LocationEventDispatcher, so other
 * components subscribe through addLocationListener on this object. onTerminate removes that
 * registration and stops PushLocationService.
 */
package com.zenvobex.android.taxista.genericdriver;

import android.content.Intent;
import android.location.Location;

import com.zenvobex.android.taxista.genericdriver.audio.VoiceMessagesController;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.location.LocationChangedEvent;
import com.zenvobex.android.taxista.genericdriver.location.LocationEventDispatcher;
import com.zenvobex.android.taxista.genericdriver.location.LocationEventListener;
import com.zenvobex.android.taxista.genericdriver.location.LocationSource;
import com.zenvobex.android.taxista.genericdriver.location.LocationTracker;
import com.technorides.common.application.TRApplication;
import com.technorides.common.audio.RadioStateMachine;

import java.util.concurrent.ConcurrentLinkedQueue;

public class DriverApplication extends TRApplication implements LocationEventListener, LocationSource {
	/**
	 * Set in onCreate; getInstance returns null before that runs.
	 */
	private static DriverApplication mInstance;
	private ConcurrentLinkedQueue<String> mPlayQueue;
	private RadioStateMachine mRadioStateMachine;
	private VoiceMessagesController mVoiceController;
	private LocationEventDispatcher eventThrower;	
	private LocationTracker locationTracker;

	// dummy for test locations
	public static int satelite = 3;

	public static DriverApplication getInstance() {
		return mInstance;
	}

	public ConcurrentLinkedQueue<String> getPlayQueue() {
		return mPlayQueue;
	}

	public RadioStateMachine getRadioStateMachine() {
		return mRadioStateMachine;
	}

	/**
	 * Built lazily on the first call from the queue and state machine created in onCreate, so
	 * calling it before onCreate would pass null for both; later calls return the same controller.
	 */
	public VoiceMessagesController getVoiceMessagesController() {
		if(mVoiceController==null){
			mVoiceController=new VoiceMessagesController(getContext(), mRadioStateMachine, mPlayQueue);
		}
		return mVoiceController;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		mPlayQueue = new ConcurrentLinkedQueue<String>();
		mRadioStateMachine = new RadioStateMachine();

		// location stuff
		eventThrower = new LocationEventDispatcher();
		locationTracker = new LocationTracker();
		locationTracker.bind(getContext());
		locationTracker.connect();
		locationTracker.addLocationListener(this);
		
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		if(DriverMessageHandler.instance() != null)
			if(DriverMessageHandler.instance().getActivity()!=null)
				DriverMessageHandler.instance().setActivity(null);
		locationTracker.removeLocationListener(this);
		stopService(new Intent(this, PushLocationService.class));
	}
	
	public Location getLocation() {
		// Returns null while the tracker is not connected, so callers must handle null.
		if (!locationTracker.isConnected()) return null;
		return locationTracker.getLocation();
	}

	/*
	 * Triggered when a location changes
	 */
	@Override
	public void onLocationChanged(LocationChangedEvent evt) {
		// Overwrites the static placeholder with a random count from 5 to 24 on every update.
		satelite = (int) (5 + (Math.random() * 20));		
		fireChangeEvent(evt.getLocation());
	}
	
	
	/*
	 *	LocationSource Implementation
	 */
	@Override
	public void addLocationListener(LocationEventListener listener) {
		eventThrower.addLocationListener(listener);

	}

	@Override
	public void removeLocationListener(LocationEventListener listener) {
		eventThrower.removeLocationListener(listener);

	}

	@Override
	public void fireChangeEvent(Location location) {
		eventThrower.fireChangeEvent(location);

	}
}
