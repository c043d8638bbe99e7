/*
 * Fills the fragment's altitude, magnetic track, accuracy and groundspeed labels from the last
 * known location, then reposts itself on the fragment's handler every 100 ms.
 */
package com.velterio.skynav.ui.dtpp;

import com.velterio.skynav.Application;
import com.velterio.skynav.entities.LocationData;

import java.util.Locale;

class FlightInfoUpdateRunnable implements Runnable
{
	final DTPPFragment fragment;
	
	FlightInfoUpdateRunnable(DTPPFragment fragment)
	{
		this.fragment = fragment;
	}
	
	@Override
	public void run()
	{
    	final LocationData ld = Application.getInstance().getLastLocation();
    	final int track = (int)Application.getInstance().getLastLocation().magTrack % 360;
		
    	String speedUnit = "kt";
    	if (fragment.units == LocationData.SpeedUnits.MILES_PER_HOUR)
    		speedUnit = "mph"; 
    	
		// Metres to feet, truncated: 1000 m times 3.2808399 shows as 3280'.
		fragment.txtAltitude.setText(String.format(Locale.US, "%d'", (int)(ld.altitude * 3.2808399)));
		fragment.txtTrack.setText(String.format(Locale.US, "%03d\u00b0M", track));
		fragment.txtAccuracy.setText(ld.location.hasAccuracy() ? (int)ld.location.getAccuracy() + "m" : "---m");
		fragment.txtGroundspeed.setText(String.format(Locale.US, "%.1f%s", ld.getSpeed(fragment.units), speedUnit));
    	
		// Removing before posting keeps a single pending copy, even if run was already queued.
		fragment.handler.removeCallbacks(this);
		fragment.handler.postDelayed(this, 100);
	}
	
}
