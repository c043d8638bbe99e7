/*
 * Opens the aircraft profile editor unless the trial has expired; in that case it shows a toast
 * and finishes before setting any layout. On a fresh start it builds an EditAircraftFragment from
 * the intent's "aircraft" extra and adds it to the placeholder. After recreation the fragment
 * manager has already restored that fragment, so only its aircraft is assigned again.
 */
package com.velterio.skynav.ui.duats;

import android.os.Bundle;
import android.widget.Toast;

import com.velterio.skynav.NaviatorBaseFragmentActivity;
import com.velterio.skynav.R;
import com.velterio.skynav.UserComponent;
import com.velterio.skynav.entities.AircraftProfile;

public class EditAircraftActivity extends NaviatorBaseFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if( new UserComponent().trialExpired() ) {
			Toast.makeText(this, R.string.your_trial_period_has_expired, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		setContentView(R.layout.edit_aircraft_activity);

		if( savedInstanceState == null ) {
			EditAircraftFragment gearFragment = EditAircraftFragment.newInstance( (AircraftProfile)getIntent().getSerializableExtra("aircraft") );
			getFragmentManager().beginTransaction().add(R.id.placeholder, gearFragment).commit();
		} else {
			// The restored form is rebuilt without its aircraft; it gets the same one from the intent.
			EditAircraftFragment restored = (EditAircraftFragment)getFragmentManager().findFragmentById(R.id.placeholder);
			if( restored != null )
				restored.aircraft = (AircraftProfile)getIntent().getSerializableExtra("aircraft");
		}
	}
}
