package com.velterio.skynav.tfr;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.xm.XMManager;

/**
 * The loop waits before its first update, so nothing is fetched until one wait period passes or an
 * update is forced.
 */
class TfrUpdateTask implements Runnable {
	final TfrUpdateManager manager;
	
	TfrUpdateTask(TfrUpdateManager manager) {
		this.manager = manager;
	}
	
	@Override
	public void run() {

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
		
		// A thread that init has replaced stops, as destroy asked it to.
		while(!manager.stopRequested && Thread.currentThread() == manager.updateThread) {
			try {

				String updateTfrs = sharedPref.getString("updateTFRs", "1");
				
				// either wake up on notification because an update has been forced,
				// or wait for 5 minutes (15 minutes without an XM connection)
				synchronized(Thread.currentThread()) {
					if(XMManager.getInstance().isConnected()) {
						// destroy or forceUpdate ends the wait early, notifying this thread.
						Thread.currentThread().wait(1000 * 60 * 5);
					} else {
						Thread.currentThread().wait(1000 * 60 * 15);
					}
				}
				
				// With XM connected, every cycle updates regardless of the "updateTFRs"
				// preference.
				if(XMManager.getInstance().isConnected())
					manager.updateRequested = true;
				
				if(!manager.stopRequested && Thread.currentThread() == manager.updateThread && (manager.updateRequested || updateTfrs.equals("1"))) {
					Log.i("SkyNav", "Updating TFRs...");
					manager.updateRequested =  false;
					
					if(manager.updateTFRs() && Application.getInstance().isNetworkConnected()) {
						manager.showUpdateAlert();
					}
				}

			} catch(InterruptedException e) {
				// interrupted: stop the updater
				break;
			} catch (Exception e) {
				Log.e("SkyNav", "Error updating TFRs: " + e.toString());
				e.printStackTrace();
			}
		}

	}
}
