/*
 * Runs the driver's screen for one assigned trip. It reads the trip and its current status from
 * the launching intent, shows the pickup point on a map, and shows only the button group for the
 * trip's state. Each button press sends a socket message when the connection is up; otherwise it
 * reconnects and usually shows a no-connection message. Incoming replies arrive through public
 * methods such as holdingUser, inTransactionTrip, finishTrip and cancelTrip, which move the state
 * forward through TripActivityController or go back to MainActivity. A push-to-talk button records
 * while held, for at most ten seconds.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.zenvobex.android.GPSTracker;
import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.model.driver.FullDriverState;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.InTransactionDialog;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.location.LocationChangedEvent;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.zenvobex.android.taxista.genericdriver.views.TripRecordButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.splunk.mint.Mint;
import com.technorides.common.trip.SmsType;
import com.technorides.common.trip.TypeOperation;

import java.util.ArrayList;
import java.util.Map;

import me.android.tools.Quick;
import me.android.tools.reflect.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class TripActivity extends DriverFragmentActivity implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	/**
	 * Serves as the listener passed to the trip details dialog when it is prepared. Its
	 * constructor overwrites the activity's mTrip with the trip given, so each preparation of the
	 * dialog also resets mTrip. Dismissal does nothing.
	 */
	class TripDialogListener implements InTransactionDialog.Listener, DialogInterface.OnDismissListener {

		public TripDialogListener(DriverTrip trip) {
			mTrip = trip;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
		}

	}

	/**
	 * Id passed to showDialog for the trip details dialog. onCreateDialog and onPrepareDialog use
	 * it to pick InTransactionDialog.
	 */
	private static final int DIALOG_TRIP = 1;
	/**
	 * Milliseconds a single push-to-talk press may last before recording is ended for the user.
	 */
	private static final int STOP_RECORDING_DELAY = 10000;
	private static final LocationRequest REQUEST = LocationRequest.create().setInterval(5000) // 5
																								// seconds
			.setFastestInterval(16) // 16ms = 60fps
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);


	/**
	 * Pairs each trip state with the view group shown for it. PENDING and ASSIGNEDTAXI share the
	 * same group. COMPLETED maps to a detached View that is not in the layout, so showing
	 * COMPLETED only hides the real groups.
	 */
	private Map<TypeOperation, View> buttonSets;

	@Inject.Content
	public View travelingToOriginButtons;

	@Inject.Content
	public View atOriginButtons;

	@Inject.Content
	public View travelingToDestinationButtons;

	@Inject.Content
	public Button passengerOnBoard;

	@Inject.Content
	public Button ringUser;

	@Inject.Content
	public Button cancel;

	@Inject.Content
	public Button arrivedAtOrigin;

	@Inject.Content
	public Button arrivedAtDestination;

	@Inject.Content
	public ImageButton smsbutton;

	@Inject.Content
	public Button detailButtons;

	@Inject.Content
	public ImageButton callButton;

	@Inject.Content
	public ImageButton directionsButton;

	@Inject.Content
	public ImageView gps_state;

	@Inject.Content
	public ImageView connection_state;

	@Inject.Content
	public TripRecordButton mapmic;

	private GoogleMap mMap; // Might be null if Google Play services APK is not
							// available.

	public static boolean mMapIsTouched = false;
	DriverTrip mTrip;
	/**
	 * Records that the amount step has been offered. finishTrip sets it on the first
	 * payment-required reply, and every later press of arrived-at-destination then reopens the
	 * amount dialog instead of sending finishTrip again.
	 */
	private boolean mHasShownPayment;

	GPSTracker gpsTracker;

	boolean mPolling = false;

	/**
	 * Operation JSON from the OPERATION extra and its status field. Both stay null if parsing
	 * fails, and then onCreate applies no status update.
	 */
	private JSONObject operation;

	private String operationStatus;

	/**
	 * True from a press on the mic until release, cancel or the time limit. It keeps the end of a
	 * recording from being sent twice.
	 */
	private boolean mPushButtonDown;
	/** Holds the time limit of the current press only. */
	private final Handler recordTimeLimitHandler = new Handler();

	/**
	 * Casts the inherited controller. This is only valid after onCreate has assigned a
	 * TripActivityController.
	 */
	private TripActivityController getMyController() {
		return (TripActivityController) mController;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Lets the controller shut down after the base class has run its own teardown.
		getMyController().onDestroy();
	}

	private String getOperation() {
		// Returns an empty string when there is no trip, so isOpidValid compares against ""
		// instead of dereferencing null.
		return mTrip != null ? String.valueOf(mTrip.id) : "";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Connects the socket and restores the session before anything reads credentials or sends
		// messages.
		connectSocket();

		dS.restoreSession();

		setContentView(R.layout.trip);
		gpsTracker = new GPSTracker(this);

		// Built after setContentView so that the button group views are available to be paired
		// with their states.
		buttonSets = Quick.map(TypeOperation.PENDING, travelingToOriginButtons, TypeOperation.ASSIGNEDTAXI,
				travelingToOriginButtons, TypeOperation.HOLDINGUSER, atOriginButtons, TypeOperation.INTRANSACTION,
				travelingToDestinationButtons, TypeOperation.COMPLETED, new View(this));

		Bundle extras = getIntent().getExtras();
		// The trip comes from the same extras as OPERATION. The driver is marked as searching for
		// this trip's passenger, and the trip id is recorded as the current operation.
		mTrip = DriverTrip.fromBundle(extras);
		dS.setState(FullDriverState.DriverState.SEARCHINGPASSENGER);
		dS.setOpId(String.valueOf(mTrip.id));

		mapmic.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mapmic_OnTouch(v, event);
			}
		});

		setRadioAvailability();

		// The controller always starts in ASSIGNEDTAXI. updateViewOperationStatusBased at the end
		// of onCreate may then advance it to match the status stored in the OPERATION extra.
		mController = new TripActivityController(this, mTrip);
		getMyController().setTripState(TypeOperation.ASSIGNEDTAXI);
		DriverMessageHandler.instance().setActivity(this);

		// Shows the call button only when the credentials allow user numbers and the trip has a
		// non-empty phone.
		if (!dS.getCredentials().hadUserNumber || this.mTrip.phone == null || this.mTrip.phone.equals("")) {
			callButton.setVisibility(View.INVISIBLE);
		} else {
			callButton.setVisibility(View.VISIBLE);
		}
		Bundle tripBundle = getIntent().getExtras();
		try {
			operation = new JSONObject(tripBundle.getString("OPERATION"));
			operationStatus = operation.getString("status");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		updateViewOperationStatusBased(operation, operationStatus);
	}

	/**
	 * Dispatches on substrings, tested in the order INTRANSACTION, HOLDINGUSER, CANCELED,
	 * COMPLETED. For example, a status "HOLDINGUSER" calls holdingUser. A null status, or one
	 * matching none of these, leaves the view as it is.
	 */
	public void updateViewOperationStatusBased(JSONObject jsonOperation, String jsonOperationStatus) {
		if (jsonOperationStatus != null) {
			if (jsonOperationStatus.contains("INTRANSACTION")) {
				inTransactionTrip(jsonOperation);
			} else if (jsonOperationStatus.contains("HOLDINGUSER")) {
				holdingUser(jsonOperation);
			} else if (jsonOperationStatus.contains("CANCELED")) {
				cancelTrip(jsonOperation);
			} else if (jsonOperationStatus.contains("COMPLETED")) {
				finishTrip(jsonOperation);
			}
		}
	}

	/**
	 * Hides the push-to-talk button entirely when the credentials lack digitalRadio. It is never
	 * shown again here.
	 */
	private void setRadioAvailability() {
		if (!dS.getCredentials().digitalRadio) {
			mapmic.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		setUpMapIfNeeded();
		// Passes this activity to DriverMessageHandler again on every resume, not only at
		// creation.
		DriverMessageHandler.instance().setActivity(this);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Sets up the map if it is possible to do so (i.e., the Google Play
	 * services APK is correctly installed). The map is only obtained from the
	 * fragment while {@link #mMap} is null; the pickup marker and the camera
	 * position are set on every call that has a map.
	 * <p>
	 * If it isn't installed {@link SupportMapFragment} (and
	 * {@link com.google.android.gms.maps.MapView MapView}) will show a prompt
	 * for the user to install/update the Google Play services APK on their
	 * device.
	 * <p>
	 * A user can return to this FragmentActivity after following the prompt and
	 * correctly installing/updating/enabling the Google Play services. Since
	 * the FragmentActivity may not have been completely destroyed during this
	 * process (it is likely that it would only be stopped or paused),
	 * {@link #onCreate(Bundle)} may not be called again so we should call this
	 * method in {@link #onResume()} to guarantee that it will be called.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				mMap.setMyLocationEnabled(true);
			}
			// Without a map the fragment shows the install prompt; setup waits for a later resume.
			if (mMap == null) return;
			mMap.getUiSettings().setZoomControlsEnabled(false);
		}

		// Narrowing to float before LatLng widens back to double keeps roughly seven significant
		// digits of the coordinates.
		LatLng trip = new LatLng(mTrip.addressFromLat.floatValue(), mTrip.addressFromLng.floatValue());
		String markerTooltip = "";
		try {
			markerTooltip = mTrip.getFullAddressFrom();
		} catch (JSONException e) {
			Mint.logException(e);
			e.printStackTrace();
		}
		try {
			// A failure while adding the marker is logged, and the camera is still moved to the
			// pickup point below.
			mMap.addMarker(new MarkerOptions().position(trip).title(markerTooltip).snippet("")
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_details_pinpickup)));
		} catch (NullPointerException e) {
			Mint.logException(e);
			e.printStackTrace();
		}

		// Move the camera instantly to the pickup point.
		mMap.moveCamera(CameraUpdateFactory.newLatLng(trip));

		// After the instant move, the camera animates to the same target at zoom 16 with a 60
		// degree tilt.
		CameraPosition cameraPosition = new CameraPosition.Builder().target(trip).zoom(16).tilt(60).build();

		mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

		mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition position) {
			}
		});
	}

	public void MotionDown(MotionEvent evt) {
	}

	public void ActionMove(MotionEvent evt) {
	}

	public void MotionPointerUp(MotionEvent evt) {
	}

	public void MotionPointerDown(MotionEvent evt) {
	}

	public void MotionUp(MotionEvent evt) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	@Override
	public void onDisconnected() {
	}

	/**
	 * First hides the three real groups. It then makes visible only the group mapped to
	 * currentState. Entries for other states keep their current visibility rather than being
	 * hidden, so with ASSIGNEDTAXI the shared travel-to-origin group stays visible whatever order
	 * the PENDING entry is visited in.
	 */
	void show(TypeOperation currentState) {
		ArrayList<View> allButtons = new ArrayList<View>();
		allButtons.add(travelingToDestinationButtons);
		allButtons.add(travelingToOriginButtons);
		allButtons.add(atOriginButtons);
		for (View b : allButtons) {
			b.setVisibility(View.GONE);
		}
		for (Map.Entry<TypeOperation, View> requestStatus : buttonSets.entrySet()) {
			TypeOperation state = requestStatus.getKey();
			View button = requestStatus.getValue();
			button.setVisibility(state == currentState ? View.VISIBLE : button.getVisibility());
		}
		// During and after the ride the SMS button is hidden. Nothing in this method makes it
		// visible again.
		if ((currentState == TypeOperation.INTRANSACTION) || (currentState == TypeOperation.COMPLETED)) {
			smsbutton.setVisibility(View.INVISIBLE);
		}

	}

	@Inject.Listener
	public void cancel_OnClick(View v) {
		cancelTrip();
	}
	
	@Override
	public void onBackPressed() {
		// A back press becomes a click on the cancel button instead of leaving the screen, and
		// super is not called.
		cancel.performClick();
	}

	void cancelTrip() {
		showChoice(getString(R.string.operation_list_cancel_popup_message), getString(R.string.operation_list_cancel_popup_success), getString(R.string.operation_list_cancel_popup_cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the choice reported as 1 sends the cancellation. The other choice
						// just closes the prompt.
						if (which == 1) {
							cancelTripSocket();
						}

					}
				});
	}

	private void cancelTripSocket() {
		dS.restoreSession();
		// When disconnected, the cancel request is not queued. The socket is reconnected and the
		// driver is warned, so they must press again.
		if (DriverMessageHandler.mConnection.isConnected()) {
			DriverSocketMessageSender.getInstance(dS).cancelTrip(mTrip.id);
		} else {
			connectSocket();
			withoutConecction();
		}
	}

	@Inject.Listener
	public void ringUser_OnClick(View v) {
		ringUserSocket();
	}

	private void ringUserSocket() {
		dS.restoreSession();
		if (DriverMessageHandler.mConnection.isConnected()) {
			DriverSocketMessageSender.getInstance(dS).ringUser(mTrip.id);
		} else {
			connectSocket();
			withoutConecction();
		}
	}

	private void atOriginSocket() {
		dS.restoreSession();
		if (DriverMessageHandler.mConnection.isConnected()) {
			DriverSocketMessageSender.getInstance(dS).atTripOrigin(mTrip.id);
		} else {
			connectSocket();
			withoutConecction();
		}
	}

	private void withoutConecction() {
		showMessage(R.string.driver_without_connection);
	}

	@Inject.Listener
	public void arrivedAtOrigin_OnClick(View v) {
		atOriginSocket();
	}

	/**
	 * Called with the server's cancel reply. It does not check the operation id before leaving the
	 * screen.
	 */
	public void cancelTrip(JSONObject respObject) {
		returnToMainActivity();
	}

	private void returnToMainActivity() {
		// Starts MainActivity and then finishes this one, so back from main does not return to the
		// trip.
		startActivity(new Intent(this, MainActivity.class));
		this.finish();
	}

	public void holdingUser(JSONObject respObject) {
		getMyController().setTripState(TypeOperation.HOLDINGUSER);
	}

	/**
	 * After a ring reply the driver is told the user was rung, and the trip moves to the
	 * waiting-at-origin buttons.
	 */
	public void ringUser(JSONObject respObject) {
		showMessage(R.string.socket_driver_ring_user);
		getMyController().setTripState(TypeOperation.HOLDINGUSER);
	}

	@Inject.Listener
	public void passengerOnBoard_OnClick(View v) {
		passengerOnBoardSocket();

	}

	private void passengerOnBoardSocket() {
		dS.restoreSession();
		// Unlike the other socket actions, no warning is shown when disconnected. The driver state
		// becomes INTRAVEL whether or not the message was sent.
		if (DriverMessageHandler.mConnection.isConnected()) {
			DriverSocketMessageSender.getInstance(dS).passengerOnBoard(mTrip.id);
		} else {
			connectSocket();
		}
		dS.setState(FullDriverState.DriverState.INTRAVEL);
	}

	/**
	 * Advances to the in-transaction buttons only for a reply about this trip.
	 */
	public void inTransactionTrip(JSONObject respObject) {
		if (isOpidValid(respObject)) {
			getMyController().setTripState(TypeOperation.INTRANSACTION);
		}
	}

	private void atDestinationSocket() {
		dS.restoreSession();
		// With payment required and the amount step already shown, this reopens the amount dialog
		// instead of sending finishTrip. Otherwise it sends finishTrip, or reconnects and warns.
		if (dS.getCredentials().hadPaymentRequired && this.mHasShownPayment) {
			this.setAmount();
		} else {
			if (DriverMessageHandler.mConnection.isConnected()) {
				DriverSocketMessageSender.getInstance(dS).finishTrip(mTrip.id);
			} else {
				connectSocket();
				withoutConecction();
			}
		}

	}

	private void setAmount() {
		this.mHasShownPayment = true;
		showSetAmount(mTrip);

	}

	@Inject.Listener
	public void arrivedAtDestination_OnClick(View v) {
		atDestinationSocket();
	}

	public void finishTrip(JSONObject respObject) {
		if (isOpidValid(respObject)) {
			dS.restoreSession();
			// Example: payment required, first reply without "amount" opens the amount dialog and
			// sets mHasShownPayment. A reply that carries "amount", or any reply once the flag is
			// set, returns to MainActivity.
			if (dS.getCredentials().hadPaymentRequired && !this.mHasShownPayment && !respObject.has("amount")) {
				this.setAmount();
			} else {
				returnToMainActivity();
			}
		}
	}

	/**
	 * Reads the operation id from "id", falling back to "opid" when that read fails. It compares
	 * the text with the trip id; for trip 42, {"opid":"42"} matches. When both keys are missing,
	 * the error is logged and false is returned.
	 */
	private boolean isOpidValid(JSONObject respObject) {
		try {
			String opid;
			try {
				opid = respObject.getString("id");
			} catch (Exception e) {
				opid = respObject.getString("opid");
			}
			if (opid != null && opid.equals(getOperation()))
				return true;
		} catch (JSONException e) {
			Mint.logException(e);
		}
		return false;
	}

	/**
	 * Tells the driver the passenger cancelled. Confirming the alert returns to MainActivity.
	 */
	public void cancelTripPassenger(JSONObject respObject) {
		showInfo(getString(R.string.in_transaction_alert), getString(R.string.in_transaction_alert_text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				returnToMainActivity();
			}
		});
	}

	@Inject.Listener
	public void detailButtons_OnClick(View v) {
		displayTrip(mTrip);
	}

	private void displayTrip(DriverTrip trip) {
		// showDialog builds the dialog once through onCreateDialog, then runs onPrepareDialog with
		// this bundle on each show.
		showDialog(DIALOG_TRIP, trip.toBundle());
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog ret = null;
		switch (id) {
		case DIALOG_TRIP:
			// Built with the current mTrip. The trip from the bundle is applied in
			// onPrepareDialog.
			ret = new InTransactionDialog(this, mTrip);
			break;
		default:
			ret = super.onCreateDialog(id);
			break;
		}
		return ret;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
		case DIALOG_TRIP:
			((InTransactionDialog) dialog)
			.prepare(args, new TripDialogListener(DriverTrip.fromBundle(args)));
			break;
		default:
			super.onPrepareDialog(id, dialog, args);
			break;
		}
	}

	@Override
	public void onLocationChanged(LocationChangedEvent evt) {
		super.onLocationChanged(evt);
	}

	@Override
	public void logout() {
		// Only one alert is shown at a time. If one is already up, the logout prompt is skipped.
		if (!isShowingAlert()) {
			showInfo(getString(R.string.driver_logout_title), getString(R.string.driver_logout_message), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Disconnects, opens FinishDriverActivity with CLEAR_TOP, and disconnects
					// again if still connected. Setting MainActivity.finishMain before finishing
					// this activity closes the main screen as well.
					DriverMessageHandler.mConnection.disconnect();
					Intent intent = new Intent (getApplicationContext(), FinishDriverActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					if(DriverMessageHandler.mConnection.isConnected()){
						DriverMessageHandler.mConnection.disconnect();
					}
					MainActivity.finishMain = true;
					finish();
				}
			});
		}
	}

	/**
	 * Same shutdown sequence as logout, under a different title and message.
	 */
	public void logoutAttack() {
		if (!isShowingAlert()) {
			showInfo(getString(R.string.driver_attack_detected_title), getString(R.string.driver_attack_detected_message),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							DriverMessageHandler.mConnection.disconnect();
							Intent intent = new Intent (getApplicationContext(), FinishDriverActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							if(DriverMessageHandler.mConnection.isConnected()){
								DriverMessageHandler.mConnection.disconnect();
							}
							MainActivity.finishMain = true;
							finish();
						}
					});
		}
	}

	@Inject.Listener
	public void smsbutton_OnClick(View v) {
		showSmsSelector();
	}

	private void showSmsSelector() {
		AlertDialog.Builder builder = new AlertDialog.Builder(TripActivity.this);
		// Get the layout inflater
		LayoutInflater inflater = this.getLayoutInflater();

		builder.setView(inflater.inflate(R.layout.send_message_dialog, null));
		final Dialog dialog = builder.create();
		// The dialog is shown before the lookups because an AlertDialog's custom view is only
		// installed once the dialog is created and shown. Lookups made earlier would find nothing.
		dialog.show();

		// Each predefined option sends its SmsType for this trip through the controller and closes
		// the dialog.
		dialog.findViewById(R.id.smsOk).setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				getMyController().sendSms(mTrip.id, SmsType.OK);
				dialog.cancel();
			}
		});
		dialog.findViewById(R.id.smsWait).setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				getMyController().sendSms(mTrip.id, SmsType.WAIT);
				dialog.cancel();
			}
		});
		dialog.findViewById(R.id.smsOnMyWay).setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				getMyController().sendSms(mTrip.id, SmsType.ON_MY_WAY);
				dialog.cancel();
			}
		});
		dialog.findViewById(R.id.smsWaiting).setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				getMyController().sendSms(mTrip.id, SmsType.WAITING);
				dialog.cancel();
			}
		});

	}

	@Inject.Listener
	public void directionsButton_OnClick(View v) {
		getMyController().showDirections();
	}

	@Inject.Listener
	public void callButton_OnClick(View v) {
		dS.restoreSession();
		assert mTrip.phone != null;
		boolean canCall = dS.getCredentials().hadUserNumber;
		// ACTION_DIAL opens the dialer with the number filled in; it does not place the call. A
		// failure to start it shows an error. When calling is not allowed or there is no number,
		// the provider message is shown instead.
		if (mTrip.phone != null & canCall & !mTrip.phone.equals("")) {
			try {
				Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mTrip.phone));
				startActivity(callIntent);
			} catch (Exception e) {
				showMessage(R.string.call_company_error);
			}
		} else {
			showMessage(R.string.provider_call_user);
		}
	}

	/**
	 * Example: a press at 0 ms starts recording and schedules the limit at 10000 ms. If the button
	 * is still held then, the timer ends the recording and clears mPushButtonDown, and the later
	 * release does nothing. Returning false lets the view's own touch handling run as well.
	 */
	public boolean mapmic_OnTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mapmic.setState(TripRecordButton.RECORDING);
				getMyController().onStartPressBroadcast();
				mPushButtonDown = true;
				// Limit the recording length in case the user forgets to let go of the button. An
				// earlier press's limit is dropped, so it can't end this recording.
				recordTimeLimitHandler.removeCallbacksAndMessages(null);
				recordTimeLimitHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (mPushButtonDown) {
							mapmic.setState(TripRecordButton.SENDING);
							getMyController().onEndPressBroadcast();
							mPushButtonDown = false;
						}
					}
				}, STOP_RECORDING_DELAY);
				break;
			case MotionEvent.ACTION_UP:
				if (mPushButtonDown) {
					mapmic.setState(TripRecordButton.SENDING);
					getMyController().onEndPressBroadcast();
					mPushButtonDown = false;
				}
				break;
			// A cancelled gesture discards the recording instead of sending it.
			case MotionEvent.ACTION_CANCEL:
				mapmic.setState(TripRecordButton.NORMAL);
				getMyController().onCancelBroadcast();
				mPushButtonDown = false;
				break;
		}
		return false;
	}

	/**
	 * Can be called from any thread. The enable and disable changes are posted to the UI thread.
	 */
	public void enableBroadcast() {
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mapmic.setEnabled(true);
			}
		});
	}

	public void disableBroadcast() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mapmic.setEnabled(false);
			}
		});
	}

	@Override
	public void onConnected(Bundle connectionHint) {
	}

	@Override
	public void showSms(String sms, String contact) {
		// Messages with a known sender are handled by the parent; otherwise
		// offer to answer with a predefined message.
		boolean canRespond = contact != null;

		// Messages with a null contact raise the app's priority and bring it to the front. A
		// choice reported as 1 opens the predefined replies.
		if (canRespond)
			super.showSms(sms, contact);
		else {
			setAppToHighPriority();
			maximizeApp();

			String title = getString(R.string.passenger_says);
			String positive = getString(R.string.answer);
			String negative = getString(R.string.close);
			showChoice(title, sms, positive, negative, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 1) {
						showSmsSelector();
					}
				}
			});
		}
	}

	public void notifyDestinationNotSet() {
		Context context = getApplicationContext();
		CharSequence text = getString(R.string.user_didnt_set_destination);
		int duration = Toast.LENGTH_SHORT;

		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
	}

	public void notifyLocationUnknown() {
	}

	// Here we have to show the right image depending on the connection status
	public void showConnectionStatus(boolean conn) {
		// Level 1 selects the connected image and level 0 the disconnected one. Any failure is
		// logged, not thrown.
		showConnectionStatusIcon(conn);
		try {
			if (conn) {
				connection_state.setImageLevel(1);
			} else {
				connection_state.setImageLevel(0);
			}
		} catch (Exception e) {
			Mint.logException(e);
		}
	}

	/**
	 * Below 100 counts as good. For example, 35.0 gives level 1 and a good icon, and 150.0 gives
	 * level 0. A null accuracy changes nothing.
	 */
	public void showGPSAccuracy(Float accuracy) {
		if (accuracy != null) {
			gps_state.setImageLevel(accuracy < 100 ? 1 : 0);
			showGpsStatusIcon(accuracy < 100);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_action_bar, menu);
		// The inflated menu is kept in actionbar before super runs, and the home-as-up default is
		// then turned off.
		actionbar = menu;
		boolean res = super.onCreateOptionsMenu(menu);
		getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
		return res;
	}



}
