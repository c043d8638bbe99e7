/*
 * Worker-thread counterpart of MetarFetchTask for TAF forecasts. It fetches the nearest TAFs
 * through WxComponent, buckets them by station ID and records one user-to-station distance per
 * station. It then hands both maps to TafUiUpdate on the activity's UI thread.
 */
package com.velterio.skynav.ui.wx;

import android.app.ProgressDialog;
import android.util.Log;

import com.velterio.skynav.Utility;
import com.velterio.skynav.WxComponent;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.webservices.Taf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

class TafFetchTask implements Runnable {
	final WxTafActivity activity;
	final double latitude;
	final double longitude;
	final LocationData userLocation;
	final ProgressDialog progressDialog;
	
	TafFetchTask(WxTafActivity activity, double latitude, double longitude, LocationData userLocation, ProgressDialog progressDialog) {
		this.activity = activity;
		this.latitude = latitude;
		this.longitude = longitude;
		this.userLocation = userLocation;
		this.progressDialog = progressDialog;
	}
	
	@Override
	public void run() {
		ArrayList<Taf> tafs = new ArrayList<Taf>();
		
		// Any exception is only logged, and the empty tafs list still flows on, so the list is
		// rebuilt empty and the dialog is still closed.
		try {
			WxComponent wx = new WxComponent();
			tafs = wx.getNearestTafs(new Float(latitude), new Float(longitude), 20f);
		} catch (Exception e) {
			Log.e("SkyNav", e.toString());
		}
		
		HashMap<String, ArrayList<Taf>> itemsByStation = new HashMap<String, ArrayList<Taf>>();
		Map<String, Double> distances = new TreeMap<String, Double>();
		
		for (Taf taf : tafs) {
			// A station's distance is computed once, from its first TAF's coordinates; duplicates
			// only add to the station's list.
			if (!itemsByStation.containsKey(taf.StationID)) {
				itemsByStation.put(taf.StationID, new ArrayList<Taf>());
				
				// Distance in nautical miles
				double distance;
				LocationData mLoc = new LocationData(taf.Latitude.floatValue(), taf.Longitude.floatValue(), 0);
				// Converts meters to nautical miles; for example, 926 m gives about 0.5.
				distance = userLocation.location.distanceTo(mLoc.location) * 0.000539956803;
				distances.put(taf.StationID, distance);
			}
			
			itemsByStation.get(taf.StationID).add(taf);
		}

		final Map<String, Double> sortedDistances = com.velterio.skynav.Utility.sortByValue(distances);
		
		activity.runOnUiThread(new TafUiUpdate(this, itemsByStation, sortedDistances));
	}

}
