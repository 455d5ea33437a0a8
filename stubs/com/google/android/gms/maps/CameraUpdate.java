// Stand-in for the Maps API's CameraUpdate: a new target (keeping zoom and tilt) or a whole camera position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {
	private final LatLng target;
	private final CameraPosition position;

	CameraUpdate(LatLng target, CameraPosition position) {
		this.target = target;
		this.position = position;
	}

	CameraPosition applyTo(CameraPosition current) {
		if (position != null) {
			return position;
		}
		// No bearing carries over, unlike the Maps API.
		return new CameraPosition(target, current.zoom, current.tilt);
	}
}
