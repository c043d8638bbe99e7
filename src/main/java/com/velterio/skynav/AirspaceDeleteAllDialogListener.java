/*
 * A confirm-dialog listener for deleting all custom airspace. Accepting wipes the airspace through
 * UserData, shows a short toast and reloads the owning activity's list. Rejecting does nothing.
 */
package com.velterio.skynav;

import android.widget.Toast;

import com.velterio.skynav.data.UserData;

class AirspaceDeleteAllDialogListener implements ConfirmDialogFragment.OnDialogResultListener
{
	CustomAirspaceActivity activity;

	AirspaceDeleteAllDialogListener (CustomAirspaceActivity activity) { this.activity = activity; }


	/**
	 * On accept, deletes through UserData, then refreshes the activity so it shows the stored
	 * data.
	 */
	public void onAccept()
	{
		new UserData().deleteAirspace();

		// A duration of 0 is Toast.LENGTH_SHORT.
		Toast.makeText (this.activity, "Airspace delete successfully", 0).show();

		this.activity.refresh();
	}

	public void onReject()
	{
	}
}
