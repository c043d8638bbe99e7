/*
 * Callback interface for code that receives LocationData updates.
 */
package com.velterio.skynav;

import com.velterio.skynav.entities.LocationData;

// Receives location updates

public interface LocationListener {
	void onLocationChanged(LocationData location);
}
