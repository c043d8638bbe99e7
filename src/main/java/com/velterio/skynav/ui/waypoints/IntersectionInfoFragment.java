/*
 * Displays an intersection and offers buttons to add it to the route, go direct to it, or show it
 * on the map. The intent field must be set, by newInstance or by the hosting activity, before
 * onActivityCreated, which takes the Intersection from the "int" extra or looks it up by "ident"
 * and "countryId". initLabels then fills the views inflated in onCreateView, and each button
 * listener is given this fragment. Inside MapActivity the fragment leaves the activity's title and
 * lifetime alone; elsewhere it sets the title and finishes the activity on errors.
 */
package com.velterio.skynav.ui.waypoints;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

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
import com.velterio.skynav.ui.map.MapActivity;

public class IntersectionInfoFragment extends Fragment {

	public Intent intent;
	private View rootView;
	
	Intersection ixn;
	/**
	 * Replaces the whole active route with a two-point route: a waypoint named "USERWP" at the
	 * last known position, then this intersection, which becomes the next waypoint. Earlier route
	 * entries are dropped.
	 */
	final void directTo() {
		final Route route = Application.getInstance().getActiveRoute();
		route.clear();
		final LocationData location = Application.getInstance().getLastLocation();
		final Waypoint wpt = new UserWaypoint();
		wpt.setCoordinates(new Coordinate(location.longitude, location.latitude));
		wpt.setName("USERWP");
		route.addWaypoint(wpt);
		route.addWaypoint(ixn);
		route.setNextWaypoint(ixn);
	}
	
	private void initLabels() {
		String tmp;
		TextView txt = (TextView)rootView.findViewById(R.id.txtEffectiveDate);
		// An empty effective date marks the record as unofficial and shows a red warning in place
		// of a date.
		if (ixn.effective_date.length() == 0) {
			txt.setText("*** Unofficial Data ***\n*** Not For Navigation ***");
			txt.setTextColor(Color.RED);
		} else {
			txt.setText("FAA Data Effective " + ixn.effective_date);		
		}
		
		((TextView)rootView.findViewById(R.id.txtLat)).setText(Utility.dd2dms(ixn.getCoordinates().y, true));
		((TextView)rootView.findViewById(R.id.txtLon)).setText(Utility.dd2dms(ixn.getCoordinates().x, false));
		
		tmp = ixn.state_name;
		// Rows whose value is null or empty are hidden rather than shown blank.
		if ((tmp == null) || (tmp.compareTo("") == 0)) {
			rootView.findViewById(R.id.trState).setVisibility(View.GONE);
		} else ((TextView)rootView.findViewById(R.id.txtState)).setText(ixn.state_name);
		
		tmp = ixn.country_name;
		if ((tmp == null) || (tmp.compareTo("") == 0)) {
			rootView.findViewById(R.id.trCountry).setVisibility(View.GONE);
		} else ((TextView)rootView.findViewById(R.id.txtCountry)).setText(ixn.country_name);
		
		tmp = ixn.type;
		if ((tmp == null) || (tmp.compareTo("") == 0)) {
			rootView.findViewById(R.id.trType).setVisibility(View.GONE);
		} else {
			String type = ixn.type;
			
			// Expands type codes into readable names; a code not in this list is shown unchanged.
			if (type.equals("ARTCC-BDRY")) type = "ARTCC BOUNDARY";
			else if (type.equals("AWY-INTXN")) type = "AIRWAY INTERSECTION";
			else if (type.equals("BRG-INTXN")) type = "BEARING INTERSECTION";
			else if (type.equals("CNF")) type = "COMPUTER NAVIGATION FIX";
			else if (type.equals("COORDN-FIX")) type = "ATC COORDINATION FIX";
			else if (type.equals("DME-FIX")) type = "DME FIX";
			else if (type.equals("DP-TRANS-XING")) type = "DP TRANSITION CROSSING";
			else if (type.equals("GPS-WP")) type = "GPS WAYPOINT";
			else if (type.equals("MIL-REP-PT")) type = "MILITARY REPORTING POINT";
			else if (type.equals("MIL-WAYPOINT")) type = "MILITARY WAYPOINT";
			else if (type.equals("NRS-WAYPOINT")) type = "NRS WAYPOINT";
			else if (type.equals("REP-PT")) type = "REPORTING POINT";
			else if (type.equals("RNAV-WP")) type = "RNAV WAYPOINT";
			else if (type.equals("STAR-TRANS-XING")) type = "STAR TRANSITION CROSSING";
			else if (type.equals("TRANS-INTXN")) type = "TRANSITION INTERSECTION";
			else if (type.equals("TURN-PT")) type = "TURNING POINT";
			else if (type.equals("VFR-WP")) type = "VFR WAYPOINT";
			
			
			((TextView)rootView.findViewById(R.id.txtType)).setText(type);
		}
	}
	
	public static Fragment newInstance(Intent intent) {
		IntersectionInfoFragment f = new IntersectionInfoFragment();
		f.intent = intent;
		return f;
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	
		// A complete Intersection passed in the intent skips the database lookup.
		ixn = (Intersection)intent.getExtras().get("int");
		
		if (ixn == null) {
	    	String ident = intent.getExtras().getString("ident");
	    	int countryId = intent.getExtras().getInt("countryId");
			try {
				NavaidData navaidData = new NavaidData();
				ixn = navaidData.lookupIntersection(countryId, ident);
			} catch (Exception ex) {
            	Log.e("SkyNav", "Error: " + ex.getMessage());
            	Toast.makeText(getActivity(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            	// Inside MapActivity the fragment is embedded, so the map stays open; a standalone
            	// activity is closed.
            	if (!(getActivity() instanceof MapActivity)) getActivity().finish();
            	// Returning here keeps initLabels from running with no intersection.
            	return;
			}
		}	
		
    	// Also reached when the lookup ran without error but found no match.
    	if (ixn == null) {
    		Toast.makeText(getActivity(), "Error: Waypoint not found", Toast.LENGTH_LONG).show();
    		if (!(getActivity() instanceof MapActivity)) getActivity().finish();
			return;
		}
		
		if (!(getActivity() instanceof MapActivity)) getActivity().setTitle(ixn.getName());
		initLabels();
		((Button)rootView.findViewById(R.id.btnAddToRoute)).setOnClickListener(new AddIntersectionClickListener(this));
        ((Button)rootView.findViewById(R.id.btnDirectTo)).setOnClickListener(new IntersectionInfoDirectToListener(this));
        ((Button)rootView.findViewById(R.id.btnGoTo)).setOnClickListener(new MoveToMapClickListener(this));
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
	
		// Kept in rootView because labels and buttons are filled later, in onActivityCreated,
		// which runs after this.
		rootView = inflater.inflate(R.layout.intersection_info_fragment, null);
        
        return rootView;
	}
	
}
