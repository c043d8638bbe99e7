/*
 * Shows wind and temperature at fixed levels above one point. onCreate reads the point, titles the
 * screen in degrees, minutes and seconds, puts a loading message in the list's empty view and
 * starts WindsAloftFetchTask on its own thread. The task asks WxComponent for levels from 3000 to
 * 24000 ft in 3000 ft steps at the current UTC time, converted to metres, and formats the rows on
 * that worker thread. Then, on the UI thread, it swaps the empty text and sets the rows.
 */
package com.velterio.skynav.ui.wx;

import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velterio.skynav.CustomTitleListActivity;
import com.velterio.skynav.Utility;
import com.velterio.skynav.WxComponent;
import com.velterio.skynav.entities.WindsAloft;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Winds and temperatures aloft by altitude at one point, from the extras "lat" and "lon" (degrees).
 * The levels are fetched off the UI thread for the current time.
 */
public class WindsAloftSlice extends CustomTitleListActivity {
	// Feet, as the forecast levels are given. The winds service takes and gives heights in metres
	// and speeds in m/s, as the altitude optimizer reads them.
	static final float LOW_ALTITUDE = 3000;
	static final float HIGH_ALTITUDE = 24000;
	static final float ALTITUDE_STEP = 3000;
	static final float METRES_PER_FOOT = 0.3048f;

	double latitude;
	double longitude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		latitude = getIntent().getDoubleExtra("lat", 0);
		longitude = getIntent().getDoubleExtra("lon", 0);
		setTitle("Winds Aloft " + Utility.dd2dms(latitude, true) + " " + Utility.dd2dms(longitude, false));

		// setEmptyView only toggles the view's visibility, so the view is added to the list's
		// parent by hand; the list shows it while it has no rows.
		TextView empty = new TextView(this);
		empty.setText("Loading winds aloft...");
		empty.setId(android.R.id.empty);
		((android.view.ViewGroup) getListView().getParent()).addView(empty);
		getListView().setEmptyView(empty);

		new Thread(new WindsAloftFetchTask(this), "winds aloft").start();
	}

	/**
	 * One row per level: altitude, wind direction and speed, temperature.
	 */
	static List<String> formatRows(List<WindsAloft> levels) {
		List<String> rows = new ArrayList<String>();
		for (WindsAloft w : levels) {
			// Metres are divided by 0.3048 back to feet, and m/s are multiplied by 1.94384 to give
			// knots. For example, 914.4 m, 270, 10 m/s and -5 give " 3000 ft   270° at 19 kt
			// -5°C", and a direction of 90 prints as "090".
			rows.add(String.format(Locale.US, "%5.0f ft   %03.0f° at %.0f kt   %.0f°C",
					w.Altitude / METRES_PER_FOOT, w.WindDirection, w.WindSpeed * 1.94384f, w.Temperature));
		}
		return rows;
	}

	/**
	 * Runs off the UI thread; any failure leaves the list empty.
	 */
	static class WindsAloftFetchTask implements Runnable {
		final WindsAloftSlice activity;

		WindsAloftFetchTask(WindsAloftSlice activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Starting from an empty list lets a failed fetch still reach the UI step, which then
			// shows the no-data text over an empty list.
			List<WindsAloft> levels = new ArrayList<WindsAloft>();
			try {
				levels = new WxComponent().getWindsAloftSlice(activity.latitude, activity.longitude,
						LOW_ALTITUDE * METRES_PER_FOOT, HIGH_ALTITUDE * METRES_PER_FOOT, ALTITUDE_STEP * METRES_PER_FOOT,
						new DateTime(DateTimeZone.UTC));
			} catch (Exception e) {
				Log.e("SkyNav", e.toString());
			}

			final List<String> rows = formatRows(levels);
			// The empty text changes in the same UI step that sets the adapter, so the no-data
			// message appears only once loading has ended with no rows.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((TextView) activity.getListView().getEmptyView()).setText("No winds aloft data available");
					activity.setListAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
				}
			});
		}
	}
}
