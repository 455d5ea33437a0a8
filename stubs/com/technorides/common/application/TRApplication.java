/*
 * Stand-in for the shared common library (no registry serves it): an Application that keeps its
 * context reachable statically from onCreate on.
 */
package com.technorides.common.application;

import android.app.Application;
import android.content.Context;

public class TRApplication extends Application {
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }
}
