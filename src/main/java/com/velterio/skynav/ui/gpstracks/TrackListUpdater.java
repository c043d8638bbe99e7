/*
 * Installs loaded tracks into the activity's list through a TrackListAdapter on the gps_track_row
 * layout, then registers the list view for context menus.
 */
package com.velterio.skynav.ui.gpstracks;

import com.velterio.skynav.R;

import java.util.List;

class TrackListUpdater implements Runnable {

	final TrackLoader loader;
	final List tracks;

	TrackListUpdater(TrackLoader loader, List tracks) {
		this.loader = loader;
		this.tracks = tracks;
	}

	public void run() {
		loader.activity.setListAdapter(loader.activity.new TrackListAdapter(loader.activity,
				R.layout.gps_track_row, tracks));
		loader.activity.registerForContextMenu(loader.activity.getListView());
	}
}
