/*
 * Handles a tap on an airspace list item by asking, in a cancelable dialog, whether that airspace
 * should be deleted.
 */
package com.velterio.skynav;

import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.velterio.skynav.entities.Airspace;

class AirspaceDeleteItemListener implements AdapterView.OnItemClickListener
{
	CustomAirspaceActivity activity;

	AirspaceDeleteItemListener (CustomAirspaceActivity activity) { this.activity = activity; }


	public void onItemClick (AdapterView<?> parent, View view, int position, long id)
	{
		Adapter adapter = parent.getAdapter();

		// The item at the tapped position must be an Airspace, or the cast fails.
		final Airspace airspace = (Airspace)adapter.getItem (position);

		final ConfirmDialogFragment cdf = new ConfirmDialogFragment();

		// The dialog listener is given this listener, the airspace and the list view, so the
		// answer can be handled with them.
		cdf.setIsCancelable (true)
				.setTitle ("Delete?")
				.setMessage ("Do you want to delete the airspace '" + airspace.name + "'?")
				.setOnDialogResultListener (new AirspaceDeleteDialogListener (this, airspace, parent))
				.show (activity.getFragmentManager(), null);
	}
}
