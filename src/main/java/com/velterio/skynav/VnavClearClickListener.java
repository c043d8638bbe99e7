/*
 * Clears the VNAV profile of the application's active route on click; when there is no active
 * route the click does nothing.
 */
package com.velterio.skynav;

import android.view.View;

class VnavClearClickListener implements View.OnClickListener{

	final VnavPreferencesFragment fragment;
	
	VnavClearClickListener(VnavPreferencesFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View v) {

		if(Application.getInstance().getActiveRoute() != null)
			Application.getInstance().getActiveRoute().clearVnavProfile();
		
		
	}

}
