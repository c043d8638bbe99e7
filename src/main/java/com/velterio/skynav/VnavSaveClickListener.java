/*
 * Copies the VNAV inputs of VnavPreferencesFragment onto the application's active route. The
 * target waypoint comes from the button's tag, and altitude and offset are converted to meters.
 * The profile value and the MSL choice are stored as entered. releaseVnavProfile is called after
 * all fields are set.
 */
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
			// The text is parsed as a float and then truncated toward zero, so 4500.9 becomes 4500
			// feet.
			int altitude = (int)Float.parseFloat(fragment.txtTargetAltitude.getText().toString());
			
			// Feet to meters: 4500 × 0.3048 = 1371.6 m.
			float targetAltitude = altitude * 0.3048f;
			
			// Meters per nautical or statute mile
			float oneMile = fragment.units == LocationData.SpeedUnits.KNOTS ? 1852.0f : 1609.344f;
			
			// The offset uses the selected distance unit: 2 gives 3704 m in knots mode and
			// 3218.688 m otherwise.
			float offset = Float.parseFloat(fragment.txtTargetOffset.getText().toString()) * oneMile;
			// Choosing Before makes the offset negative, for example 3704 becomes -3704.
			if(fragment.grpBeforeAfter.getCheckedRadioButtonId() == R.id.rdoBefore)
				offset *= -1.0f;
			
			// The profile value is stored exactly as entered, with no unit conversion.
			float profile = Float.parseFloat(fragment.txtProfile.getText().toString());
			
			Application.getInstance().getActiveRoute().vnavTargetWaypoint = wp;
			Application.getInstance().getActiveRoute().vnavTargetAltitude = targetAltitude;
			Application.getInstance().getActiveRoute().vnavOffset = offset;
			Application.getInstance().getActiveRoute().vnavProfile = profile;
			
			// vnavMSL is true only when the MSL radio button is checked.
			Application.getInstance().getActiveRoute().vnavMSL = fragment.grpAGLMSL.getCheckedRadioButtonId() == R.id.rdoMSL;
			
			Toast.makeText(fragment.getActivity(), "VNAV Profile Saved", Toast.LENGTH_SHORT).show();
			
			Application.getInstance().getActiveRoute().releaseVnavProfile();
			
		} catch(Exception x) {
			// A blank or non-numeric field lands here before any route field is assigned.
			// releaseVnavProfile runs on both paths.
			x.printStackTrace();
			Toast.makeText(fragment.getActivity(), "Invalid VNAV value", Toast.LENGTH_SHORT).show();
			Application.getInstance().getActiveRoute().releaseVnavProfile();
		}

	}

}
