/*
 * Confirmation callback for deleting a custom airspace. On accept it deletes the airspace from
 * user data and removes it from the list adapter behind adapterView; reject does nothing.
 */
package com.velterio.skynav;

import android.widget.AdapterView;

import com.velterio.skynav.data.UserData;
import com.velterio.skynav.entities.Airspace;

class AirspaceDeleteDialogListener implements ConfirmDialogFragment.OnDialogResultListener {

	final AirspaceDeleteItemListener owner;
	final Airspace airspace;
	final AdapterView adapterView;
	
	AirspaceDeleteDialogListener(AirspaceDeleteItemListener owner, Airspace airspace, AdapterView adapterView) {
		this.owner = owner;
		this.airspace = airspace;
		this.adapterView = adapterView;
	}
	
	@Override
	public void onAccept() {
		new UserData().deleteAirspace(airspace);
		CustomAirspaceActivity.AirspaceListAdapter adapter =
				(CustomAirspaceActivity.AirspaceListAdapter)adapterView.getAdapter();
		adapter.remove(airspace);
		
	}

	@Override
	public void onReject() {
		
	}

}
