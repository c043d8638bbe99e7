/*
 * Runs the fragment's search on the first string off the main thread. On the main thread it then
 * notifies the current adapter and replaces it with a new SearchAdapter over the results.
 */
package com.velterio.skynav.ui.sar;

import android.os.AsyncTask;

import com.velterio.skynav.entities.Waypoint;

import java.util.List;

class WaypointSearchTask extends AsyncTask<String, Void, List<Waypoint>> {
	final WaypointTextWatcher watcher;

	WaypointSearchTask(WaypointTextWatcher watcher) {
		this.watcher = watcher;
	}
	
	@Override
	protected List<Waypoint> doInBackground(String... text) {
		return watcher.fragment.search(text[0]);
	}
	
	@Override
	protected void onPostExecute(List<Waypoint> waypoints) {
		BaseFragment.SearchAdapter adapter1 = (BaseFragment.SearchAdapter)watcher.fragment.mTxtWaypoint.getAdapter();
		adapter1.notifyDataSetChanged();
		// A fresh adapter is built for each finished search instead of the old adapter's list
		// being updated.
		BaseFragment.SearchAdapter adapter2 = new BaseFragment.SearchAdapter(watcher.fragment.getActivity(), waypoints);
		watcher.fragment.mTxtWaypoint.setAdapter(adapter2);
	}
}
