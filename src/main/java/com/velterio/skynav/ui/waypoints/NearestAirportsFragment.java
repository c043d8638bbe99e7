/*
 * Lists airports near a position in one tab of the nearest-waypoints screen, with distance,
 * magnetic direction and a Direct To button on each row. A factory stores the position, the
 * listener and optionally a ready-made list. onViewCreated reads the unit preference, then either
 * binds that list or starts AirportLoadTask. The task queries AirportData on a worker thread, then
 * sorts and binds the results on the UI thread. AirportAdapter draws each row from the shared
 * mLocation and units fields.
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
import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.entities.Airport;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.LocationData.SpeedUnits;
import com.velterio.skynav.entities.Waypoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class NearestAirportsFragment extends NearestWaypointsFragment.TabFragment
{
	/**
	 * Null means airports are queried around mLocation. A supplied list is shown as given, and the
	 * same null check picks the tab title and the empty message.
	 */
	private List<Airport> mAirports = null;
	private LocationData mLocation;
	OnDirectToListener mListener;
	private LocationData.SpeedUnits units;

	/**
	 * Returns without binding once the fragment is detached or has no view, since a load task can
	 * finish late. An empty list shows the empty label and removes the list with GONE.
	 */
	private void bindData(final List<Airport> airports)
	{
		if (!isAdded() || getView() == null)
			return;
		
		AirportAdapter adapter = new AirportAdapter(getActivity(), R.layout.nearest_airports_row, airports);
		
		((ListView)getView().findViewById(android.R.id.list)).setAdapter(adapter);
		
		if (airports.size() <= 0)
		{
			getView().findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
			getView().findViewById(android.R.id.list).setVisibility(View.GONE);
		}
	}
	
	public static NearestAirportsFragment newInstance(LocationData location, OnDirectToListener listener)
	{
		NearestAirportsFragment f = new NearestAirportsFragment();
		
		f.mLocation = location;
		f.mListener = listener;
		
		return f;
	}
	
	/**
	 * The supplied airports are bound directly in the given order, without a query or a sort.
	 */
	public static NearestAirportsFragment newInstance(List<Airport> airports, LocationData location, OnDirectToListener listener)
	{
		NearestAirportsFragment f = new NearestAirportsFragment();
		
		f.mLocation = location;
		f.mListener = listener;
		f.mAirports = airports;
		
		return f;
	}
	
	@Override
	public String getTabTitle()
	{
		// For example, three supplied airports give "APT (3)".
		return mAirports == null ? "APT" : "APT (" + mAirports.size() + ")";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.list_activity_default, container, false);
		
		ListView list = (ListView)v.findViewById(android.R.id.list);
		list.setDivider(new ColorDrawable(Color.TRANSPARENT));
		
		TextView empty = (TextView)v.findViewById(android.R.id.empty);
		empty.setTextColor(Color.BLACK);
		empty.setText(mAirports == null ? "No airports found within 100nm" : "No results found");
		
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		((ListView)getView().findViewById(android.R.id.list)).setOnItemClickListener(new NearestAirportItemClickListener(this));
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// Any stored value other than "kts" selects miles per hour, and a missing preference
		// defaults to knots.
		units = sp.getString("units", "kts").equals("kts") ? SpeedUnits.KNOTS : SpeedUnits.MILES_PER_HOUR;
		
		// Kept INVISIBLE so the empty message cannot appear before data arrives; bindData reveals
		// it only for an empty result.
		getView().findViewById(android.R.id.empty).setVisibility(View.INVISIBLE);
		
		if (mAirports == null)
			(new AirportLoadTask()).execute(mLocation);
		else
			bindData(mAirports);
	}
	
	class AirportLoadTask extends AsyncTask<LocationData, Void, ArrayList<Airport>>
	{
		final NearestAirportsFragment fragment = NearestAirportsFragment.this;
		private AirportLoadTask()
		{
		}
		
		@Override
		protected ArrayList<Airport> doInBackground(LocationData... args)
		{
			try
			{
				AirportData data = new AirportData();
				
				// Longitude is passed before latitude, and the third argument is the search
				// radius.
				return data.getAirportsWithinRadius(args[0].longitude, args[0].latitude, 1.6666666666);
			}
			catch (final Exception ex)
			{
				Log.e("SkyNav", "Error retrieving waypoints");
				
				// This runs on a worker thread, so the error runnable is posted to the UI thread.
				// The null return then becomes an empty list in onPostExecute.
				getActivity().runOnUiThread(new NearestAirportsErrorRunnable(this, ex));
				
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(ArrayList<Airport> result)
		{
			super.onPostExecute(result);
			
			// A detached fragment also gets an empty list here, though bindData then returns
			// early.
			if (result == null || !isAdded())
				result = new ArrayList<Airport>();
			
			try
			{
				Location location = mLocation.location;
				// Sorts in place with NearestAirportDistanceComparator against the current
				// position. Any failure in sorting or binding is only printed and leaves the list
				// unbound.
				Collections.sort(result, new NearestAirportDistanceComparator(this, location));
				
				bindData(result);
			}
			catch (final Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	class AirportAdapter extends ArrayAdapter<Airport>
	{
		final NearestAirportsFragment fragment = NearestAirportsFragment.this;
		private List<Airport> airports;
		
		public AirportAdapter(Context context, int textViewResourceId, List<Airport> objects)
		{
			super(context, textViewResourceId, objects);
			airports = objects;
		}
		
		private float magneticTrackTo(Location from, Location to)
		{
			float trueTrack = from.bearingTo(to);
			return LocationData.getMagneticTrack(from.getLatitude(), from.getLongitude(), from.getAltitude(), trueTrack);
		}
		
		private String describeAirport(Waypoint w)
		{
			Airport apt = (Airport)w;
			
			// An empty ICAO identifier falls back to the location identifier, giving text of the
			// form id - type.
			String id = apt.icao_id.compareTo("") == 0 ? apt.location_id : apt.icao_id;
			
			return id + " - " + apt.type;
		}
		
		@Override
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public View getView(int pos, View convertView, ViewGroup parent)
		{
			// A recycled row keeps its old content, so every label, the button tag and the button
			// listener are rewritten below.
			View v = convertView;
			
			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.nearest_airports_row, parent, false);
				
				// Set elevation on row
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					// Converts 4 dp to pixels for this display; this is set only once, when the
					// row is first inflated.
					float elevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
					
					v.findViewById(R.id.wrapper).setElevation(elevation);
				}
			}
			
			Waypoint airport = airports.get(pos);
			
			if (airport != null)
			{
				Location wp = new Location("");
				// The coordinates hold latitude in y and longitude in x.
				wp.setLatitude(airport.getCoordinates().y);
				wp.setLongitude(airport.getCoordinates().x);
				
				((TextView)v.findViewById(R.id.lblName)).setText(airport.getName());

				String distanceUnits = (units == SpeedUnits.MILES_PER_HOUR ? "mi" : "nm");
				// distanceTo gives meters, which are converted to the preferred unit and shown
				// with one decimal and a Locale.US decimal point; e.g. 12.345 becomes "12.3 nm".
				double distance = LocationData.metersToOtherUnit((float)mLocation.location.distanceTo(wp), units);
				String formattedDist = String.format(Locale.US, "%.1f %s", distance, distanceUnits);
				
				((TextView)v.findViewById(R.id.lblDistance)).setText(formattedDist);
				
				int direction = (int)magneticTrackTo(mLocation.location, wp) % 360;
				
				String dir = "";
				
				// Left-pads with zeros to three characters, so 7 becomes "007" and 45 becomes
				// "045".
				for (dir = direction + ""; dir.length() < 3; dir = "0" + dir);
				
				((TextView)v.findViewById(R.id.lblDirection)).setText(dir + "\u00B0");
				
				((TextView)v.findViewById(R.id.lblType)).setText(describeAirport(airport));
				
				Button btnDirectTo = (Button)v.findViewById(R.id.btnDirectTo);
				// The tag carries this row's airport to DirectToButtonListener.
				btnDirectTo.setTag(airport);
				btnDirectTo.setOnClickListener(new DirectToButtonListener(this));
			}
			
			return v;
		}
	}
}
