/*
 * Formats the active route's time en route to its next waypoint as hours:minutes:seconds for a HUD
 * slot. It shows dashes when there is no next waypoint or its time is Long.MAX_VALUE.
 */
package com.velterio.skynav.ui.map.hud;

import android.content.Context;

import com.velterio.skynav.Application;
import com.velterio.skynav.entities.Waypoint;

import java.util.Locale;

public class EteNextItem implements IHUDItem {

	@Override
	public String getLabel() {
		return "ETE NEXT";
	}

	@Override
	public String getValue() {
		Waypoint waypoint = Application.getInstance().getActiveRoute().getNextWaypoint();
		if (null != waypoint) {
			long eta = Application.getInstance().getActiveRoute().getEte(waypoint);
			if (Long.MAX_VALUE > eta) {
				// Each smaller unit is the fractional part of the larger one times 60. %02d only
				// pads, so 100 or more hours prints three digits.
				double hours = eta / 3600.0;
				double minutes =  (hours - ((long)hours)) * 60;
				double seconds = (minutes - ((long)minutes)) * 60;
				return String.format(Locale.US,"%02d:%02d:%02d", (int)hours, (int)minutes, (int)seconds);
			}
		}
		return "--:--:--";
	}

	@Override
	public String getSubValue() {
		return "";
	}

	@Override
	public boolean onTapped(Context context) {
		return false;
	}

	@Override
	public boolean onDoubleTapped(Context context) {
		return false;
	}

}
