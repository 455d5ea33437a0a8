/*
 * Wraps the system LocationManager and the Google Play services check to report whether GPS,
 * network location and Play services can be used, and opens the system location settings screen.
 */
package com.zenvobex.android.taxista.genericdriver.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class LocationSettings {

    final LocationManager mManager;
    final Context mContext;

    public LocationSettings(Context context) {
        mContext = context;
        mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private boolean isProviderEnabled(String provider) {
        try {
            // The provider must both exist on the device and be enabled. A SecurityException
            // counts as disabled, so callers get false instead of an exception.
            return mManager.getAllProviders().contains(provider) && mManager.isProviderEnabled(provider);
        } catch (SecurityException e) {
            return false;
        }
    }

    public boolean isGPSEnabled() {
        return isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isNetworkEnabled() {
        return isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    boolean isPlayServicesEnabled() {
        // Any status other than SUCCESS, such as missing or needing an update, counts as
        // unavailable.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext) == ConnectionResult.SUCCESS;
    }

    void openLocationSettings() {
        Intent goToSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        mContext.startActivity(goToSettings);
    }
}
