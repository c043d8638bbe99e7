/*
 * Opens the pilot editor unless the trial has expired; in that case it shows a toast and finishes
 * before any layout is set. A fresh start creates an EditPilotFragment from the intent's "pilot"
 * extra and adds it to the placeholder. After recreation the fragment manager has already restored
 * that fragment, so only its pilot is assigned again.
 */
package com.velterio.skynav.ui.duats;

import android.os.Bundle;
import android.widget.Toast;

import com.velterio.skynav.NaviatorBaseFragmentActivity;
import com.velterio.skynav.R;
import com.velterio.skynav.UserComponent;
import com.velterio.skynav.entities.Pilot;

public class EditPilotActivity extends NaviatorBaseFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		if( new UserComponent().trialExpired() ) {
			Toast.makeText(this, R.string.your_trial_period_has_expired, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		setContentView(R.layout.edit_pilot_activity);

		if( savedInstanceState == null ) {
			EditPilotFragment pilotFragment = EditPilotFragment.newInstance( (Pilot)getIntent().getSerializableExtra("pilot") );
			getFragmentManager().beginTransaction().add(R.id.placeholder, pilotFragment).commit();
		} else {
			// The restored form is rebuilt without its pilot; it gets the same one from the intent.
			EditPilotFragment restored = (EditPilotFragment)getFragmentManager().findFragmentById(R.id.placeholder);
			if( restored != null )
				restored.pilot = (Pilot)getIntent().getSerializableExtra("pilot");
		}
	}
}
