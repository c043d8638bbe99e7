/*
 * IDENT button handler: asks ADSBDataManager to trigger an ident, sets the SkyGuard config status
 * to false, and confirms with a long toast.
 */
package com.velterio.skynav.adsb;

import android.view.View;
import android.widget.Toast;

class IdentClickListener implements View.OnClickListener {
	
	final SkyGuardConfigActivity activity;
	
	IdentClickListener(SkyGuardConfigActivity configActivity) {
		activity = configActivity;
	}

	@Override
	public void onClick(View arg0) {
		ADSBDataManager.getInstance().triggerIdent();
		ADSBDataManager.getInstance().setSkyGuardConfigStatus(false);
		Toast.makeText(activity, "IDENT triggered", Toast.LENGTH_LONG).show();
	}
	
}
