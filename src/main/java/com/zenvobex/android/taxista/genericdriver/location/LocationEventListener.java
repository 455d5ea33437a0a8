/*
 * Receives every LocationChangedEvent from a LocationSource it is registered with.
 */
package com.zenvobex.android.taxista.genericdriver.location;

import java.util.EventListener;

public interface LocationEventListener extends EventListener {

	void onLocationChanged(LocationChangedEvent evt);
}
