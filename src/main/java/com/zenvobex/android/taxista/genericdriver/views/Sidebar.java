/*
 * Wires the sidebar view included in an activity's layout. When it is present, three entries each
 * hide the sidebar and then start their screen from that activity. When the layout has no sidebar,
 * the object still builds and exists() and isVisible() return false, but show() and hide() would
 * throw NullPointerException, so check exists() before calling them.
 */
package com.zenvobex.android.taxista.genericdriver.views;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.AvailableTripsActivity;
import com.zenvobex.android.taxista.genericdriver.activity.ScheduledActivity;
import com.zenvobex.android.taxista.genericdriver.activity.SettingsActivity;

/**
 * The side menu of a screen's layout (the included sidebar): its entries open the profile, the
 * scheduled trips and the available trips.
 */
public class Sidebar {
	private final Activity mActivity;
	private final View mView;

	public Sidebar(Activity activity) {
		mActivity = activity;
		mView = activity.findViewById(R.id.sidebar);
		// Without a sidebar no listeners are set and nothing else is touched.
		if (mView != null) {
			link(R.id.sidebar_profile, SettingsActivity.class);
			link(R.id.sidebar_scheduled, ScheduledActivity.class);
			link(R.id.available_trips_sidebar, AvailableTripsActivity.class);
		}
	}

	private void link(int id, final Class<? extends Activity> screen) {
		// Each id must be inside the sidebar view, or findViewById returns null and construction
		// throws.
		mView.findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hiding first leaves the menu closed behind the new screen.
				hide();
				mActivity.startActivity(new Intent(mActivity, screen));
			}
		});
	}

	public boolean exists() {
		return mView != null;
	}

	public boolean isVisible() {
		return mView != null && mView.getVisibility() == View.VISIBLE;
	}

	public void show() {
		mView.setVisibility(View.VISIBLE);
	}

	public void hide() {
		mView.setVisibility(View.GONE);
	}
}
