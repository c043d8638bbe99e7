/*
 * Hosts an airport info screen as one fragment placed straight into the window's content area,
 * built from the launching intent and shown with no title bar.
 */
package com.velterio.skynav.ui.waypoints;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Window;

public class AirportInfoActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// On recreation the fragment manager restores the earlier fragment itself, so adding
		// another one here would stack a duplicate.
		if (savedInstanceState != null) return;
		FragmentManager manager = getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		Fragment fragment = AirportInfoFragment.newInstance(getIntent());

        transaction.add(android.R.id.content, fragment, null);
        transaction.commit();

	}
	
}
