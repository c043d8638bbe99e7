/*
 * Self-rescheduling task for the route fragment: each run refreshes the waypoint list, sums leg
 * distances into the total distance label in the fragment's units, shows the arrival time in UTC,
 * and posts itself again on the fragment's handler 100 ms later.
 */
package com.velterio.skynav.ui.routes;

import android.widget.TextView;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Waypoint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class RouteSummaryUpdater implements Runnable {
	private final ActiveRouteFragmentV2 fragment;

	RouteSummaryUpdater(ActiveRouteFragmentV2 fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		try {
			Waypoint[] list = Application.getInstance().getActiveRoute().getWaypoints();
			((ActiveRouteFragmentV2.RouteWaypointAdapter) fragment.getListAdapter()).notifyDataSetChanged();

			if (list.length > 0) {
				double total = 0;
				// Legs are summed pairwise from the first waypoint, so a single waypoint gives
				// 0.0.
				for (int i = 1; i < list.length; i++)
					total += LocationData.metersToOtherUnit(list[i - 1].distanceFrom(list[i]), fragment.units);

				String lbl = (fragment.units == LocationData.SpeedUnits.MILES_PER_HOUR) ? "mi" : "nm";
				((TextView) fragment.getView().findViewById(R.id.lblTotalDistance)).setText(String.format(
						Locale.US, "%.1f%s", total, lbl));

				String eta;
				TextView lblTotalEta = (TextView) fragment.getView().findViewById(R.id.lblTotalEta);
				long seconds = Application.getInstance().getActiveRoute().getEte(list[list.length - 1]);
				if (seconds == Long.MAX_VALUE) {
					eta = "--:--Z";
				} else {
					// The ETA is now plus the remaining seconds; for example 5400 s at 14:10 UTC
					// shows 15:40Z.
					Date time = new Date(System.currentTimeMillis() + seconds * 1000);
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
					eta = sdf.format(time) + "Z";
				}

				lblTotalEta.setText(eta);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Removing first keeps only one pending copy queued even if run is also posted elsewhere.
		fragment.handler.removeCallbacks(this);
		fragment.handler.postDelayed(this, 100);
	}
}
