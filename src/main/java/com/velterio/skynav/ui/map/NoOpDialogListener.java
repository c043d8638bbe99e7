/*
 * Dialog button handler for the map activity that does nothing when clicked.
 */
package com.velterio.skynav.ui.map;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener {
	
	final MapActivity activity;
	NoOpDialogListener(MapActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Do nothing
	}
}
