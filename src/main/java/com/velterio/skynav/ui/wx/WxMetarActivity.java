package com.velterio.skynav.ui.wx;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.velterio.skynav.Application;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.webservices.Metar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * METARs of the stations near the "lat"/"lon" extras, nearest first; distances are from the last
 * location, or from that point before the first fix.
 */
public class WxMetarActivity extends ListActivity {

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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		double latitude = getIntent().getDoubleExtra("lat", 0.0);
		double longitude = getIntent().getDoubleExtra("lon", 0.0);
		LocationData userLocation = Application.getInstance().getLastLocation();
		if (userLocation == null)
			userLocation = new LocationData(latitude, longitude, 0);

		ProgressDialog progressDialog = ProgressDialog.show(this, "", "Loading METARs...", true, true);
		new Thread(new MetarFetchTask(this, latitude, longitude, userLocation, progressDialog)).start();
	}
}
