package com.velterio.skynav;

import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Waypoint;

class VnavSaveClickListener implements View.OnClickListener {

	final VnavPreferencesFragment fragment;
	final Button button;
	
	VnavSaveClickListener(VnavPreferencesFragment fragment, Button button) {
		this.fragment = fragment;
		this.button = button;
	}
	
	@Override
	public void onClick(View v) {

		try {
			Waypoint wp = (Waypoint)button.getTag();					
			Application.getInstance().getActiveRoute().vnavTargetWaypoint = wp;						
			// Altitude is entered in feet, truncated to whole feet, then stored in meters: 1000.7
			// ft becomes 1000 ft, stored as 304.8 m.
			int altitude = (int)Float.parseFloat(fragment.txtTargetAltitude.getText().toString());
			
			Application.getInstance().getActiveRoute().vnavTargetAltitude = altitude * 0.3048f;
			
			// Meters per nautical or statute mile
			float oneMile = fragment.units == LocationData.SpeedUnits.KNOTS ? 1852.0f : 1609.344f;
			
			Application.getInstance().getActiveRoute().vnavOffset = Float.parseFloat(fragment.txtTargetOffset.getText().toString()) * oneMile;
			// An offset before the waypoint is stored as a negative distance: 2 nautical miles
			// before becomes -3704 m.
			if(fragment.grpBeforeAfter.getCheckedRadioButtonId() == R.id.rdoBefore)
				Application.getInstance().getActiveRoute().vnavOffset *= -1.0f;
			
			Application.getInstance().getActiveRoute().vnavProfile = Float.parseFloat(fragment.txtProfile.getText().toString());
			
			Application.getInstance().getActiveRoute().vnavMSL = fragment.grpAGLMSL.getCheckedRadioButtonId() == R.id.rdoMSL;
			
			Toast.makeText(fragment.getActivity(), "VNAV Profile Saved", Toast.LENGTH_SHORT).show();
			
			Application.getInstance().getActiveRoute().releaseVnavProfile();
			
		} catch(Exception x) {
			// A blank or non-numeric field lands here. Fields assigned before the failure,
			// including the target waypoint, keep their new values. releaseVnavProfile runs on
			// both paths.
			x.printStackTrace();
			Application.getInstance().getActiveRoute().releaseVnavProfile();
		}

	}

}
