/*
 * Quick-info screen for one intersection, looked up by the integer in the intent's "id" extra.
 * onCreate loads the intersection, fills the coordinate, state, country and type rows, shows
 * distance and bearing, and wires the add-to-route and direct-to buttons to listener objects that
 * call back into this activity. A Handler schedules refreshRunnable one second after each resume
 * and removes it on pause, so no refresh is pending while the screen is paused.
 */
package com.velterio.skynav.ui.map;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.Utility;
import com.velterio.skynav.data.NavaidData;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.Intersection;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.UserWaypoint;
import com.velterio.skynav.entities.Waypoint;

public class IntersectionQuickInfoActivity extends QuickInfoBaseActivity {
	private NavaidData navData = new NavaidData();

	/**
	 * Stays null when the lookup fails; showIntersectionInfo then leaves the layout untouched.
	 */
	Intersection intersection = null;

	/**
	 * The no-argument Handler binds to the thread building the activity, the main thread, so
	 * refreshRunnable runs there.
	 */
	Handler handler = new Handler();
	Runnable refreshRunnable = new QuickInfoRefresher(this);

	// Replaces the active route with a direct leg from the current position
	// to the given intersection
	final void setRouteToIntersection(Intersection intx) {
		// The shared route object is changed in place, so every holder of the active route sees
		// the new legs.
		Route r = Application.getInstance().getActiveRoute();
		r.clear();

		LocationData ld = Application.getInstance().getLastLocation();
		Waypoint w = new UserWaypoint();
		// Coordinate takes longitude before latitude; elsewhere in this screen x is read back as
		// longitude and y as latitude.
		w.setCoordinates(new Coordinate(ld.longitude, ld.latitude));
		w.setName("USERWP");
		r.addWaypoint(w);

		r.addWaypoint(intx);

		// Marks the intersection, not the position waypoint added just before it, as the next
		// waypoint.
		r.setNextWaypoint(intx);
	}

	/**
	 * Does nothing for a null intersection. State, country and type each hide their whole table
	 * row when the value is null or empty.
	 */
	private void showIntersectionInfo(Intersection inter) {
		if (inter != null) {
			this.setTitle("WPT - " + inter.getName());
			((TextView) this.findViewById(R.id.txtLat))
					.setText(Utility.dd2dms(inter.getCoordinates().y, true));
			((TextView) this.findViewById(R.id.txtLon))
					.setText(Utility.dd2dms(inter.getCoordinates().x, false));
			if (inter.state_name == null || inter.state_name.compareTo("") == 0)
				this.findViewById(R.id.trState).setVisibility(View.GONE);
			else
				((TextView) this.findViewById(R.id.txtState))
						.setText(inter.state_name);
			if (inter.country_name == null
					|| inter.country_name.compareTo("") == 0)
				this.findViewById(R.id.trCountry).setVisibility(View.GONE);
			else
				((TextView) this.findViewById(R.id.txtCountry))
						.setText(inter.country_name);
			if (inter.type == null || inter.type.compareTo("") == 0)
				this.findViewById(R.id.trType).setVisibility(View.GONE);
			else {
				// Known type codes are replaced by readable names; any other code is shown as
				// stored, so a code such as "VOR-FIX" would appear unchanged.
				String intType = inter.type;
				if (intType.equals("ARTCC-BDRY"))
					intType = "ARTCC BOUNDARY";
				else if (intType.equals("AWY-INTXN"))
					intType = "AIRWAY INTERSECTION";
				else if (intType.equals("BRG-INTXN"))
					intType = "BEARING INTERSECTION";
				else if (intType.equals("CNF"))
					intType = "COMPUTER NAVIGATION FIX";
				else if (intType.equals("COORDN-FIX"))
					intType = "ATC COORDINATION FIX";
				else if (intType.equals("DME-FIX"))
					intType = "DME FIX";
				else if (intType.equals("DP-TRANS-XING"))
					intType = "DP TRANSITION CROSSING";
				else if (intType.equals("GPS-WP"))
					intType = "GPS WAYPOINT";
				else if (intType.equals("MIL-REP-PT"))
					intType = "MILITARY REPORTING POINT";
				else if (intType.equals("MIL-WAYPOINT"))
					intType = "MILITARY WAYPOINT";
				else if (intType.equals("NRS-WAYPOINT"))
					intType = "NRS WAYPOINT";
				else if (intType.equals("REP-PT"))
					intType = "REPORTING POINT";
				else if (intType.equals("RNAV-WP"))
					intType = "RNAV WAYPOINT";
				else if (intType.equals("STAR-TRANS-XING"))
					intType = "STAR TRANSITION CROSSING";
				else if (intType.equals("TRANS-INTXN"))
					intType = "TRANSITION INTERSECTION";
				else if (intType.equals("TURN-PT"))
					intType = "TURNING POINT";
				else if (intType.equals("VFR-WP"))
					intType = "VFR WAYPOINT";
				((TextView) this.findViewById(R.id.txtType)).setText(intType);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.int_quick_info);

		// A missing extra yields -1, so the screen closes right away; id 0 is accepted.
		int intID = getIntent().getIntExtra("id", -1);
		if (intID < 0) {
			finish();
			return;
		}

		// A failed lookup is only logged and leaves intersection null.
		try {
			intersection = navData.getIntersectionById(intID);
		} catch (Exception e) {
			Log.e("SkyNav", e.getMessage());
		}
		showIntersectionInfo(intersection);

		((TextView) this.findViewById(R.id.txtDistBearing))
				.setText(getDistBearingString(intersection));
		// Schedule the refresh timer
		handler.removeCallbacks(refreshRunnable);
		// onResume runs right after onCreate and removes and reposts this runnable, so the first
		// refresh is timed from onResume.
		handler.postDelayed(refreshRunnable, 1000);

		// Set click listeners for the buttons
		final Intersection _intersection = intersection;
		((Button) this.findViewById(R.id.btnAddToRoute))
				.setOnClickListener(new ActivityAddToRouteClickListener(this,
						_intersection));

		((Button) this.findViewById(R.id.btnDirectTo)).setOnClickListener(new ActivityDirectToClickListener(this,
				_intersection));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removes any pending refresh so none runs while the screen is paused.
		handler.removeCallbacks(refreshRunnable);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reschedules the refresh cancelled in onPause; removing first keeps only one pending.
		handler.removeCallbacks(refreshRunnable);
		handler.postDelayed(refreshRunnable, 1000);
	}
}
