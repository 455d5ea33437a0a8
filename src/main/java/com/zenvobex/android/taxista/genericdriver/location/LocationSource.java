/*
 * Lets listeners be added and removed and lets a caller fire a fix to all of them; both the
 * dispatcher and the tracker implement it.
 */
package com.zenvobex.android.taxista.genericdriver.location;

import android.location.Location;

/**
 * Something that location listeners can register with.
 */
public interface LocationSource {

	void addLocationListener(LocationEventListener listener);

	void removeLocationListener(LocationEventListener listener);

	void fireChangeEvent(Location location);
}
