/*
 * Base for the station report lists. onCreate reads the target point, with missing extras giving
 * 0.0, and picks the point that distances are measured from. It then shows an indeterminate,
 * cancelable progress dialog and starts the subclass's fetch task on a new thread. Subclasses
 * supply only the task and the loading text; the task receives the dialog so it can close it when
 * done.
 */
package com.velterio.skynav.ui.wx;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.velterio.skynav.Application;
import com.velterio.skynav.entities.LocationData;

/**
 * Reports of the stations near the "lat"/"lon" extras, loaded off the UI thread; distances are
 * from the last location, or from that point before the first fix.
 */
abstract class StationListActivity extends ListActivity {

	abstract Runnable createFetchTask(double latitude, double longitude, LocationData userLocation, ProgressDialog progressDialog);

	abstract String getLoadingMessage();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		double latitude = getIntent().getDoubleExtra("lat", 0.0);
		double longitude = getIntent().getDoubleExtra("lon", 0.0);
		LocationData userLocation = Application.getInstance().getLastLocation();
		if (userLocation == null)
			userLocation = new LocationData(latitude, longitude, 0);

		ProgressDialog progressDialog = ProgressDialog.show(this, "", getLoadingMessage(), true, true);
		new Thread(createFetchTask(latitude, longitude, userLocation, progressDialog)).start();
	}
}
