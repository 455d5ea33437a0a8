/*
 * Checks whether the GPS or the network location provider is on and, when neither is, shows a
 * dialog that leads to the location settings. The constructor runs the check at once, so creating
 * a tracker may already show the dialog. The isDialogVisible flag keeps a second dialog from
 * opening over the first. The package-level getActivity lets the button listeners reach the
 * activity that owns the dialog.
 */
package com.zenvobex.android;

import android.app.Activity;
import android.app.AlertDialog;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.location.LocationSettings;

/**
 * Checks that a location source is on; when none is, asks the user to open the location
 * settings.
 */
public class GPSTracker {

	private final Activity activity;
	private final LocationSettings settings;
	boolean isDialogVisible;

	public GPSTracker(Activity activity) {
		this.activity = activity;
		this.settings = new LocationSettings(activity);
		if (!canGetLocation()) {
			showSettingsAlert();
		}
	}

	static Activity getActivity(GPSTracker tracker) {
		return tracker.activity;
	}

	public boolean canGetLocation() {
		// Either provider is enough, so a device with only network location still counts as able
		// to locate.
		return settings.isGPSEnabled() || settings.isNetworkEnabled();
	}

	public void showSettingsAlert() {
		// Once a dialog has been shown, later calls do nothing while the flag stays set.
		if (isDialogVisible) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.gps_off_title)
				.setMessage(R.string.gps_off_message)
				.setPositiveButton(R.string.gps_settings, new GpsSettingsListener(this))
				.setNegativeButton(android.R.string.cancel, new GpsCancelListener(this))
				.setCancelable(false)
				.show();
		isDialogVisible = true;
	}
}
