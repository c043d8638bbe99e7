/*
 * Shows one saved route, chosen by the routeId extra, as a list of waypoint rows giving the leg
 * course and distance from the previous waypoint. A footer shows the route's total distance, and
 * buttons activate, rename or delete the route. onCreate reads the speed-unit preference once,
 * loads the route from RouteData and binds everything; the nested adapter reads that same
 * speedUnits field to choose nautical or statute miles for each row. A missing or negative route
 * ID, or a failed load, shows a toast and finishes the activity.
 */
package com.velterio.skynav.ui.routes;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.data.RouteData;
import com.velterio.skynav.entities.Airport;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.LocationData.SpeedUnits;
import com.velterio.skynav.entities.Navaid;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.Waypoint;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Shows a detailed list of the waypoints in a route. 
 */
public class RouteDetailsActivity extends ListActivity {
	
	/**
	 * View of the footer displayed at the bottom of the list view. 
	 */
	private View footerView;
	
	/**
	 * Set from the units preference in onCreate: KNOTS for "kts" and MILES_PER_HOUR for any other
	 * value; it selects both the distance conversion and the "nm" or "mi" suffix.
	 */
	private SpeedUnits speedUnits;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, which is why
		// this call comes first.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.route_details);
        
        // Get the preference for speed units
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
		this.speedUnits = prefs.getString("units", "kts").equals("kts")
				? SpeedUnits.KNOTS
				: SpeedUnits.MILES_PER_HOUR;
		
		// Get the ID of the route
		Bundle intentParams = this.getIntent().getExtras();
        // -1 is the default when the extra is absent, so a missing ID fails the check below just
        // as a negative one does.
        int routeId = intentParams.getInt("routeId", -1);
        
        if (routeId < 0) {
        	Toast.makeText(this, "Invalid Route", Toast.LENGTH_LONG).show();
        	finish();
        	return;
        }
		
		// Load the route
        Route route;
        try {
        	RouteData routeData = new RouteData();
        	routeData.openDatabase();
			route = routeData.getRoute(routeId);
			routeData.close();
        } catch (Exception ex) {
        	Toast.makeText(this, "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
			Log.e("SkyNav", ex.toString());
        	finish();
        	return;
        }
        
        // Set the route name
        TextView lblTitle = (TextView)this.findViewById(R.id.lblTitle);
        lblTitle.setText(route.routeName);
        this.setTitle(route.routeName);
        
        // Set up the "totals" footer
        footerView = this.getLayoutInflater().inflate(R.layout.route_details_footer, 
        		(ViewGroup)findViewById(R.id.footer_layout_root));
        
		ListView listView = this.getListView();
		// The footer is added before setListAdapter, which older list views require, and it is
		// added with no data and marked not selectable.
		listView.addFooterView(footerView, null, false);
        
        Waypoint[] waypoints = route.getWaypoints();
        List<Waypoint> listData = Arrays.asList(waypoints);
        WaypointListAdapter listAdapter = new WaypointListAdapter(this, R.layout.route_details_row, listData);
        this.setListAdapter(listAdapter);
        
        // With no waypoints the total is not computed, and the distance label keeps whatever text
        // the layout gives it.
        if (waypoints.length > 0) {
        	// Populate the total distance
            float totalDistance = (float)route.getTotalDistance();
            totalDistance = LocationData.metersToOtherUnit(totalDistance, this.speedUnits);
            TextView lblDistance = (TextView)this.footerView.findViewById(R.id.lblDistance);
            String units = this.speedUnits == SpeedUnits.MILES_PER_HOUR ? "mi" : "nm";
            // For example, a total that converts to 123.46 shows as "123.5nm" in knots mode or
            // "123.5mi" otherwise.
            lblDistance.setText(String.format(Locale.US, "%.1f%s", totalDistance, units));
        }
        
        // Bind the buttons
        Button btnActivate = (Button)this.findViewById(R.id.btnActivate);
        btnActivate.setOnClickListener(new ActivateRouteListener(this, route));
        
        Button btnRename = (Button)this.findViewById(R.id.btnRename);
        btnRename.setOnClickListener(new RenameClickListener(this, route));
        
        Button btnDelete = (Button)this.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new DeleteClickListener(this, routeId));
	}
	
	/**
	 * Renders each waypoint relative to the one before it; the rows are display-only because every
	 * item reports itself disabled.
	 */
	private class WaypointListAdapter extends ArrayAdapter<Waypoint> {

		private List<Waypoint> waypoints;

		public WaypointListAdapter(Context context, int textViewResourceId, List<Waypoint> waypoints) {
			super(context, textViewResourceId, waypoints);
			this.waypoints = waypoints;
		}

		/**
		 * Calculates the magnetic course from one waypoint to another.
		 */
		private float magneticCourse(Location from, Location to) {
			// bearingTo gives the initial true bearing in degrees, which getMagneticTrack then
			// converts using the origin's latitude, longitude and altitude.
			float trackAngle = from.bearingTo(to);
			return LocationData.getMagneticTrack(from.getLatitude(), from.getLongitude(), from.getAltitude(), trackAngle);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.route_details_row, null);
			}
			
			// Use alternating background colors
			if (position % 2 == 0) {
				view.setBackgroundColor(Color.WHITE);
			} else {
				Drawable rowBackground = getResources().getDrawable(R.drawable.Naviator_Color_BlueGray100);
				view.setBackgroundDrawable(rowBackground);
			}

			Waypoint item = waypoints.get(position);
			if (item != null) {
				TextView lblWaypoint = (TextView)view.findViewById(R.id.lblWaypoint);
				TextView lblCourse = (TextView)view.findViewById(R.id.lblCourse);
				TextView lblDistance = (TextView)view.findViewById(R.id.lblDistance);
				
				// Adjust the widths of the text views
				int colWidth = (int)(findViewById(android.R.id.list).getWidth() * 0.333f);
				lblWaypoint.setWidth(colWidth);
				lblCourse.setWidth(colWidth);
				lblDistance.setWidth(colWidth);
				
				// Populate the route ident
				String ident = getWaypointLabel(item);
				lblWaypoint.setText(ident);
				
				String units = speedUnits == SpeedUnits.MILES_PER_HOUR ? "mi" : "nm";
				
				// The first waypoint has no previous leg, so it shows placeholder course and
				// distance text.
				if (position > 0) {
					// Populate the magnetic course
					float magCourse = magneticCourse(waypoints.get(position - 1).getLocation(), item.getLocation());
					// The course is truncated to an integer and zero-padded to three digits, so
					// 45.7 becomes "045°M".
					lblCourse.setText(String.format(Locale.US, "%03d°M", (int)magCourse));
	
					// Populate the distance
					float distance = item.distanceFrom(waypoints.get(position - 1));
					// The leg distance is treated as meters and converted to the preferred unit
					// before it is formatted to one decimal place.
					distance = LocationData.metersToOtherUnit(distance, speedUnits);
					lblDistance.setText(String.format(Locale.US, "%.1f%s", distance, units));
				} else {
					lblCourse.setText("---°M");
					lblDistance.setText("---.-" + units);
				}
			}

			return view;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		/**
		 * Shortcut for finding the best (visual) identifier for a waypoint.
		 */
		private String getWaypointLabel(Waypoint waypoint) {
			String ident;
			
			// Figure out the best unique identifier
			if (waypoint instanceof Airport) {
				Airport a = (Airport)waypoint;
				// An airport with an empty icao_id falls back to its location_id.
				ident = a.icao_id.compareTo("") == 0 
					? a.location_id
					: a.icao_id;
			} else if (waypoint instanceof Navaid) {
				ident = ((Navaid)waypoint).ident;
			} else {
				ident = waypoint.getName();
			}
			
			return ident;
		}
	}
}
