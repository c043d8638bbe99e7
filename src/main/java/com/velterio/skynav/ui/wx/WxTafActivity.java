package com.velterio.skynav.ui.wx;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.velterio.skynav.Application;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.webservices.Taf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * TAFs of the stations near the "lat"/"lon" extras, nearest first, as WxMetarActivity lists
 * METARs.
 */
public class WxTafActivity extends ListActivity {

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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		double latitude = getIntent().getDoubleExtra("lat", 0.0);
		double longitude = getIntent().getDoubleExtra("lon", 0.0);
		LocationData userLocation = Application.getInstance().getLastLocation();
		if (userLocation == null)
			userLocation = new LocationData(latitude, longitude, 0);

		ProgressDialog progressDialog = ProgressDialog.show(this, "", "Loading TAFs...", true, true);
		new Thread(new TafFetchTask(this, latitude, longitude, userLocation, progressDialog)).start();
	}
}
