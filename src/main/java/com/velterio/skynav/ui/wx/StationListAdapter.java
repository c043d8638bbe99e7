/*
 * Base list adapter over reports grouped by station. The row order comes from the key order of the
 * distance map. Each row shows the station with its distance on the top line and all of its
 * reports' raw text on the bottom line. Subclasses supply only how to get the raw text from one
 * report.
 */
package com.velterio.skynav.ui.wx;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One row per station, nearest first: the station and its distance, then the raw text of each of
 * its reports.
 */
abstract class StationListAdapter<T> extends BaseAdapter {
	private final Context context;
	private final HashMap<String, ArrayList<T>> itemsByStation;
	private final Map<String, Double> distances;
	private final List<String> stations;

	/**
	 * Every key of sortedDistances must also be a key of itemsByStation, because getView loops
	 * over the list it finds there for each station.
	 */
	StationListAdapter(Context context, HashMap<String, ArrayList<T>> itemsByStation, Map<String, Double> sortedDistances) {
		this.context = context;
		this.itemsByStation = itemsByStation;
		this.distances = sortedDistances;
		// The map from Utility.sortByValue keeps the nearest-first order of its keys.
		this.stations = new ArrayList<String>(sortedDistances.keySet());
	}

	abstract String getRawText(T item);

	@Override
	public int getCount() {
		return stations.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the station's whole report list, not a single report.
		return itemsByStation.get(stations.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);

		// For example, station KABC at 12.34 nm gives "KABC (12.3 nm)". Locale.US keeps the
		// decimal separator a dot on every device.
		String station = stations.get(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(String.format(Locale.US, "%s (%.1f nm)", station, distances.get(station)));

		StringBuilder text = new StringBuilder();
		for (T item : itemsByStation.get(station)) {
			// Reports are separated by one blank line, with none before the first report.
			if (text.length() > 0)
				text.append("\n\n");
			text.append(getRawText(item));
		}
		((TextView) view.findViewById(android.R.id.text2)).setText(text);
		return view;
	}
}
