/*
 * Dialog button handler that clears the GPSTracker's isDialogVisible flag, then starts the system
 * location-source settings screen through the activity returned by GPSTracker.getActivity for this
 * tracker.
 */
package com.zenvobex.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class GpsSettingsListener implements DialogInterface.OnClickListener {

    final GPSTracker gpsTracker;

    GpsSettingsListener(GPSTracker gpsTracker) {
        this.gpsTracker = gpsTracker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        gpsTracker.isDialogVisible = false;
        // The dialog is not cancelled here, unlike in GpsCancelListener; only the flag is reset.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        GPSTracker.getActivity(gpsTracker).startActivity(intent);
    }

}
