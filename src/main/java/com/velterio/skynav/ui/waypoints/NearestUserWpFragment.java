/*
 * Shows a tab that lists user waypoints near a location, each row with the name, the distance in
 * the user's units and a zero-padded magnetic bearing. A fragment built with only a location
 * queries UserWaypointData in an AsyncTask within a fixed radius, sorts the results by distance
 * from mLocation and binds them. A fragment built with a ready list binds it directly.
 * onViewCreated reads the units preference before binding, since each row needs it, and the empty
 * text stays hidden until bindData receives an empty list.
 */
package com.velterio.skynav.ui.waypoints;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velterio.skynav.R;
import com.velterio.skynav.data.UserWaypointData;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.UserWaypoint;
import com.velterio.skynav.entities.Waypoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class NearestUserWpFragment extends NearestWaypointsFragment.TabFragment {

	/**
	 * With no list supplied, onViewCreated starts the background query, and the title remains
	 * "USER".
	 */
	public static NearestUserWpFragment newInstance(LocationData location, NearestWaypointsFragment.TabFragment.OnDirectToListener listener) {
		NearestUserWpFragment fragment = new NearestUserWpFragment();
		fragment.mLocation = location;
		fragment.mListener = listener;
		return fragment;
	}

	/**
	 * A ready list skips the query, changes the empty text to "No results found", and gives a
	 * counted title such as "USER (4)".
	 */
	public static NearestUserWpFragment newInstance(List<UserWaypoint> userwp, LocationData location, NearestWaypointsFragment.TabFragment.OnDirectToListener listener) {
		NearestUserWpFragment fragment = new NearestUserWpFragment();
		fragment.mLocation = location;
		fragment.mListener = listener;
		fragment.mWaypoints = userwp;
		return fragment;
	}

	private LocationData mLocation;
	NearestWaypointsFragment.TabFragment.OnDirectToListener mListener;
	private List<UserWaypoint> mWaypoints;
	/**
	 * Taken from the "units" preference in onViewCreated; any value but "kts" selects miles per
	 * hour.
	 */
	private LocationData.SpeedUnits units;

    /**
     * Loads in the background and sorts and binds in onPostExecute on the UI thread; the result is
     * passed to bindData only, and mWaypoints is left unchanged.
     */
    class UserWaypointLoadTask extends AsyncTask<LocationData, Void, ArrayList<UserWaypoint>> {
        final NearestUserWpFragment fragment = NearestUserWpFragment.this;
		private UserWaypointLoadTask() {}

		@Override
		protected ArrayList<UserWaypoint> doInBackground(LocationData... locations) {
			ArrayList<UserWaypoint> userwp;
			try {
				UserWaypointData data = new UserWaypointData();
				// The first location from execute supplies the query point, longitude first.
				userwp = data.getUserWaypointsWithinRadius(locations[0].longitude, locations[0].latitude, 2.0);
			}
			catch (Exception e) {
				Log.e("SkyNav", "Error retrieving user waypoints");
                // The exception is posted to the UI thread because this code runs on a worker
                // thread; returning null tells onPostExecute that the query failed.
                getActivity().runOnUiThread(new ToastErrorRunnable(this, e));
				userwp = null;
			}
			return userwp;
		}
        @Override
		protected void onPostExecute(ArrayList<UserWaypoint> userwp) {
			super.onPostExecute(userwp);
			// A failed query yields null; an empty list in its place lets sorting and binding
			// continue and show the empty text.
			if (null == userwp) userwp = new ArrayList<>();
			Location myLocation = mLocation == null ? null : mLocation.location;
			// Passes a null reference point to the comparator when the fragment has no location.
			Collections.sort(userwp, new NearestUserWpDistanceComparator(this, myLocation));
			// bind the sorted user waypoints to the list
			if (isAdded())
				bindData(userwp);
		}
	}
	
	/**
	 * Produces one row per waypoint from the list it holds, looked up by position.
	 */
	class UserWaypointAdapter extends ArrayAdapter<UserWaypoint> {
		final NearestUserWpFragment fragment = NearestUserWpFragment.this;
		private List<UserWaypoint> items;
		public UserWaypointAdapter(Context context, int textViewResourceId, List<UserWaypoint> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}
        @TargetApi(21)
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Only new rows get the 4dp elevation, and only on API 21 and later; recycled
			// convertViews already carry it.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.nearest_userwp_row, parent, false);
                if (Build.VERSION.SDK_INT >= 21) {
                    float elevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
                    v.findViewById(R.id.wrapper).setElevation(elevation);
                }
			}
			// Each entry is read through the Waypoint type, which is all this row needs:
			// coordinates and name.
			Waypoint referencedFix = items.get(position);
			if (referencedFix != null) {
				Location refLocation = new Location("");
				// Coordinates keep latitude in y and longitude in x.
				refLocation.setLatitude(referencedFix.getCoordinates().y);
				refLocation.setLongitude(referencedFix.getCoordinates().x);

				TextView tt = (TextView) v.findViewById(R.id.lblName);
				tt.setText(referencedFix.getName());

                // The distance from mLocation is converted from meters to the chosen unit and
                // shown to one decimal with a dot, so 3.06 appears as "3.1 nm" in knots mode.
                double distance = LocationData.metersToOtherUnit(mLocation.location.distanceTo(refLocation), units);
				String unitsStr = (units == LocationData.SpeedUnits.MILES_PER_HOUR) ? "mi" : "nm";
                tt = (TextView) v.findViewById(R.id.lblDistance);
                tt.setText(String.format(Locale.US, "%.1f %s", distance, unitsStr));

                // The magnetic track is truncated to whole degrees, and modulo 360 turns 360 into
                // 0; 90 pads to "090°".
                int direction = ((int)magneticTrackTo(mLocation.location, refLocation) % 360);
				// pad the bearing to three digits
				String dirStr = "" + direction;
				while(dirStr.length() < 3) dirStr = "0" + dirStr;
				tt = (TextView) v.findViewById(R.id.lblDirection);
				tt.setText((dirStr + "\u00B0"));
				
				Button button = (Button) v.findViewById(R.id.btnDirectTo);
				// Stores the waypoint on the button so its click listener can identify the pressed
				// row.
				button.setTag(referencedFix);
				button.setOnClickListener(new UserWpClickListener(this));
			}
			return v;
		}
		/**
		 * Converts the true bearing from Location.bearingTo into a magnetic track with
		 * LocationData.getMagneticTrack at the origin's position and altitude.
		 */
		private float magneticTrackTo(Location from, Location to) {
			float bearing = from.bearingTo(to);
			return LocationData.getMagneticTrack(from.getLatitude(), from.getLongitude(), from.getAltitude(), bearing);
		}
	}
	
	/**
	 * Sets a new adapter on each call. Only an empty list makes the empty text visible and sets
	 * the list to GONE.
	 */
	private void bindData(List<UserWaypoint> userwp) {
        UserWaypointAdapter adapter = new UserWaypointAdapter(getActivity(), R.layout.nearest_userwp_row, userwp);
        ((ListView) getView().findViewById(android.R.id.list)).setAdapter(adapter);
        if (userwp.size() <= 0)
        {
        	getView().findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        	getView().findViewById(android.R.id.list).setVisibility(View.GONE);
        }
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_activity_default, container, false);
        ListView lv = (ListView) v.findViewById(android.R.id.list);
        lv.setDivider(new ColorDrawable(Color.TRANSPARENT));
        TextView emptyText = (TextView) v.findViewById(android.R.id.empty);
        emptyText.setTextColor(Color.BLACK);
        // The self-loading case names the search range; an empty ready list gets the generic
        // message.
        emptyText.setText((mWaypoints == null) ? "No user waypoints found within 120nm" : "No results found");
        return v;
    }
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView lv = (ListView) getView().findViewById(android.R.id.list);
        lv.setOnItemClickListener(new UserWaypointClickListener(this));

        // Units are read before either binding path, because bindData may run right away and each
        // row uses units.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String unitString = preferences.getString("units", "kts");
        this.units = (unitString.equals("kts")) ? LocationData.SpeedUnits.KNOTS : LocationData.SpeedUnits.MILES_PER_HOUR;

        // initially hide the empty TextView
        getView().findViewById(android.R.id.empty).setVisibility(View.INVISIBLE);
        // With no ready list, the query runs from mLocation; otherwise the given list is bound
        // immediately, in its given order.
        if (mWaypoints == null) {
            new UserWaypointLoadTask().execute(mLocation);
        }
        else {
        	bindData(mWaypoints);
        }
    }
	
	@Override
	public String getTabTitle() {
		return (mWaypoints == null) ? "USER" : "USER (" + mWaypoints.size() + ")";
	}
}
