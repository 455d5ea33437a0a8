/*
 * Provides the base class that every driver screen extends. onCreate builds the service proxy,
 * which delivers its results on the UI thread, creates the default controller and registers for
 * location updates; onDestroy undoes the registration and closes any spinner. Above that it offers
 * the action bar status icons, the sidebar toggle, the alert, choice, amount and spinner dialogs,
 * socket hooks, and the calls that bring the app forward or log out. Subclasses set
 * GO_TO_SPLASH_ON_RESTART and mActivityTitleId before the point where the base reads them.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.service.DriverService;
import com.zenvobex.android.service.DriverServiceImpl;
import com.zenvobex.android.taxista.genericdriver.DriverApplication;
import com.zenvobex.android.taxista.genericdriver.PushLocationService;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.location.LocationChangedEvent;
import com.zenvobex.android.taxista.genericdriver.location.LocationEventListener;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.zenvobex.android.taxista.genericdriver.views.Sidebar;

import java.util.concurrent.Executor;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONObject;

/**
 * Base of every screen: the service proxy, the controller, the action bar status icons, dialogs
 * and the socket connection.
 */
public class DriverFragmentActivity extends FragmentActivity implements LocationEventListener {

	/**
	 * Cleared by a screen before super.onCreate when it may be re-created by the system as it is.
	 */
	protected boolean GO_TO_SPLASH_ON_RESTART = true;

	/**
	 * This is a proxy over the DriverServiceImpl singleton, and subclasses make their server calls
	 * through it.
	 */
	protected DriverService dS;
	protected DriverActivityController mController;
	protected Menu actionbar;
	protected int mActivityTitleId;

	private AlertDialog mAlert;
	private ProgressDialog mSpinner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Handler uiHandler = new Handler(Looper.getMainLooper());
		// The executor posts every runnable to the main looper, so whatever Async runs through it,
		// such as observer callbacks, can touch views.
		dS = new Async(new Executor() {
			@Override
			public void execute(Runnable r) {
				uiHandler.post(r);
			}
		}).wrap(DriverService.class, DriverServiceImpl.getInstance(this));
		mController = new DriverActivityController(this);
		// The application keeps this listener until onDestroy removes it.
		DriverApplication.getInstance().addLocationListener(this);
		if (getActionBar() != null) {
			getActionBar().setHomeButtonEnabled(true);
		}
		// The flag is read inside this method, so a subclass must clear it before calling
		// super.onCreate. A non-null state means the system re-created the screen; with the flag
		// set it restarts from SplashActivity and closes this one.
		if (GO_TO_SPLASH_ON_RESTART && savedInstanceState != null) {
			startActivity(new Intent(this, SplashActivity.class));
			finish();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// 0 stands for no title; subclasses set the resource id before this runs, which is after
		// onCreate.
		if (mActivityTitleId != 0) {
			setTitle(mActivityTitleId);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DriverApplication.getInstance().removeLocationListener(this);
		// Closes the progress dialog so that it does not outlive its window.
		hideSpinner();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Injection runs right after the layout is set, so subclasses use their @Inject fields
		// only once setContentView has returned.
		Inject.into(this);
	}

	public DriverService getDS() {
		return dS;
	}

	public DriverActivityController getController() {
		return mController;
	}

	public ActionBar getSupportActionBar() {
		return getActionBar();
	}

	public Sidebar getSidebar() {
		// A new Sidebar wraps this activity on every call, so it holds no state of its own between
		// calls.
		return new Sidebar(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the menu stays as the system built it.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Sidebar sidebar = getSidebar();
		// The home button toggles the sidebar only when the layout has one; otherwise the normal
		// handling applies.
		if (item.getItemId() == android.R.id.home && sidebar.exists()) {
			if (sidebar.isVisible()) {
				sidebar.hide();
			} else {
				sidebar.show();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onLocationChanged(LocationChangedEvent evt) {
		Location location = evt.getLocation();
		if (location != null) {
			// Accuracy is in metres: under 100 sets the icon level to 1, and 100 or more sets it
			// to 0.
			showGpsStatusIcon(location.getAccuracy() < 100);
		}
	}

	/*
	 * Socket
	 */

	public void connectSocket() {
		PushLocationService.connectSocket(this, dS);
	}

	/**
	 * Asks the server for a trip in progress, so that it can be reopened.
	 */
	public void onSocketConnectionOpened() {
		// Runs on every connection, so a trip still open on the server comes back through
		// recoverOperation.
		DriverSocketMessageSender.getInstance(dS).getOperation();
	}

	public void onSocketConnectionClosed() {
	}

	public void showConnectionStatusIcon(boolean connected) {
		setIconLevel(R.id.actionbar_connection, connected);
	}

	public void showGpsStatusIcon(boolean good) {
		setIconLevel(R.id.actionbar_gps, good);
	}

	private void setIconLevel(int itemId, boolean on) {
		// Nothing happens while actionbar is null, or when the item or its icon is missing.
		MenuItem item = actionbar != null ? actionbar.findItem(itemId) : null;
		if (item != null && item.getIcon() != null) {
			// mutate keeps the level change on this icon's own drawable state rather than on state
			// shared with other users of the same drawable.
			item.getIcon().mutate().setLevel(on ? 1 : 0);
		}
	}

	/*
	 * Dialogs
	 */

	public void showInfo(String message) {
		showInfo(null, message, null);
	}

	public void showInfo(String title, String message, DialogInterface.OnClickListener listener) {
		// mAlert holds only the latest dialog, so a dialog shown earlier stays open but is no
		// longer tracked by isShowingAlert.
		mAlert = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener).create();
		mAlert.show();
	}

	public void showChoice(String message, String yes, String no, DialogInterface.OnClickListener listener) {
		showChoice(null, message, yes, no, listener);
	}

	/**
	 * The listener gets 1 for yes and 0 for no.
	 */
	public void showChoice(String title, String message, String yes, String no,
			final DialogInterface.OnClickListener listener) {
		mAlert = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The buttons pass 1 and 0 instead of the platform's BUTTON_POSITIVE and
						// BUTTON_NEGATIVE values, and listeners must test for these.
						listener.onClick(dialog, 1);
					}
				}).setNegativeButton(no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onClick(dialog, 0);
					}
				}).create();
		mAlert.show();
	}

	public boolean isShowingAlert() {
		return mAlert != null && mAlert.isShowing();
	}

	public void showMessage(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
	}

	public void showSpinner() {
		// At most one spinner is open at a time, so repeated calls do nothing until hideSpinner
		// clears it.
		if (mSpinner == null) {
			mSpinner = ProgressDialog.show(this, null, null, true);
		}
	}

	public void hideSpinner() {
		if (mSpinner != null) {
			mSpinner.dismiss();
			// Set back to null so that the next showSpinner opens a fresh dialog.
			mSpinner = null;
		}
	}

	public void showSms(String sms, String contact) {
		// With no contact name, the passenger_says string becomes the title.
		showInfo(contact != null ? contact : getString(R.string.passenger_says), sms, null);
	}

	public void showSetAmount(DriverTrip trip) {
		showSetAmount(trip.id);
	}

	public void showSetAmount(JSONObject message) {
		// optLong gives 0 when "opid" is missing, so the amount is then sent for opid 0.
		showSetAmount(message.optLong("opid"));
	}

	/**
	 * Asks the driver for the trip's amount and sends it to the server.
	 */
	private void showSetAmount(final long opid) {
		final EditText amount = new EditText(this);
		// Digits with a decimal point; the text is sent as typed, and may be empty.
		amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// Not cancelable and with only the send button, so the dialog closes only by sending an
		// amount.
		mAlert = new AlertDialog.Builder(this).setTitle(R.string.set_amount_title).setView(amount)
				.setCancelable(false)
				.setPositiveButton(R.string.set_amount_send, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DriverSocketMessageSender.getInstance(dS).setAmount(opid, amount.getText().toString());
					}
				}).create();
		mAlert.show();
	}

	/*
	 * Bringing the app forward
	 */

	/**
	 * Wakes the screen and shows this window over the lock screen.
	 */
	public void setAppToHighPriority() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public void maximizeApp() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Brings this activity's whole task to the front.
		am.moveTaskToFront(getTaskId(), 0);
	}

	/**
	 * Ends the session through FinishDriverActivity.
	 */
	public void logout() {
		Intent intent = new Intent(getApplicationContext(), FinishDriverActivity.class);
		// CLEAR_TOP removes screens above an existing FinishDriverActivity, and finish closes this
		// one as well.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
