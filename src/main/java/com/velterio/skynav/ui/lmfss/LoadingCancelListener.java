/*
 * When the loading dialog is cancelled, this dismisses it and closes the flight-plan activity.
 */
package com.velterio.skynav.ui.lmfss;

import android.content.DialogInterface;

class LoadingCancelListener implements DialogInterface.OnCancelListener {
	final WebActivity activity;
	
	LoadingCancelListener(WebActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
		activity.finish();		
	}
}
