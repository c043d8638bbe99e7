/*
 * Filter that ignores the typed text and reports the adapter's whole waypoints list, with its
 * size, as the result; publishResults does nothing with it.
 */
package com.velterio.skynav.ui.sar;

import android.widget.Filter;

class WaypointSearchFilter extends Filter {
	final BaseFragment.SearchAdapter adapter;
	
	WaypointSearchFilter(BaseFragment.SearchAdapter adapter) {
		super();
		this.adapter = adapter;
	}
	
	@Override
	protected FilterResults performFiltering(CharSequence s) {
		final FilterResults results = new FilterResults();
		// The result holds the adapter's own list object, not a copy.
		results.values = adapter.waypoints;
		results.count = adapter.waypoints.size();
		return results;
	}

	@Override
	protected void publishResults(CharSequence cs, FilterResults results) {
	}
}
