/*
 * Runs the driver's main screen. On creation it keeps the screen awake, starts
 * PushLocationService, registers itself with DriverMessageHandler and sets the driver ONLINE, then
 * reacts to socket messages routed into its public methods: new trips, parking queue updates,
 * logout, and connection or GPS status. A new trip fills operationBundle, shows a TripDialog and
 * plays sounds; accepting sends the trip id over the socket, while rejecting adds it to a
 * blacklist. The mic button drives a press-to-talk broadcast through MainActivityController,
 * capped at ten seconds. The static flags showing, displayingTrip and finishMain share this
 * screen's status with other classes.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.MenuItemCompat;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.model.driver.FullDriverState;
import com.zenvobex.android.model.driver.FullDriverState.DriverState;
import com.zenvobex.android.taxista.genericdriver.DriverApplication;
import com.zenvobex.android.taxista.genericdriver.PushLocationService;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.TripDialog;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.location.LocationChangedEvent;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.zenvobex.android.taxista.genericdriver.sqlite.tracker.TrackDto;
import com.zenvobex.android.taxista.genericdriver.views.RecordButton;
import com.zenvobex.android.taxista.genericdriver.views.Sidebar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;
import com.splunk.mint.Mint;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import me.android.tools.Quick;
import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends DriverFragmentActivity implements TextToSpeech.OnInitListener {

	/**
	 * Tag passed to PowerManager.newWakeLock in onCreate for the lock this screen holds until
	 * onDestroy.
	 */
	static final String WAKE_LOCK_TAG = "com.zenvobex.MainWakeLock";

	/**
	 * Milliseconds between badge refreshes; the finally block of updateAvailableTripsBadge reposts
	 * it with this delay each time it reaches the counter lookup.
	 */
	private static final int UPDATE_AVAILABLE_TRIPS_BADGE_DELAY = 5000;
	/**
	 * Longest press-to-talk recording, 10 s; if the button is still down after this delay,
	 * mic_OnTouch ends the broadcast itself.
	 */
	private static final int STOP_RECORDING_DELAY = 10000;
	
	/**
	 * True between onResume and onPause; showNewTrip brings the app forward only when this is
	 * false.
	 */
	public static boolean showing;
	
	/**
	 * Set in onPrepareDialog when the trip dialog appears and cleared when it is accepted or
	 * rejected; while it is true, showNewTrip ignores further operations, so one offer shows at a
	 * time.
	 */
	public static boolean displayingTrip;
	
	/**
	 * Read in onResume: when set, the resumed screen ends the session instead of refreshing, then
	 * clears it; onCreate also resets it.
	 */
	public static boolean finishMain = false;

	/**
	 * Trip currently on offer; when it is non-null, rejectTrip adds its id to mTripBlacklist
	 * before clearing it.
	 */
	private DriverTrip mTrip;
	PowerManager.WakeLock mWakeLock = null;
	/**
	 * Default alarm ringtone created in initTripPendingAlarm; showNewTrip starts it, rejectTrip
	 * and playTripStartSound stop it, and it is handed to TripDialog.
	 */
	Ringtone mTripPendingAlarm;
	/**
	 * Ids of rejected trips; because it is a set, rejecting the same id twice keeps one entry.
	 */
	Set<Long> mTripBlacklist = Quick.set();

	/**
	 * Action-bar item that hosts the badge layout; it stays null until onCreateOptionsMenu runs,
	 * which is why updateAvailableTripsBadge wraps its use in try blocks.
	 */
	private MenuItem availableTripsBadge;
	private Sidebar sidebar;

	/**
	 * onCreate assigns a MainActivityController to mController, so this cast holds from then on.
	 */
	private MainActivityController getMainController() {
		return (MainActivityController) mController;
	}

	interface DIALOG {
		int TRIP = 1;
	}

    interface NOTIF {
        int NEW_TRIP = 1;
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
    protected void onCreate(Bundle savedInstanceState) {
        GO_TO_SPLASH_ON_RESTART = false;
        super.onCreate(savedInstanceState);

        MainActivity.finishMain = false;
        
        // Shows Google Play services' own error dialog when the check fails, but creation
        // continues whatever the result.
        checkIfMapsIsOk();
        
		setContentView(R.layout.main);
		// setContentView comes first, and the @Inject.Content views such as parkingNotification
		// and mic are used right below, so this call must sit between them.
		Inject.into(this);
		
		// wake the screen up and keep it bright
		PowerManager pM = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pM.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, WAKE_LOCK_TAG);
		// keep the screen on while the activity lives
		mWakeLock.acquire();
		initTripPendingAlarm();
		startService(new Intent(this, PushLocationService.class));
		
		// The parking banner starts hidden until onParkingNotification reports a queue.
		parkingNotification.setVisibility(View.GONE);

        // Touches go to mic_OnTouch, which returns false so the button's own touch handling still
        // runs.
        mic.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mic_OnTouch (v, event);
            }
        });

        setRadioAvailability();
		
		// The controller and the handler link are set up before the first state change, because
		// changeState redraws with firstUsage false and may push the location if the socket is
		// already connected.
		mController = new MainActivityController(this);
		DriverMessageHandler.instance().setActivity(this);
		changeState(DriverState.ONLINE);
		// Redraws with firstUsage true, which updates only the button and label and sends nothing.
		displayState(DriverState.ONLINE);
		
		sidebar = getSidebar();
	}
	
	/**
	 * Missing credentials also hide the mic, so the radio button shows only when the digitalRadio
	 * flag is true.
	 */
	private void setRadioAvailability() {
        // hide the radio button when digital radio is not enabled
		if(dS.getCredentials() == null || !dS.getCredentials().digitalRadio)
            mic.setVisibility(View.GONE);
	}
	
	public boolean checkIfMapsIsOk() {
		boolean ok = true;
		
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (errorCode != ConnectionResult.SUCCESS) {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, 1122);
			dialog.show();
			ok = false;
		}
		
		return ok;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_action_bar, menu);
		// The menu is kept in actionbar, and availableTripsBadge is found here, so the badge
		// refresh can only reach the item once the menu exists.
		actionbar = menu;

		// the about button is always visible
		actionbar.findItem(R.id.actionbar_about).setVisible(true);

		availableTripsBadge = actionbar.findItem(R.id.available_trips_badge);
		MenuItemCompat.setActionView(availableTripsBadge, R.layout.available_trips_action_bar_badge);

		boolean res = super.onCreateOptionsMenu(menu);

		// disable the home-as-up button
		getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);

		return res;
	}

	/**
	 * Refreshes itself repeatedly. Without the dispatcher function it hides the badge and the
	 * sidebar entry and stops, retrying after 500 ms only if that hiding threw, for example while
	 * availableTripsBadge is still null. Otherwise it links the badge click to
	 * AvailableTripsActivity, asks asynchronously for the pending totals, and schedules its next
	 * run in the finally block.
	 */
	public void updateAvailableTripsBadge() {
        // Once the activity is finishing, no further run is posted, which ends the chain of
        // delayed calls.
        if (isFinishing()) return;
        if(!dS.getCredentials().hasDriverDispatcherFunction) {
            try {
                availableTripsBadge.setVisible(false);
                findViewById(R.id.available_trips_sidebar).setVisibility(View.GONE);
            } catch (Exception e) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateAvailableTripsBadge();
                    }
                }, 500);
            }
            return;
        }

		try {
			View view = MenuItemCompat.getActionView(availableTripsBadge);
			RelativeLayout badge = (RelativeLayout) view.findViewById(R.id.available_trips_badge);
			final TextView counter = (TextView) badge.findViewById(R.id.available_trips_badge_counter);

            badge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = new Intent(MainActivity.this, AvailableTripsActivity.class);
                    MainActivity.this.startActivity(intent);
                }
            });

            dS.getPendingOperationsTotal(new Async.Observer<JSONObject>() {
                @Override
                public void onResult(JSONObject result) {
                    try {
                        // The badge shows the sum of both counters: operations_count 2 and
                        // delay_counts 3 give 5. A sum of 0 hides the badge, and a missing key
                        // hides it too.
                        int totalScheduled = result.getInt("operations_count");
                        int totalRegular = result.getInt("delay_counts");
                        int total = totalScheduled + totalRegular;
                        counter.setText(String.valueOf(total));
                        availableTripsBadge.setVisible(total > 0);

                    } catch (JSONException e) {
                        availableTripsBadge.setVisible(false);
                        e.printStackTrace();
                    }
                }
                @Override
                public void onError(Throwable error) {
					// Silently fail, just hide badge
					availableTripsBadge.setVisible(false);
                }
            });

		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			// Runs whether the lookup succeeded or threw, which keeps the 5-second refresh going.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					updateAvailableTripsBadge();
				}
			}, UPDATE_AVAILABLE_TRIPS_BADGE_DELAY);
		}

	}
	
	@Override
	public void onInit(int status) {
		
	}

	private void initTripPendingAlarm() {
		// Uses the device's default alarm sound; the application context ties the ringtone to the
		// app rather than to this activity.
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		mTripPendingAlarm = RingtoneManager.getRingtone(getApplicationContext(), notification);
	}

	private void shutdownTts() {
		if ( tts != null ) {
			tts.stop();
			tts.shutdown();
		}
	}

	/**
	 * Disconnects the socket, logging any failure without rethrowing, then detaches this screen
	 * from DriverMessageHandler. It opens FinishDriverActivity only when isSleep is false, stops
	 * PushLocationService and finishes. With isSleep true, as the back-button choice passes, the
	 * app closes without the finish screen.
	 */
	public void finishSession(boolean isSleep) {
		try {
			DriverMessageHandler.mConnection.disconnect();
		}
		catch (Exception e) {
			Mint.logException(e);
			e.printStackTrace();
		}
		
		DriverMessageHandler.instance().setActivity(null);
		
		if(!isSleep) {
			Intent intent = new Intent(getApplicationContext(), FinishDriverActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP removes activities above FinishDriverActivity if an instance
			// of it is already in the task.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		
		stopService(new Intent(this, PushLocationService.class));
			
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// finishMain is true in this branch, so finishSession receives false and opens
		// FinishDriverActivity; clearing the flag afterwards lets the next resume refresh
		// normally.
		if (MainActivity.finishMain) { 
            finishSession(!MainActivity.finishMain); 
            MainActivity.finishMain = false;
        } else {
        	// Registered again on each resume so socket messages reach this screen.
        	DriverMessageHandler.instance().setActivity(this);
			
        	MainActivity.showing = true;
        	// firstUsage true here: only the button and label change, and no location is pushed.
        	displayState(dS.getState());

			/*
			 * Loads the driver's first and last names.
			 * 
			 */
			String completeName = "";
			// Each name part is optional: firstName A alone gives "A", lastName B alone gives " B"
			// with its leading space, and both give "A B".
			if (dS.getCredentials().firstName != null) {
				completeName += dS.getCredentials().firstName;
			}
			if (dS.getCredentials().lastName != null) {
				completeName += " " + dS.getCredentials().lastName;
			}

			String welcomeMessage = getString(R.string.welcome) + ", "
					+ completeName;

			welcome.setText(welcomeMessage);

			updateAvailableTripsBadge();
        }
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Cleared so that showNewTrip brings the app forward when a trip arrives while this screen
		// is hidden.
		MainActivity.showing = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Controller cleanup runs after super.onDestroy and before the wake lock and speech engine
		// are released.
		getMainController().onDestroy();
		
		// Released on every destroy: a recreated screen acquires its own.
		if ( mWakeLock.isHeld() ) {
			// isHeld guards this line because releasing a reference-counted wake lock that is not
			// held throws a RuntimeException.
			mWakeLock.release();
		}
		
		shutdownTts();
		
		// Removes this screen from DriverApplication's location listeners so onLocationChanged
		// stops reaching a destroyed activity.
		DriverApplication.getInstance().removeLocationListener(this);
	}

	@Override
	public void onBackPressed() {
		// Back first closes the sidebar; the exit confirmation appears only when the sidebar is
		// hidden.
		if (sidebar.isVisible()) {
			sidebar.hide();
		} else {
			final String message = getString(R.string.on_back_pressed_message);
			final String accept = getString(R.string.on_back_pressed_message_yes);
			final String cancel = getString(R.string.on_back_pressed_message_cancel);

			showChoice(message, accept, cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only which equal to 1 ends the session, with isSleep true, so the app closes
					// without FinishDriverActivity.
					if (which == 1) {
						finishSession(true);
					}				
				}			
			});
		}
	}

	@Inject.Listener
	public void help_OnClick(View view) {		
	}
	
	@Inject.Listener
	public void gps_OnClick(View view) {
		getMainController().onPositionRequested();
	}
	
	@Inject.Listener
	public void refresh_OnClick(View view) {
	}

	/**
	 * Builds one multi-line toast with the app version, the telephony device id, the address, the
	 * position and the satellite count; if the package info is missing, the failure is only
	 * logged.
	 */
	public void showGPSStatus(String address, LatLng position, int satellites) {
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String message = "Version: " + pInfo.versionName + "\n";
			message += "\nS/N: " + tManager.getDeviceId();
			message += "\n\n" + getString(R.string.address) + ": " + address;
			message += "\n\n" + getString(R.string.location) + ": " + position.toString();
			message += "\n\n" + getString(R.string.satellites_detected) + ": " + satellites;
			Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();		
			Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();				
		} catch (PackageManager.NameNotFoundException e) {
			Mint.logException(e);

		}
	}

	@Inject.Listener
	public void free_OnClick(View view) {
		// Toggles between ONLINE and OFFLINE; any state other than ONLINE is treated as offline
		// and becomes ONLINE.
		if (dS.getState() == DriverState.ONLINE) {
			changeState(DriverState.OFFLINE);
		}
		else {
			changeState(DriverState.ONLINE);
		}
	}

	/**
	 * Routes the value through FullDriverState and stores its state field instead of driverState
	 * itself.
	 */
	private void changeState(DriverState driverState) {
		FullDriverState fullState = new FullDriverState(driverState);
		updateState(fullState.state);
	}

	/**
	 * Stores the state first, then redraws with firstUsage false so that the change is also
	 * followed by a location push.
	 */
	void updateState(DriverState driverState) {
		dS.setState(driverState);
		displayState(driverState, false);
	}

	protected void displayState(DriverState driverState) {
		displayState(driverState, true);
	}

    /**
     * Any state other than ONLINE shows the busy image and label. When firstUsage is false and the
     * socket is connected, it also pushes the last known location, or calls the one-argument
     * pushLocation when no location is known yet. Every failure is logged through Mint and the
     * drawn state is kept.
     */
    protected void displayState(DriverState driverState, boolean firstUsage) {
        try {
            if (driverState == DriverState.ONLINE) {
                free.setImageDrawable(getResources().getDrawable(R.drawable.free_button));
                free_busy_text.setText(getString(R.string.free));
            }
            else {
                free.setImageDrawable(getResources().getDrawable(R.drawable.busy_button));
                free_busy_text.setText(getString(R.string.busy));
            }
			
            if(!firstUsage && DriverMessageHandler.mConnection.isConnected()) {
                Location lastLocation = DriverApplication.getInstance().getLocation();

                if(lastLocation != null) {
                    try {
                        DriverSocketMessageSender.getInstance(dS).pushLocation(lastLocation.getLatitude(),
                            lastLocation.getLongitude(), false);
                    }
                    catch (Exception e) {
                        Mint.logException(e);
                    }
                }
                else {
                    DriverSocketMessageSender.getInstance(dS).pushLocation(false);
                }
            }
        }
        catch (Exception e) {
            Mint.logException(e);
        }
    }

    /**
     * Despite its name, fileContents is the file name under external storage. Each TrackDto
     * becomes one line of the form "creationDate,latitude,longitude", and FileWriter opens without
     * append, so an existing file is overwritten. Returns the file, or null after logging any
     * failure.
     */
    public File writeStringAsFile(final String fileContents, List<TrackDto> trackList){
        File file = null;
        try {

            String dirFile = Environment.getExternalStorageDirectory()+ File.separator + fileContents;
            file = new File(dirFile);
            if (!file.exists()) {
                file.createNewFile();
            }

            FileWriter fstream = new FileWriter(file);
            BufferedWriter out = new BufferedWriter(fstream);

            try {
                for (TrackDto trackDto : trackList) {
                    out.write(trackDto.getCreationDate() + "," + trackDto.getLatitude() + "," + trackDto.getLongitude());
                    out.write("\n");
                }
            } finally {
                // Closing in finally flushes the buffer and releases the file even when a write
                // throws.
                out.close();
            }

        } catch (Exception e) {
            Mint.logException(e);
            file = null;
        }
        return file;
    }



    /**
     * Rebuilds operationBundle from the operation JSON. The address, comment, user name, phone and
     * corporate fields are copied only when the matching preview flag in the credentials is set,
     * and then the trip dialog is shown. A JSON error stops the filling partway, but the dialog
     * still shows with whatever was put so far.
     */
    private void displayTrip(JSONObject operation) {
		operationBundle = new Bundle();
		dS.restoreSession();

		try {
			// onPrepareDialog reads opId to build the TripDialogListener, so it is put first.
			operationBundle.putLong("opId", operation.getLong("id"));

			if (dS.getCredentials().previewAddressFrom) {
				JSONObject placeFrom = operation.getJSONObject("placeFrom");
				String streetFrom = placeFrom.getString("street");
				// Joins street and number with a space: street "Main" with streetNumber "12" gives
				// "Main 12".
				streetFrom += " " + placeFrom.getString("streetNumber");
				operationBundle.putString("placeFrom", streetFrom);
			}

			if (dS.getCredentials().previewAddressTo) {
				JSONObject placeTo = operation.getJSONObject("placeTo");
				String streetTo = placeTo.getString("street");
				streetTo += " " + placeTo.getString("streetNumber");
				operationBundle.putString("placeTo", streetTo);
			}

			if (dS.getCredentials().previewComment) {
				operationBundle.putString("comments", operation.getString("comments"));
			}

			// user is read whatever the preview flags are, so an operation without it ends the
			// filling here.
			JSONObject user = operation.getJSONObject("user");

			if (dS.getCredentials().previewUserName) {
				operationBundle.putString("userName", user.getString("firstName") + " " + user.getString("lastName"));
			}

            if (dS.getCredentials().previewUserPhone) {
                operationBundle.putString("userPhone", user.getString("phone"));
            }

			if (dS.getCredentials().previewCorporate) {
				// isCC arrives as a string; Boolean.valueOf gives true only for "true", ignoring
				// case, and false for anything else.
				operationBundle.putBoolean("isCC", Boolean.valueOf(user.getString("isCC")));
			}
		} catch (JSONException e) {
			Mint.logException(e);
			e.printStackTrace();
		}

		// showDialog builds the dialog once through onCreateDialog, and onPrepareDialog runs on
		// each show with this bundle.
		showDialog(DIALOG.TRIP, operationBundle);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		if (id == DIALOG.TRIP) {
			// The dialog is built from the current operationBundle; cancelling it, for example
			// with back, rejects the trip.
			dialog = new TripDialog(this, operationBundle, mTripPendingAlarm);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					rejectTrip();
				}
			});
		} else {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {

		// Each show gets a new listener bound to this trip's opId and marks a trip as displayed,
		// so showNewTrip skips new offers until this one is answered.
		if (id == DIALOG.TRIP) {
			((TripDialog) dialog).prepare(new TripDialogListener(args.getLong("opId")), operationBundle);
			MainActivity.displayingTrip = true;
		} else {
			super.onPrepareDialog(id, dialog, args);
		}
		
	}
	
	/**
	 * Also works with no trip pending, in which case it only stops the alarm.
	 */
	private void rejectTrip() {
		if (mTrip != null) { // We are rejecting a trip.
			mTripBlacklist.add(mTrip.id);
		}
		mTrip = null;
		mTripPendingAlarm.stop();
	}

	/**
	 * Passes TripDialog answers back to this screen for one operation id. A dismissal counts as a
	 * rejection and also removes the dialog, so the next showDialog builds a new one. Acceptance
	 * calls acceptTrip over the socket when it is connected; otherwise it only calls
	 * connectSocket.
	 */
	class TripDialogListener implements TripDialog.Listener, DialogInterface.OnDismissListener {

		private long mOpId;

		public TripDialogListener(long opId) {
			mOpId = opId;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			onRejected();
			removeDialog(DIALOG.TRIP);
		}

		@Override
		public void onRejected() {
			MainActivity.displayingTrip = false;
			rejectTrip();
		}

		@Override
		public void onAccepted() {
			MainActivity.displayingTrip = false;
			
			dS.restoreSession();

			if(DriverMessageHandler.mConnection.isConnected()) {
				DriverSocketMessageSender.getInstance(dS).acceptTrip(mOpId);
			}
			else {
				connectSocket();
			}
		}
	}
	
	/**
	 * Ignored while another trip dialog is showing. If the screen is hidden, it raises the app's
	 * priority and brings it forward, then shows the dialog, plays the new-trip sound and starts
	 * the alarm. getJSONObject throws when the operation key is missing, and that case is only
	 * logged.
	 */
	public void showNewTrip(JSONObject respObject) {
		Mint.logEvent("New operation displayed");
		
		try {
			JSONObject operation = respObject.getJSONObject("operation");
			
			if ((operation != null) && (MainActivity.displayingTrip == false)) {
				if(!showing) {
					setAppToHighPriority();
					maximizeApp();
				}
				
				displayTrip(operation);
				playNewTripSoundNotification();
				mTripPendingAlarm.play();	
			}
		}
		catch (JSONException e) {
			Mint.logException(e);
		}
	}

	private void playNewTripSoundNotification() {
		// Releases any earlier player held in mediaPlayer before replacing it, so repeated offers
		// leave at most one such player.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		mediaPlayer = MediaPlayer.create(this, R.raw.new_trip);
		mediaPlayer.start();
		
        SoundPool pool = new SoundPool(100, AudioManager.STREAM_MUSIC, 100);
        int soundId = pool.load(this, R.raw.new_trip, 1);
        // Rate 2f plays at double speed, priority 10, and loop 0 plays the sound once.
        pool.play(soundId, 1f, 1f, 10, 0, 2f);
        
        // A second, local player is released, together with the pool, by the completion listener.
        MediaPlayer mp = MediaPlayer.create(this, R.raw.new_trip);
        mp.start();
        releaseOnCompletion(mp, pool);
	}

	/**
	 * Releases the player, and the pool that plays the same sound at twice its speed, once the
	 * player is done.
	 */
	private static void releaseOnCompletion(MediaPlayer mp, final SoundPool pool) {
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				player.release();
				pool.release();
			}
		});
	}
	/**
	 * Stops the pending-trip alarm, then plays new_trip with the application context rather than
	 * this activity.
	 */
	void playTripStartSound() {
		mTripPendingAlarm.stop();
		
        SoundPool pool = new SoundPool(100, AudioManager.STREAM_MUSIC, 100);
        int soundId = pool.load(DriverApplication.getContext(), R.raw.new_trip, 1);
        pool.play(soundId, 1f, 1f, 10, 0, 2f);
        
        MediaPlayer mp = MediaPlayer.create(DriverApplication.getContext(), R.raw.new_trip);
        mp.start();
        releaseOnCompletion(mp, pool);
	}
	
	public void anotherDriverAssigned(JSONObject respObject){
		// Another driver took the offer: it is rejected locally, which blacklists it and stops the
		// alarm, and the driver is told.
		rejectTrip();
		showInfo(getString(R.string.socket_driver_another_driver_assigned));
	}

	@Override
	public void onLocationChanged(LocationChangedEvent evt) {		
		// Reads the application's latest location instead of data from the event.
		Location location = DriverApplication.getInstance().getLocation();

		TrackDto pushLocation = new TrackDto();
		if(location != null){

			pushLocation.setLatitude(String.valueOf(location.getLatitude()));
			pushLocation.setLongitude(String.valueOf(location.getLongitude()));
		}
	}

	@Override
	public void logout() {		
		// Skipped while another alert is showing; confirming ends the session and shows the finish
		// screen.
		if (!isShowingAlert()) {
			showInfo(getString(R.string.driver_logout_title), getString(R.string.driver_logout_message), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Mint.logEvent("Logout");
					finishSession(false);
				}
			});
		}		
	}

	public void logoutAttack() {		
		if (!isShowingAlert()) {
			showInfo(getString(R.string.driver_attack_detected_title), getString(R.string.driver_attack_detected_message), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finishSession(false);
				}
			});
		}		
	}

	interface MENU {
		int LOGOUT = 1;
	}

	/*
	 * Parking handling
	 */

	@Inject.Content
	public LinearLayout parkingNotification;

	@Inject.Content
	public TextView parkingName;

	@Inject.Content
	public TextView parkingPosition;

	/**
	 * Shared with the delayed close in onExitParking: entering a parking within those 2 seconds
	 * keeps the banner on screen.
	 */
	private boolean mIsInParking = false;
	/*
	 * Takes a JSONObject and modifies the parking notification.
	 */
	public void onParkingNotification(JSONObject respObject) {

		// With the defaults 0 and "", a missing queue_position counts as an exit; a missing name
		// keeps the position read before it, with an empty name.
		int parkingPosition = 0;
		String parkingName = "";

		try {
			parkingPosition = respObject.getInt("queue_position");
			parkingName = respObject.getString("name");
		} catch (JSONException exception) {
			
			Mint.logException(exception);
		}

		// Names longer than 25 characters are cut to 22 plus "...", so a 30-character name shows
		// as 25 characters.
		if (parkingName.length() > 25) {
			parkingName = parkingName.substring(0, 22) + "...";
		}

		// A position of 1 or more means the driver is queued; 0 or less means the driver left.
		if (parkingPosition > 0) {
			onEnterParking(parkingPosition, parkingName);
		} else {
			onExitParking(parkingName);
		}
	}

	/*
	 * Shows the parking notification with the given name and position. Is
	 * called when the driver enters a parking.
	 */
	private void onEnterParking(int parkingPosition, String parkingName) {
		this.mIsInParking = true;

		this.parkingName.setText(parkingName);
		this.parkingPosition.setText(Integer.toString(parkingPosition));

		this.parkingNotification.setVisibility(View.VISIBLE);
	}

	private void onExitParking(String parkingName) {
		this.mIsInParking = false;

		/*
		 * Shows the name of parking that is being exited and updates its
		 * position to --.
		 */
		this.parkingName.setText(parkingName);
		this.parkingPosition.setText("--");

		this.parkingNotification.setVisibility(View.VISIBLE);

		// A single-thread scheduler waits 2 seconds off the UI thread, then passes the close to
		// runOnUiThread, because views may only change on the UI thread.
		ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

		Runnable closeNotification = new Runnable() {
			@Override
			public void run() {
				try {
					// Prevents showing the justclosed parking as the current
					// parking
					if (!mIsInParking) {
						parkingNotification.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					Mint.logException(e);
					e.printStackTrace();
				}
			}
		};

		Runnable closeNotificationDelayed = new Runnable() {
			@Override
			public void run() {
				runOnUiThread(closeNotification);
			}
		};

		worker.schedule(closeNotificationDelayed, 2, TimeUnit.SECONDS);
		// The scheduled close still runs; the thread ends after it.
		worker.shutdown();
	}

	@Inject.Content
	public ImageView free;

	@Inject.Content
	public TextView free_busy_text;

	@Inject.Content
	public ImageView gps_state;

	@Inject.Content
	public ImageView connection_state;

    @Inject.Content
    public RecordButton mic;

	@Inject.Content
	public TextView welcome;

	@Inject.Content
	public ImageButton refresh;

	@Inject.Content
	public ImageButton help;

	@Inject.Content
	public ImageButton gps;

	public MediaPlayer mediaPlayer;

	TextToSpeech tts;

	private Bundle operationBundle = new Bundle();

    /**
     * Tells whether the current press is still recording; ACTION_UP and the time limit both check
     * it, so a broadcast ends once.
     */
    private boolean mMicButtonisDown = false;

    /** Holds the time limit of the current press only. */
    private final Handler recordTimeLimitHandler = new Handler();

    /**
     * Down starts recording and sets the 10-second limit. Up or the limit, whichever comes first,
     * switches to SENDING and ends the broadcast. Cancel resets to NORMAL and cancels the
     * broadcast. Returns false so the event is not consumed.
     */
    public boolean mic_OnTouch (View view, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            Mint.logEvent("Radio recording");

            mic.setState(RecordButton.RECORDING);
            mMicButtonisDown = true;
            getMainController().onStartPressBroadcast();

            // An earlier press's limit is dropped, so it can't end this broadcast.
            recordTimeLimitHandler.removeCallbacksAndMessages(null);
            recordTimeLimitHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mMicButtonisDown) {
                        mic.setState(RecordButton.SENDING);
                        getMainController().onEndPressBroadcast();
                        mMicButtonisDown = false;
                    }
                }
            }, STOP_RECORDING_DELAY);
            break;

        case MotionEvent.ACTION_UP:
            if (mMicButtonisDown) {
                mic.setState(RecordButton.SENDING);
                getMainController().onEndPressBroadcast();
                mMicButtonisDown = false;
            }
            break;

        case MotionEvent.ACTION_CANCEL:
            mic.setState(RecordButton.NORMAL);
            getMainController().onCancelBroadcast();
            mMicButtonisDown = false;
            break;
        }

        return false;
    }

    /**
     * Posted to the UI thread so that callers on any thread can toggle the mic.
     */
    public void disableBroadcast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            mic.setEnabled(false);
        }
        });
    }

    public void enableBroadcast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            mic.setEnabled(true);
        }
        });
    }

	/**
	 * After showConnectionStatusIcon, sets image level 1 when connected and 0 otherwise; failures
	 * are logged.
	 */
	public void showConnectionStatus(boolean connected) {
		this.showConnectionStatusIcon(connected);
		try {
			if (connected) {
				this.connection_state.setImageLevel(1);
			}
			else {
				this.connection_state.setImageLevel(0);
			}
		}
		catch (Exception e) {
			Mint.logException(e);
		}
	}

	public void showGPSAccuracy(float accuracy) {
		// Accuracy below 100 counts as good: 35 gives level 1, while 100 or more gives level 0.
		this.showGpsStatusIcon(accuracy < 100);
		if (accuracy < 100) {
			this.gps_state.setImageLevel(1);
		} else {
			this.gps_state.setImageLevel(0);
		}
	}

	/**
	 * Brings the app forward, opens TripActivity with the given extras and finishes this screen,
	 * so it is not left under the trip.
	 */
	public void goToTrip(Bundle opBundle) {
		setAppToHighPriority();
		maximizeApp();
		Intent intent = new Intent(this, TripActivity.class);
		intent.putExtras(opBundle);
		startActivity(intent);
		finish();
	}

	@Override
	public void onSocketConnectionOpened() {
		super.onSocketConnectionOpened();
		// Redraws with firstUsage true once the socket opens, so the button matches the stored
		// state without a location push.
		displayState(dS.getState());
	}
}
