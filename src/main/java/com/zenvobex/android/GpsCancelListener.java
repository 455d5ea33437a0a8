/*
 * Dialog button handler that clears the shared GPSTracker's isDialogVisible flag and then cancels
 * the dialog it was clicked in.
 */
package com.zenvobex.android;

import android.content.DialogInterface;

class GpsCancelListener implements DialogInterface.OnClickListener {

    final GPSTracker gpsTracker;

    GpsCancelListener(GPSTracker gpsTracker) {
        this.gpsTracker = gpsTracker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        gpsTracker.isDialogVisible = false;
        dialog.cancel();
    }
}
