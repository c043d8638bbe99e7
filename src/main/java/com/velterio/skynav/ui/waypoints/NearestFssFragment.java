/*
 * Lists flight service stations near a position in the "FSS" tab. Each row gives the radio
 * callsign, distance, magnetic direction and frequencies, and a navaid to receive on where the
 * data supports it. The factory stores the position and listener. onViewCreated reads the unit
 * preference and starts FssLoadTask, which queries FlightServiceData on a worker thread, then
 * sorts with FssDistanceComparator and installs FssAdapter on the UI thread. Every row is computed
 * from the shared mLocation and units fields.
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
import android.widget.ListView;
import android.widget.TextView;

import com.velterio.skynav.R;
import com.velterio.skynav.data.FlightServiceData;
import com.velterio.skynav.entities.FlightServiceStation;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.LocationData.SpeedUnits;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class NearestFssFragment extends NearestWaypointsFragment.TabFragment
{
	private OnDirectToListener mListener;
	private LocationData mLocation;
	/**
	 * Set in onViewCreated from the "units" preference, where anything but "kts" means miles per
	 * hour. The adapter reads it for the conversion and for the "mi" or "nm" suffix.
	 */
	private LocationData.SpeedUnits units;
	
	public static NearestFssFragment newInstance(LocationData location, OnDirectToListener listener)
	{
		NearestFssFragment f = new NearestFssFragment();
		
		f.mLocation = location;
		f.mListener = listener;
		
		return f;
	}
	
	@Override
	public String getTabTitle()
	{
		return "FSS";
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
		empty.setText("No flight service stations found within 100nm");
		
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		units = sp.getString("units", "kts").equals("kts") ? SpeedUnits.KNOTS : SpeedUnits.MILES_PER_HOUR;
		
		// Hidden but laid out, so the empty message shows only after a load returns no stations.
		getView().findViewById(android.R.id.empty).setVisibility(View.INVISIBLE);
		
		(new FssLoadTask()).execute(mLocation);
	}
	
	class FssLoadTask extends AsyncTask<LocationData, Void, List<FlightServiceStation>>
	{
		final NearestFssFragment fragment = NearestFssFragment.this;
		private FssLoadTask()
		{
		}
		
		@Override
		protected List<FlightServiceStation> doInBackground(LocationData... args)
		{
			try
			{
				FlightServiceData data = new FlightServiceData();
				
				// Longitude precedes latitude, and the third argument is the search radius.
				return data.getStationsWithinRadius(args[0].longitude, args[0].latitude, 1.66666);
			}
			catch (final Exception ex)
			{
				Log.e("SkyNav", "Error retrieving flight service stations");
				
				// This runs on a worker thread, so the error runnable is posted to the UI thread.
				// The null return is turned into an empty list in onPostExecute.
				getActivity().runOnUiThread(new NearestFssErrorRunnable(this, ex));
				
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(List<FlightServiceStation> result)
		{
			super.onPostExecute(result);
			
			if (result == null)
				result = new ArrayList<FlightServiceStation>();
			
			// A null LocationData passes a null location to the comparator instead of failing
			// here.
			Location location = mLocation == null ? null : mLocation.location;
			Collections.sort(result, new FssDistanceComparator(this, location));

			// The result is sorted even when the fragment is detached, but it is not bound, since
			// there is no view then.
			if (!isAdded())
				return;
			
			FssAdapter adapter = new FssAdapter(getActivity(), R.layout.nearest_fss_row, result);
			
			((ListView)getView().findViewById(android.R.id.list)).setAdapter(adapter);
			
			// An empty result shows the empty message and removes the list with GONE.
			if (result.size() <= 0)
			{
				getView().findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
				getView().findViewById(android.R.id.list).setVisibility(View.GONE);
			}
		}
	}
	
	private class FssAdapter extends ArrayAdapter<FlightServiceStation>
	{
		private List<FlightServiceStation> stations;
		
		public FssAdapter(Context context, int textViewResourceId, List<FlightServiceStation> objects)
		{
			super(context, textViewResourceId, objects);
			stations = objects;
		}
		
		/**
		 * Turns Location.bearingTo's true bearing, between -180 and 180 degrees, into a magnetic
		 * track using the origin's latitude, longitude and altitude.
		 */
		private float magneticTrackTo(Location from, Location to)
		{
			float trueTrack = from.bearingTo(to);
			return LocationData.getMagneticTrack(from.getLatitude(), from.getLongitude(), from.getAltitude(), trueTrack);
		}
		
		@Override
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public View getView(int pos, View convertView, ViewGroup parent)
		{
			// A recycled row keeps its previous content, so every label and the receive-on
			// visibility are reset below.
			View v = convertView;
			
			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.nearest_fss_row, parent, false);
				
				// Set elevation on row
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					// Converts 4 dp to pixels; set only when a row is first inflated on API 21 or
					// later.
					float elevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
					
					v.findViewById(R.id.wrapper).setElevation(elevation);
				}
			}
			
			FlightServiceStation station = stations.get(pos);
			
			if (station != null)
			{
				Location fss = new Location("");
				// coords holds latitude in y and longitude in x.
				fss.setLatitude(station.coords.y);
				fss.setLongitude(station.coords.x);

				// distanceTo returns meters, which are converted to the preferred unit and
				// formatted with one decimal, e.g. 23.46 gives "23.5 nm".
				double distance = LocationData.metersToOtherUnit((float)mLocation.location.distanceTo(fss), units);
				String distanceUnits = (units == SpeedUnits.MILES_PER_HOUR ? "mi" : "nm");
				String formattedDist = String.format(Locale.US, "%.1f %s", distance, distanceUnits);
				
				// Truncated to whole degrees and reduced modulo 360 before padding.
				int direction = (int)magneticTrackTo(mLocation.location, fss) % 360;
				
				String dir = "";
				
				// Zero-pads to three characters, so 5 becomes "005" and 270 stays "270".
				for (dir = direction + ""; dir.length() < 3; dir = "0" + dir);
				
				String formattedDir = dir + "\u00B0";
				
				((TextView)v.findViewById(R.id.lblName)).setText(station.radioCallsign);
				((TextView)v.findViewById(R.id.lblDistance)).setText(formattedDist);
				((TextView)v.findViewById(R.id.lblDirection)).setText(formattedDir);
				((TextView)v.findViewById(R.id.lblFreqs)).setText(station.frequencies);
				
				// The receive-on line appears only when the frequency text contains "R" and both
				// the navaid name and the navaid frequency are non-empty. It reads RECEIVE ON
				// followed by the navaid frequency and its name in parentheses.
				if (station.frequencies.contains("R") && !station.associatedNavaidName.equals("") && !station.associatedNavaidFrequency.equals(""))
				{
					((TextView)v.findViewById(R.id.lblReceiveOn)).setText("RECEIVE ON " + station.associatedNavaidFrequency + " (" + station.associatedNavaidName + ")");
					// Made visible explicitly because a recycled row may have had the line set to
					// GONE.
					v.findViewById(R.id.lblReceiveOn).setVisibility(View.VISIBLE);
				}
				else
					v.findViewById(R.id.lblReceiveOn).setVisibility(View.GONE);
			}
			
			return v;
		}
	}
}
