/*
 * Foreground service that repeatedly sends the driver's location over the driver websocket and
 * opens that socket when it is closed. onStartCommand posts a PushLocationRunnable on the static
 * handler, and the runnable reposts itself: after 5000 ms while no credentials exist, otherwise
 * after the credentials' push interval. Each run calls pushLocation, which sends coordinates, or
 * the coordinate-free variant when no location is known, or calls connectSocket when the socket is
 * down, so a tick that finds the socket closed sends nothing. The DriverService is wrapped by
 * Async with an executor that posts to that same handler.
 */
package com.zenvobex.android.taxista.genericdriver;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zenvobex.android.model.driver.FullDriverState;
import com.zenvobex.android.service.DriverService;
import com.zenvobex.android.service.DriverServiceImpl;
import com.zenvobex.android.service.QueryString;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.splunk.mint.Mint;
import com.technorides.common.application.CommonSettings;

import de.tavendo.autobahn.WebSocketOptions;

import java.util.concurrent.Executor;

import me.android.tools.reflect.Async;

public class PushLocationService extends Service {
	private static final String TAG = "PushLocationSvc";
    static final Handler mHandler = new Handler();
    /**
     * Static, so a new service instance sees a pusher started by an earlier one; null means no
     * pusher is posted.
     */
    static Runnable mPusher;
    DriverService mDS;
    
    /**
     * Posts each task to mHandler, so results of the DriverService wrapped in onCreate run on that
     * handler's thread.
     */
    private Executor mHandlerExecutor = new Executor() {
        @Override
		public void execute(Runnable r) {
            mHandler.post(r);
        }
    };

    private IBinder mBinder = new Binder() {
        PushLocationService getService() {
            return PushLocationService.this;
        }
    };
	
	/*
	 * Service Lifecycle
	 */
	@Override
	public void onCreate() {
		mDS = new Async(getSyncdExecutor()).wrap(DriverService.class, DriverServiceImpl.getInstance(this));
		Log.i(TAG, "Created");
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand: received start id " + startId + ": " + intent);
        startPushing();
        // To avoid the service being killed under memory pressure, it's preferable to make
        // it a foreground service using a dummy, blank notification
        startForeground(42, new Notification());
        return START_STICKY; // Run until explicitly stopped.
    }
	
	@Override
	public void onDestroy() {
		stopPushing();
		Log.i(TAG, "Destroyed");
	}
	
	/**
	 * The null check makes repeated start commands harmless: only the first one posts a runnable.
	 */
	private synchronized void startPushing(){
		if(mPusher == null) {
			mPusher = new PushLocationRunnable();
            mHandler.post(mPusher);
		}
	}

	/**
	 * Removes pending posts before clearing the field, so the next start creates and posts a fresh
	 * runnable.
	 */
	private synchronized void stopPushing(){
		mHandler.removeCallbacks(mPusher);
        mPusher = null;
	}
	
	class PushLocationRunnable implements Runnable {
		@Override
		public void run() {
			mDS.restoreSession();
			if (mDS.getCredentials() == null) {
				mHandler.postDelayed(this, 5000);
				return;
			}
			// Read before pushing and used as the postDelayed delay in milliseconds; the finally
			// block reschedules even when pushLocation throws, so one failure does not stop the
			// loop.
			final int repostDelay = mDS.getCredentials().getPushLocationInterval();
			try {
				pushLocation();
				Log.d(TAG, "Pushed location");
			} catch(Exception e) {
				Log.e(TAG, "Failed to push location: " + e);
				Mint.logException(e);
			} finally {
				mHandler.postDelayed(this, repostDelay);
			}
		}
	}
	
	private void connectSocket() {
		connectSocket(this, mDS);
	}

	/**
	 * Opens the driver's socket from any context; the screens reconnect through this too.
	 */
	public static void connectSocket(Context context, DriverService mDS) {
		// Returns at once when the socket is already open. The query carries credential fields,
		// the session token, the app version, the device id (or UNKNOWN) and a position; a failure
		// while reading the version or device id is logged and skips the rest of that block, but
		// the connection is still attempted.
		if (!DriverMessageHandler.mConnection.isConnected()) {
			Location location = DriverApplication.getInstance().getLocation();
			
			// URL for the websocket including the driver info
			mDS.restoreSession();
			String wsuri = CommonSettings.API.HOST_SOCKET;					
			
			QueryString qs = new QueryString("id", mDS.getCredentials().id);
			
			if (mDS.getCredentials().rtaxiId != null) {
				qs.add("rtaxi", mDS.getCredentials().rtaxiId);
			}
			qs.add("token", mDS.session().token);	
			qs.add("email", mDS.getCredentials().email);
			qs.add("firstName", mDS.getCredentials().firstName);
			qs.add("lastName", mDS.getCredentials().lastName);
			qs.add("brandCompany", mDS.getCredentials().brandCompany);
			qs.add("model", mDS.getCredentials().model);
			try {
				qs.add("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
				TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if ( tManager.getDeviceId() != null ) {
					qs.add("serial_number", tManager.getDeviceId());
				} else {
					qs.add("serial_number", "UNKNOWN");
				}
				
			} catch(Exception e) {
				Mint.logException(e);
			}
			// Uses the tracked fix unless it is null or its latitude is exactly 0 or 1; otherwise
			// falls back to the stored locationSp position, and when neither is available no
			// lat/lng is sent.
			if ( location != null && location.getLatitude() !=0 && location.getLatitude() != 1 ) {
				qs.add("lat", "" + location.getLatitude());
				qs.add("lng", "" + location.getLongitude());	
			} else if (mDS.locationSp() != null && !mDS.locationSp().equals("")) {
				qs.add("lat", "" + mDS.locationSp().getLat());
				qs.add("lng", "" +  mDS.locationSp().getLng());
			}
			
			// Connect to server with reference to the event handler 
			try {
				WebSocketOptions ws_options = new WebSocketOptions(); 
				ws_options.setValidateIncomingUtf8(true);
				ws_options.setTcpNoDelay(true);

				// Checked again because the outer check ran before the query was built.
				if (!DriverMessageHandler.mConnection.isConnected()) {
					DriverMessageHandler.mConnection.connect(
							wsuri + "/driver?" + qs, DriverMessageHandler.instance(), ws_options);
				}
			} catch (Exception e) {
				Mint.logException(e);
			}
		}
	}
	
	/**
	 * Push User Location to Server (to send via socket) 
	 */
	private void pushLocation() {
		if (DriverMessageHandler.mConnection.isConnected()) {
			
			Location location = DriverApplication.getInstance().getLocation();
			boolean inTransaction = false;
			
			// A trip in progress or a passenger search marks the push as in a transaction.
			if (mDS.getState() ==  FullDriverState.DriverState.INTRAVEL || 
					mDS.getState() ==  FullDriverState.DriverState.SEARCHINGPASSENGER) {
				inTransaction = true;
			}
			
			if ( location != null ) {
				socketLocation(location.getLatitude(), location.getLongitude(), inTransaction);
			} else {
				fakeLocation(inTransaction);
			}			
			
		} else {
			connectSocket();
		}
	}
	
	private void socketLocation(double lat, double lng, boolean intransaction) {
		if (DriverMessageHandler.mConnection.isConnected()) {
			DriverSocketMessageSender.getInstance(mDS).pushLocation(lat, lng, intransaction);
		} else {
			connectSocket();
		}
	}
	
	private void fakeLocation(boolean intransaction){
		if (DriverMessageHandler.mConnection.isConnected()) {
			DriverSocketMessageSender.getInstance(mDS).pushLocation(intransaction);
		} else {
			connectSocket();
		}
	}

	/**
	 * Executor that runs results on the service's handler
	 *
	 * @return Executor
	 */
	public Executor getSyncdExecutor() {
        return mHandlerExecutor;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
