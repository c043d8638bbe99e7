/*
 * Toggles the ADS-B autopilot, then passes the new state on to the map fragment.
 */
package com.velterio.skynav.ui.map;

import android.app.Fragment;
import android.view.View;

import com.velterio.skynav.adsb.ADSBDataManager;

class AutopilotToggleListener implements View.OnClickListener {
	final MapActivity activity;
	
	AutopilotToggleListener(MapActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		ADSBDataManager.getInstance().toggleAutopilot();
        
        // Pass the new autopilot state on to the map fragment
        Fragment frag = activity.getFragmentManager().findFragmentByTag("left");
        // The state is read back from the manager, not taken from the toggle. If the "left"
        // fragment is missing or is not a MapFragment, only the manager changes.
        if (frag instanceof MapFragment)
        	((MapFragment)frag).setAutopilotEnabled(ADSBDataManager.getInstance().isAutopilotEnabled());
	}
}
