/*
 * Shows a tab that lists NDBs near a location. Each row gives the combined name, facility type and
 * ident, the distance in the user's units, a zero-padded magnetic bearing and the channel in kHz.
 * A fragment built with only a location queries NavaidData in an AsyncTask within a fixed radius,
 * sorts the results by distance from mLocation and binds them. A fragment built with a ready list
 * binds that list directly. The units preference is read in onViewCreated before any binding,
 * because every row reads it, and the empty text appears only when bindData gets no entries.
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

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.data.NavaidData;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Navaid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class NearestNDBFragment extends NearestWaypointsFragment.TabFragment {

	/**
	 * Leaves mNavaids null, which makes onViewCreated start the background query and keeps the
	 * title at "NDB".
	 */
	public static NearestNDBFragment newInstance(LocationData location, NearestWaypointsFragment.TabFragment.OnDirectToListener listener) {
		NearestNDBFragment fragment = new NearestNDBFragment();
		fragment.mLocation = location;
		fragment.mListener = listener;
		return fragment;
	}

	/**
	 * Supplies a ready list: no query runs, the empty text becomes "No results found", and 3
	 * entries give the title "NDB (3)".
	 */
	public static NearestNDBFragment newInstance(List<Navaid> ndbs, LocationData location, NearestWaypointsFragment.TabFragment.OnDirectToListener listener) {
		NearestNDBFragment fragment = new NearestNDBFragment();
		fragment.mLocation = location;
		fragment.mListener = listener;
		fragment.mNavaids = ndbs;
		return fragment;
	}

	private LocationData mLocation;
	NearestWaypointsFragment.TabFragment.OnDirectToListener mListener;
	private List<Navaid> mNavaids;
	/**
	 * Set in onViewCreated from the "units" preference; anything except "kts" means miles per
	 * hour.
	 */
	private LocationData.SpeedUnits units;

	/**
	 * Queries in the background and sorts and binds on the UI thread; the loaded list reaches only
	 * bindData and never mNavaids.
	 */
	class NavaidLoadTask extends AsyncTask<LocationData, Void, ArrayList<Navaid>> {
		final NearestNDBFragment fragment = NearestNDBFragment.this;
		private NavaidLoadTask() {}

		@Override
		protected ArrayList<Navaid> doInBackground(LocationData... locations) {
			ArrayList<Navaid> navaids;
			try {
				NavaidData data = new NavaidData();
				// Uses only the first location passed to execute, longitude before latitude.
				navaids = data.getNDBsWithinRadius(locations[0].longitude, locations[0].latitude, 2.0);
			}
			catch (Exception e) {
				Log.e("SkyNav", "Error retrieving NDBs");
                // The catch runs on the worker thread, so the exception is posted to the UI
                // thread; null is then returned as the failure signal.
                getActivity().runOnUiThread(new ErrorToastRunnable(this, e));
				navaids = null;
			}
			return navaids;
		}
        @Override
		protected void onPostExecute(ArrayList<Navaid> navaids) {
			super.onPostExecute(navaids);
			// A null result becomes an empty list, so a failed query ends in the empty-state text
			// rather than a null list.
			if (null == navaids) navaids = new ArrayList<Navaid>();
			Location myLocation = mLocation == null ? null : mLocation.location;
			// With no fragment location, the comparator receives a null reference point.
			Collections.sort(navaids, new NearestNdbDistanceComparator(this, myLocation));
			// bind the sorted NDBs to the list
			if (isAdded())
				bindData(navaids);
		}
	}
	
	/**
	 * Builds each row from the list given at construction. Its getView inflates nearest_ndb_row
	 * itself, so the resource id passed to the constructor is not used for rows.
	 */
	class NavaidAdapter extends ArrayAdapter<Navaid> {
		final NearestNDBFragment fragment = NearestNDBFragment.this;
		private List<Navaid> items;
		public NavaidAdapter(Context context, int textViewResourceId, List<Navaid> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}
        @TargetApi(21)
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Only a freshly inflated row needs the 4dp elevation, and it is set only from API 21,
			// where setElevation exists; recycled rows keep theirs.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.nearest_ndb_row, parent, false);
                if (Build.VERSION.SDK_INT >= 21) {
                    float elevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
                    v.findViewById(R.id.wrapper).setElevation(elevation);
                }
			}
			Navaid referencedNavaid = items.get(position);
			if (referencedNavaid != null) {
                Location location = Application.getInstance().getLastLocation().location;
             	Location location_ndb = new Location("");
                // Latitude comes from the coordinates' y and longitude from x.
                location_ndb.setLatitude(referencedNavaid.getCoordinates().y);
                location_ndb.setLongitude(referencedNavaid.getCoordinates().x);
                // Meters from Location.distanceTo are converted to the chosen unit; Locale.US
                // formatting below then renders, for example, 8.25 as "8.2" or "8.3" with a dot,
                // never a comma.
                double distance = LocationData.metersToOtherUnit(mLocation.location.distanceTo(location_ndb), units);
                TextView tt = (TextView) v.findViewById(R.id.lblName);
                tt.setText(referencedNavaid.getName() + " " + referencedNavaid.facility_type + " (" + referencedNavaid.ident + ")");

				// Only miles per hour gets "mi"; knots are labelled "nm".
				String unitsStr = (units == LocationData.SpeedUnits.MILES_PER_HOUR) ? "mi" : "nm";
				tt = (TextView) v.findViewById(R.id.lblDistance);
                tt.setText(String.format(Locale.US, "%.1f %s", distance, unitsStr));

                // Truncates the magnetic track to whole degrees and folds 360 to 0, so a track of
                // 7.9 is padded below to "007°".
                int direction = ((int)magneticTrackTo(mLocation.location, location_ndb) % 360);
				// pad the bearing to three digits
				String dirStr = "" + direction;
				while(dirStr.length() < 3) dirStr = "0" + dirStr;
				tt = (TextView) v.findViewById(R.id.lblDirection);
                tt.setText(dirStr + "\u00B0");

				tt = (TextView) v.findViewById(R.id.lblFrequency);
                // Shows navaid_channel followed by "kHz" as the frequency.
                tt.setText(referencedNavaid.navaid_channel + " kHz");
				
				Button button = (Button) v.findViewById(R.id.btnDirectTo);
				// The tag lets the click listener recover which NDB's button was pressed.
				button.setTag(referencedNavaid);
				button.setOnClickListener(new DirectToClickListener(this));
			}
			return v;
		}
		/**
		 * Turns Location.bearingTo's true bearing into a magnetic track through
		 * LocationData.getMagneticTrack, using the origin's position and altitude.
		 */
		private float magneticTrackTo(Location from, Location to) {
			float bearing = from.bearingTo(to);
			return LocationData.getMagneticTrack(from.getLatitude(), from.getLongitude(), from.getAltitude(), bearing);
		}
	}
	
	/**
	 * Replaces the adapter each time. An empty list reveals the empty text and removes the list
	 * with GONE, while a non-empty list keeps the text INVISIBLE.
	 */
	private void bindData(List<Navaid> navaids) {
        NavaidAdapter adapter = new NavaidAdapter(getActivity(), R.layout.nearest_vor_row, navaids);
        ((ListView) getView().findViewById(android.R.id.list)).setAdapter(adapter);
        if (navaids.size() <= 0)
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
        // The self-loading case names the search range; a ready list that is empty gets the
        // generic message.
        emptyText.setText((mNavaids == null) ? "No NDBs found within 120nm" : "No results found");
        return v;
    }
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView lv = (ListView) getView().findViewById(android.R.id.list);
        lv.setOnItemClickListener(new QuickInfoItemClickListener(this));

        // Units must be known before bindData runs, and bindData can run synchronously a few lines
        // below.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String unitString = preferences.getString("units", "kts");
        this.units = (unitString.equals("kts")) ? LocationData.SpeedUnits.KNOTS : LocationData.SpeedUnits.MILES_PER_HOUR;

        // initially hide the empty TextView
        getView().findViewById(android.R.id.empty).setVisibility(View.INVISIBLE);
        // Without a ready list, the query starts from mLocation; a ready list is bound at once, in
        // the order it was given.
        if (mNavaids == null) {
            new NavaidLoadTask().execute(mLocation);
        }
        else {
        	bindData(mNavaids);
        }
    }
	
	@Override
	public String getTabTitle() {
		return (mNavaids == null) ? "NDB" : "NDB (" + mNavaids.size() + ")";
	}
}
