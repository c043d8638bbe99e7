/*
 * TAF version of the station list. It names TafFetchTask as the background work. TafListAdapter is
 * an inner class so it can pass this activity as the adapter's context, and it shows each TAF's
 * raw text.
 */
package com.velterio.skynav.ui.wx;

import android.app.ProgressDialog;

import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.webservices.Taf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * TAFs of the stations near the given point, nearest first.
 */
public class WxTafActivity extends StationListActivity {

	class TafListAdapter extends StationListAdapter<Taf> {
		TafListAdapter(HashMap<String, ArrayList<Taf>> itemsByStation, Map<String, Double> sortedDistances) {
			super(WxTafActivity.this, itemsByStation, sortedDistances);
		}

		@Override
		String getRawText(Taf taf) {
			return taf.RawText;
		}
	}

	@Override
	Runnable createFetchTask(double latitude, double longitude, LocationData userLocation, ProgressDialog progressDialog) {
		return new TafFetchTask(this, latitude, longitude, userLocation, progressDialog);
	}

	@Override
	String getLoadingMessage() {
		return "Loading TAFs...";
	}
}
