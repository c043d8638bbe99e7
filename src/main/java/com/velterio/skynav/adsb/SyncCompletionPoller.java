/*
 * Polls every 500 ms on the activity's handler. Once the ADS-B manager reports the SkyGuard config
 * as synced, it dismisses the sync dialog, closes the activity and shows a completion toast.
 */
package com.velterio.skynav.adsb;

import android.widget.Toast;

class SyncCompletionPoller implements Runnable {
	private final SkyGuardConfigActivity activity;
	
	SyncCompletionPoller(SkyGuardConfigActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		// Dropping any pending copy of this runnable first means at most one poll stays queued,
		// even if run was posted twice.
		this.activity.handler.removeCallbacks(this);
		
		// once the config status reports synced, close the activity; otherwise poll again
		if(ADSBDataManager.getInstance().getSkyGuardConfigStatus()) {
			this.activity.syncDialog.dismiss();
			this.activity.finish();
			Toast.makeText(this.activity, "SYNC completed", Toast.LENGTH_LONG).show();
		}
		else {
			this.activity.handler.postDelayed(this, 500);
		}
	}

}
