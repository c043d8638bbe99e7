/*
 * Cancel handler for the airway prompt that does nothing, so a cancelled prompt changes nothing.
 */
package com.velterio.skynav.ui.map;

import android.content.DialogInterface;

class NoOpCancelListener implements DialogInterface.OnCancelListener {
	final NavaidAddClickListener parent;
	
	NoOpCancelListener(NavaidAddClickListener parent) {
		this.parent = parent;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Do nothing
	}
}
