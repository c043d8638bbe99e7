/*
 * Shows the application's active route as a list of waypoints, with magnetic course, distance and
 * ETA per leg. A footer holds the total route distance and the ETA at the last waypoint. The unit
 * choice is read from shared preferences: "kts" gives nautical miles, any other value gives
 * statute miles. The adapter is rebuilt over the route's waypoint list on resume and when a new
 * route is created. Context-menu actions edit the route and write it to route.obj in the external
 * directory. List clicks open an info screen for the waypoint's type, sent through MapActivity
 * when it is the host.
 */
package com.velterio.skynav.ui.routes;

import android.app.Fragment;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.data.RouteData;
import com.velterio.skynav.entities.Airport;
import com.velterio.skynav.entities.Intersection;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Navaid;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.map.MapActivity;
import com.velterio.skynav.ui.waypoints.AirportInfoActivity;
import com.velterio.skynav.ui.waypoints.IntersectionInfoActivity;
import com.velterio.skynav.ui.waypoints.NDBInfoActivity;
import com.velterio.skynav.ui.waypoints.VORInfoActivity;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shows waypoints and legs for route in an interactive list
 */
public class ActiveRouteFragment extends ListFragment {

	/**
	 * Footer view inflated in onCreateView; refreshData looks up its distance and ETA labels.
	 */
	private View footer;
	/**
	 * Distance unit for rows and footer; MILES_PER_HOUR selects "mi" labels, every other value
	 * selects "nm".
	 */
	private LocationData.SpeedUnits units;
	
	/**
	 * Builds new instance of ActiveRouteFragment
	 * 
	 * @return new instance of ActiveRouteFragment
	 */
	public static Fragment newInstance() {
		return new ActiveRouteFragment();
	}

	/**
	 * Posted on resume and removed on pause, so it never stays queued on the handler while the
	 * fragment is paused.
	 */
	private Runnable updateRunnable = new UpdateRunnable(this);
	Handler handler = new Handler();

	/**
	 * Notifies the adapter to redraw its rows, then rewrites the footer, which stays untouched
	 * when the route has no waypoints. The total adds the converted distance of each consecutive
	 * pair: three waypoints give two legs, and a single waypoint gives 0.
	 */
	final void refreshData() {
		Waypoint[] wpts = Application.getInstance().getActiveRoute().getWaypoints();
		
		((WaypointAdapter)this.getListAdapter()).notifyDataSetChanged();
		
		if(wpts.length > 0) {
			double totalDist = 0;
			for(int i = 1; i < wpts.length; i++) {
				totalDist += LocationData.metersToOtherUnit(wpts[i - 1].distanceFrom(wpts[i]), units);
			}
			
			// This local shadows the units field, so the comparison below must go through
			// this.units.
			String units = "nm";
			if(this.units == LocationData.SpeedUnits.MILES_PER_HOUR) {
				units = "mi";
			}
			
			((TextView)footer.findViewById(R.id.lblDistance)).setText(String.format(Locale.US, "%.1f%s", totalDist, units));
			
			TextView lblEta = (TextView)footer.findViewById(R.id.lblEta);
			
			long ete = Application.getInstance().getActiveRoute().getEte(wpts[wpts.length - 1]);
			
			// Long.MAX_VALUE means no ETE is available; checking it before multiplying by 1000
			// also keeps the product from overflowing.
			if(ete == Long.MAX_VALUE) {
				lblEta.setText("--:--Z");
			}
			else {
				// ETE in seconds is turned into a clock time: an ETE of 5400 s gives now plus 1.5
				// hours, shown as HH:mm in UTC with a Z suffix.
				long eta = (ete * 1000) + System.currentTimeMillis();
				Date etaDate = new Date(eta);
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				lblEta.setText(sdf.format(etaDate) + "Z");
			}
		}
	}

	final void saveRoute() {
		// Save route
		RouteData data = new RouteData();
		data.openDatabase();

		try {
			// A negative routeId marks a route that has not been stored yet, so it is inserted;
			// otherwise the existing row is updated.
			if(Application.getInstance().getActiveRoute().routeId < 0) {
				data.insertRoute(Application.getInstance().getActiveRoute());
			}
			else {
				data.updateRoute(Application.getInstance().getActiveRoute());
			}
			
			Toast.makeText(getActivity(), "Route Saved", Toast.LENGTH_SHORT).show();
		}
		catch(Exception ex) {
			Log.e("SkyNav", ex.toString());
			ex.printStackTrace();
			Toast.makeText(getActivity(), "An error has occurred: " + ex.getMessage(), Toast.LENGTH_LONG).show();
		}
		finally {
			// The database is closed whether the save succeeded or threw.
			data.close();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
		String value = sharedPref.getString("units", "kts");

		if(value.equals("kts")) {
			units = LocationData.SpeedUnits.KNOTS;
		}
		else {
			units = LocationData.SpeedUnits.MILES_PER_HOUR;
		}
		
        // The footer is added before setListAdapter, which older Android versions require. Passing
        // false makes the footer unselectable.
        this.getListView().addFooterView(footer, null, false);

		// Assign context menu
		this.registerForContextMenu(getListView());
		
		ArrayAdapter<Waypoint> routesAdapter = new WaypointAdapter(getActivity(), R.layout.active_route_row, Application.getInstance().getActiveRoute().waypoints);
		routesAdapter.setNotifyOnChange(true);
		setListAdapter(routesAdapter);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// MapActivity can host several fragments that all receive context-item callbacks. Its
		// currentFragment, set in onCreateContextMenu, decides which fragment owns the open menu.
		if((this.getActivity() instanceof MapActivity)) {
			// Only handle context menus created by this fragment
			if(((MapActivity)this.getActivity()).currentFragment != this) return false;
		}

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
		Waypoint wpt = ((Waypoint)this.getListAdapter().getItem(info.position));
		
		boolean result = true;
		
		// The item IDs 0 to 3 match those added in onCreateContextMenu.
		switch(item.getItemId()) {
			case 0:	// Set Next Waypoint
				Application.getInstance().getActiveRoute().setNextWaypoint(wpt);
				break;
				 
			case 1:	// Move up
				Application.getInstance().getActiveRoute().moveUp(wpt);
				break;
				
			case 2:	// Move Down
				Application.getInstance().getActiveRoute().moveDown(wpt);
				break;
				
			case 3:	// Delete
				Application.getInstance().getActiveRoute().removeWaypoint(wpt);
				break;
				
			default:
				result = false;
		}
		
		// Save the active route with changes
		try {
			// The route is written to route.obj after every selection, including unknown IDs.
			// Write failures are only logged.
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(Application.getInstance().externalDir + "/route.obj"));
			oos.writeObject(Application.getInstance().getActiveRoute());
			oos.close();
		}
		catch(Exception e) {
			Log.e("SkyNav", e.toString());
		}
		
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Marks this fragment as the owner of the menu being built, for the check in
		// onContextItemSelected.
		if((this.getActivity() instanceof MapActivity)) {
			((MapActivity)this.getActivity()).currentFragment = this;
		}
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		menu.setHeaderTitle("Waypoint Options (" + ((Waypoint)this.getListAdapter().getItem(info.position)).getShortName() + ")");
		
		// The first row has no incoming leg, so "Activate Leg" is offered only from the second
		// waypoint onward.
		if(info.position > 0) {
			menu.add(0, 0, 0, "Activate Leg");	
		}
		
		menu.add(0, 1, 1, "Move Up");
		menu.add(0, 2, 2, "Move Down");
		menu.add(0, 3, 3, "Delete");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.active_route, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.active_route_fragment, null);

		// The footer is created here but attached to the list only in onActivityCreated, which
		// runs after onCreateView.
		footer = inflater.inflate(R.layout.active_route_footer, (ViewGroup)v.findViewById(R.id.footer_layout_root));
		
		ListView lv = (ListView)v.findViewById(android.R.id.list);
		lv.setDivider(new ColorDrawable(Color.DKGRAY));
		lv.setDividerHeight(2);
		
		Button view = (Button)v.findViewById(R.id.btnViewMap);
		view.setOnClickListener(new ViewMapClickListener(this));
		
		// The map button is hidden when the fragment already sits inside MapActivity.
		if(getActivity() instanceof MapActivity) {
			view.setVisibility(View.GONE);
		}
		
		((Button)v.findViewById(R.id.btnLoadRoute)).setOnClickListener(new LoadRouteClickListener(this));
		((Button)v.findViewById(R.id.btnSaveRoute)).setOnClickListener(new SaveRouteClickListener(this));

		return v;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The footer was added as unselectable, so clicks reaching here are waypoint rows.
		Waypoint wpt = (Waypoint) l.getItemAtPosition(position);

		Intent intent = null;
		Bundle bundle;
		boolean intentStarted = true;

		boolean isMapActivity = getActivity() instanceof MapActivity;

		// Outside MapActivity an airport opens AirportInfoActivity with its ids. Inside
		// MapActivity, MapActivity is relaunched with ACTION_SHOW_FRAGMENT and the class name of
		// the fragment to show.
		if (wpt instanceof Airport) {
			Airport airport = (Airport) wpt;

			if (!isMapActivity) {
				intent = new Intent(getActivity(), AirportInfoActivity.class);

				bundle = new Bundle();
				bundle.putInt("countryId", airport.country_id);
				bundle.putString("locationId", airport.location_id);
				bundle.putString("icaoId", airport.icao_id);
				bundle.putSerializable("airport", airport);

				intent.putExtras(bundle);
			}
			else {
				intent = new Intent(this.getActivity(), MapActivity.class);

				intent.setAction("com.velterio.skynav.ACTION_SHOW_FRAGMENT");
				intent.putExtra("airport", airport);
				intent.putExtra("className", "com.velterio.skynav.ui.waypoints.AirportInfoFragment");
			}
		} 
		else if (wpt instanceof Navaid) {
			Navaid nav = (Navaid) wpt;

			bundle = new Bundle();
			bundle.putInt("countryId", nav.country_id);
			bundle.putString("ident", nav.ident);
			bundle.putString("facilityType", nav.facility_type);

			// Only the exact facility types NDB, NDB/DME and MARINE NDB open the NDB screen; every
			// other navaid type is shown as a VOR.
			if (
					nav.facility_type.compareTo("NDB") == 0 || 
					nav.facility_type.compareTo("NDB/DME") == 0 ||
					nav.facility_type.compareTo("MARINE NDB") == 0) {

				if (!isMapActivity) {
					intent = new Intent(getActivity(), NDBInfoActivity.class);

					intent.putExtras(bundle);
					intent.putExtra("ndb", nav);
				}
				else {
					intent = new Intent(this.getActivity(), MapActivity.class);

					intent.setAction("com.velterio.skynav.ACTION_SHOW_FRAGMENT");
					intent.putExtra("ndb", nav);
					intent.putExtra("className", "com.velterio.skynav.ui.waypoints.NDBInfoFragment");
				}
			}
			else {
				if (!isMapActivity) {
					intent = new Intent(getActivity(), VORInfoActivity.class);

					intent.putExtras(bundle);
					intent.putExtra("vor", nav);
				}
				else {
					intent = new Intent(this.getActivity(), MapActivity.class);

					intent.setAction("com.velterio.skynav.ACTION_SHOW_FRAGMENT");
					intent.putExtra("vor", nav);
					intent.putExtra("className", "com.velterio.skynav.ui.waypoints.VORInfoFragment");
				}
			}
		} 
		else if (wpt instanceof Intersection) {
			Intersection intsct = (Intersection) wpt;

			// Intersections open IntersectionInfoActivity whether or not MapActivity is the host.
			intent = new Intent(getActivity(), IntersectionInfoActivity.class);

			bundle = new Bundle();
			bundle.putInt("countryId", intsct.country_id);
			bundle.putString("ident", intsct.getName());

			intent.putExtras(bundle);
		} 
		else {
			// Waypoints of any other type start nothing.
			intentStarted = false;
		}

		if(intentStarted) {
			startActivity(intent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch(item.getItemId()) {
			case R.id.mnuAddWaypoint:
				// Adding a waypoint goes through the host activity's search.
				getActivity().onSearchRequested();
				break;
				
			case R.id.mnuNewRoute:
				// Replace the active route with an empty one
				Application.getInstance().setActiveRoute(new Route());

				// The adapter must be rebuilt, because the old one still wraps the previous
				// route's waypoint list.
				ArrayAdapter<Waypoint> routesAdapter = new WaypointAdapter(getActivity(), R.layout.active_route_row, Application.getInstance().getActiveRoute().waypoints);
				routesAdapter.setNotifyOnChange(true);
				setListAdapter(routesAdapter);
				break;

			case R.id.mnuReverseRoute:
				Application.getInstance().getActiveRoute().reverse();
				// refreshData redraws the reversed rows and recomputes the footer.
				refreshData();
				break;
				
			default:
				result = false;
		}
		
		return result;
	}

	@Override
	public void onPause() {
		super.onPause();
		
		handler.removeCallbacks(updateRunnable);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Rebuilding on every resume makes the adapter wrap whatever waypoint list the active
		// route holds at that moment.
		ArrayAdapter<Waypoint> routesAdapter = new WaypointAdapter(getActivity(), R.layout.active_route_row, Application.getInstance().getActiveRoute().waypoints);
		routesAdapter.setNotifyOnChange(true);
		setListAdapter(routesAdapter);
		
		handler.post(updateRunnable);
	}

	/**
	 * Adapter to display waypoints in route
	 */
	private class WaypointAdapter extends ArrayAdapter<Waypoint> {

		public WaypointAdapter(Context context, int textViewResourceId,
				List<Waypoint> objects) {
			super(context, textViewResourceId, objects);
		}

		private float getMagneticTrackBetween(Location loc1, Location loc2) {
			float trueTrack = loc1.bearingTo(loc2);
			float magTrack = LocationData.getMagneticTrack(loc1.getLatitude(), loc1.getLongitude(), loc1.getAltitude(), trueTrack);
			
			return magTrack;
		}
		
		private String getDisplayName(Waypoint wpt) {
			String name = "";
			
			if(wpt instanceof Airport) {
				Airport airport = (Airport) wpt;

				// The ICAO id is preferred; when it is an empty string the location id is shown
				// instead.
				if (airport.icao_id.compareTo("") == 0)
					name = airport.location_id;
				else
					name = airport.icao_id;
			} else if(wpt instanceof Navaid) {
				Navaid nav = (Navaid)wpt;
				
				name = nav.ident;
			} else {
				name = wpt.getName();
			}
			
			return name;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			// Every row, the first included, counts as enabled and clickable.
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			// Recycled rows are reused; a new row is inflated only when there is none to reuse.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.active_route_row, null);
			}

			// Alternating backgrounds: even positions are white, odd positions light gray.
			v.setBackgroundColor((position % 2 == 0 ? Color.WHITE : Color.LTGRAY));

			Waypoint o = getItem(position);
			if (o != null) {
				TextView lblWaypoint = (TextView) v.findViewById(R.id.lblWaypoint);
				TextView lblCourse = (TextView) v.findViewById(R.id.lblCourse);
				TextView lblEta = (TextView) v.findViewById(R.id.lblEta);
				TextView lblDistance = (TextView) v.findViewById(R.id.lblDistance);
				ImageView img1 = (ImageView) v.findViewById(R.id.img1);

				// An identity comparison marks only the exact object the route holds as its next
				// waypoint.
				if(o == Application.getInstance().getActiveRoute().getNextWaypoint()) {
					img1.setVisibility(View.VISIBLE);
					img1.setImageResource(R.drawable.active_waypoint);
				} else {
					img1.setVisibility(View.INVISIBLE);
				}

				// Columns share the list width minus 32 px in a 30/23.3/23.3/23.3 split. A 352 px
				// list gives 320 px, split into 96, 74, 74 and 74 px.
				float widthAvailable = (ActiveRouteFragment.this.getListView().getWidth() - 32);
				lblWaypoint.setWidth((int)(widthAvailable * 0.3f));
				lblCourse.setWidth((int)(widthAvailable * 0.233333f));
				lblEta.setWidth((int)(widthAvailable * 0.233333f));
				lblDistance.setWidth((int)(widthAvailable * 0.233333f));
				
				lblWaypoint.setText(getDisplayName(o));
				
				String units = "nm";
				if(ActiveRouteFragment.this.units == LocationData.SpeedUnits.MILES_PER_HOUR) {
					units = "mi";
				}
				
				// Each row's figures describe the leg from the previous waypoint, so the first row
				// shows placeholders.
				if(position > 0) {
					float course = getMagneticTrackBetween(getItem(position - 1).getLocation(), o.getLocation());
					
					// The course is truncated to an int and zero-padded to three digits, so 45.7
					// becomes "045°M".
					lblCourse.setText(String.format(Locale.US, "%03d\u00b0M", (int)course));
					
					
					float distance = LocationData.metersToOtherUnit(o.distanceFrom(getItem(position - 1)), ActiveRouteFragment.this.units);
					
					lblDistance.setText(String.format(Locale.US, "%.1f%s", distance, units));
					
					long ete = Application.getInstance().getActiveRoute().getEte(o);
					
					if(ete == Long.MAX_VALUE) {
						lblEta.setText("--:--Z");
					}
					else {
						long eta = (ete * 1000) + System.currentTimeMillis();
						Date etaDate = new Date(eta);
						SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
						sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
						lblEta.setText(sdf.format(etaDate) + "Z");
					}
				}
				else		{
					lblCourse.setText("---\u00b0M");
					lblEta.setText("--:--Z");
					lblDistance.setText("---.-" + units);
				}
			}

			return v;
		}
	}
}
