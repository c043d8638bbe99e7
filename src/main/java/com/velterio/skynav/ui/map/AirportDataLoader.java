/*
 * Loads the full data for the fragment's airport off the UI thread, then has the fragment build
 * its UI. The background step writes the airport, comm frequencies and runways straight into the
 * fragment's fields, and onPostExecute reads them back through initUI.
 */
package com.velterio.skynav.ui.map;

import android.os.AsyncTask;
import android.util.Log;

class AirportDataLoader extends AsyncTask<Void, Void, Void> {
	final AirportQuickInfoFragment fragment;
	
	AirportDataLoader(AirportQuickInfoFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// Reload the full airport data by its id
		try {
			// Each lookup has its own try block, so one failure is only logged and the rest still
			// run. If this reload fails, mAirport keeps its earlier value, and the next two
			// lookups use its ids.
			fragment.mAirport = fragment.mAptData.getAirportById(fragment.mAirport.getId());
		}
		catch (Exception e) {
			Log.e("SkyNav", "Error getting airport: " + e.toString());
		}
		
		try {
			fragment.mComms = fragment.mAptData.getCommFrequencies(fragment.mAirport.icao_id, fragment.mAirport.location_id);
		}
		catch (Exception e) {
			Log.e("SkyNav","Error getting comm frequencies from the database: " + e.toString());
		}
		
		try {
			fragment.mRwys = fragment.mAptData.getRunways(fragment.mAirport.icao_id, fragment.mAirport.location_id);
		}
		catch (Exception e) {
			Log.e("SkyNav","Error getting runway data: " + e.toString());
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		// Runs on the UI thread after loading. It always calls initUI, even if some fields were
		// not filled.
		fragment.initUI();
	}
}
