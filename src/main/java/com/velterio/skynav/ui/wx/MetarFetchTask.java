/*
 * Runs off the UI thread to fetch nearby METAR reports through WxComponent, group them by station
 * and work out each station's distance from the user. It then posts a MetarUiUpdate to the
 * activity's UI thread with the grouped reports and the distance map. The activity and progress
 * dialog are only carried along for that update to use.
 */
package com.velterio.skynav.ui.wx;

import android.app.ProgressDialog;
import android.util.Log;

import com.velterio.skynav.Utility;
import com.velterio.skynav.WxComponent;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.webservices.Metar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

class MetarFetchTask implements Runnable {
	final WxMetarActivity activity;
	final double latitude;
	final double longitude;
	final LocationData userLocation;
	final ProgressDialog progressDialog;
	
	MetarFetchTask(WxMetarActivity activity, double latitude, double longitude, LocationData userLocation, ProgressDialog progressDialog) {
		this.activity = activity;
		this.latitude = latitude;
		this.longitude = longitude;
		this.userLocation = userLocation;
		this.progressDialog = progressDialog;
	}
	
	@Override
	public void run() {
		ArrayList<Metar> metars = new ArrayList<Metar>();
		
		// A failed fetch is only logged; metars stays the empty list, so the UI update still runs
		// with empty maps.
		try {
			WxComponent wx = new WxComponent();
			metars = wx.getNearestMetars(new Float(latitude), new Float(longitude), 20f, 3f, false);
		} catch (Exception e) {
			Log.e("SkyNav", e.toString());
		}
		
		HashMap<String, ArrayList<Metar>> itemsByStation = new HashMap<String, ArrayList<Metar>>();
		Map<String, Double> distances = new TreeMap<String, Double>();
		
		for (Metar metar : metars) {
			// Only the first report for a StationID creates its list and its distance entry; later
			// reports for the same station just join that list.
			if (!itemsByStation.containsKey(metar.StationID)) {
				itemsByStation.put(metar.StationID, new ArrayList<Metar>());
				
				// Distance in nautical miles
				double distance;
				LocationData mLoc = new LocationData(metar.Latitude.floatValue(), metar.Longitude.floatValue(), 0);
				// distanceTo gives meters and the factor is 1/1852, so a station 3704 m away gets
				// a distance of about 2.0 nautical miles.
				distance = userLocation.location.distanceTo(mLoc.location) * 0.000539956803;
				distances.put(metar.StationID, distance);
			}
			
			itemsByStation.get(metar.StationID).add(metar);
		}

		final Map<String, Double> sortedDistances = com.velterio.skynav.Utility.sortByValue(distances);
		
		// The grouping and distance work stays on this worker thread; only building the list is
		// handed to the UI thread.
		activity.runOnUiThread(new MetarUiUpdate(this, itemsByStation, sortedDistances));
	}

}
