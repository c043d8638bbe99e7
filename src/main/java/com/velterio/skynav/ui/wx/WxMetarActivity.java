/*
 * METAR version of the station list. It names MetarFetchTask as the background work.
 * MetarListAdapter, which MetarUiUpdate builds, is an inner class so it can pass this activity as
 * the adapter's context, and it shows each METAR's raw text.
 */
package com.velterio.skynav.ui.wx;

import android.app.ProgressDialog;

import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.webservices.Metar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * METARs of the stations near the given point, nearest first.
 */
public class WxMetarActivity extends StationListActivity {

	class MetarListAdapter extends StationListAdapter<Metar> {
		MetarListAdapter(HashMap<String, ArrayList<Metar>> itemsByStation, Map<String, Double> sortedDistances) {
			super(WxMetarActivity.this, itemsByStation, sortedDistances);
		}

		@Override
		String getRawText(Metar metar) {
			return metar.RawText;
		}
	}

	@Override
	Runnable createFetchTask(double latitude, double longitude, LocationData userLocation, ProgressDialog progressDialog) {
		return new MetarFetchTask(this, latitude, longitude, userLocation, progressDialog);
	}

	@Override
	String getLoadingMessage() {
		return "Loading METARs...";
	}
}
