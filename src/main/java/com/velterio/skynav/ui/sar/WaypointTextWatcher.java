/*
 * On each text change, clears the selected waypoint. Once the text length reaches the field's
 * threshold, it cancels any pending search task and starts a new WaypointSearchTask with the full
 * text.
 */
package com.velterio.skynav.ui.sar;

import android.text.Editable;
import android.text.TextWatcher;

class WaypointTextWatcher implements TextWatcher {
	final BaseFragment fragment;

	WaypointTextWatcher(BaseFragment frag) {
		fragment = frag;
	}
	
	public void afterTextChanged(Editable s) {
	}

	public void beforeTextChanged(CharSequence text, int start, int count, int after) {

	}

	public void onTextChanged(CharSequence text, int start, int before, int count) {
		fragment.clearSelectedWaypoint();
		
		// Below the threshold, the selection is still cleared but no search runs; for example, two
		// characters against a threshold of 3.
		if (fragment.mTxtWaypoint.getText().length() < fragment.mTxtWaypoint.getThreshold()) {
			return;
		}
		
		if (fragment.mSearchTask != null) {
			// A cancelled AsyncTask skips onPostExecute, so an older search cannot replace the
			// results for the newer text.
			fragment.mSearchTask.cancel(true);
		}
		
		fragment.mSearchTask = new WaypointSearchTask(this).execute(fragment.mTxtWaypoint.getText().toString());
	}
}
