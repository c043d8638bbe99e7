/*
 * Body of the weather update thread: each pass waits on its own thread object, for 5 minutes while
 * XM is connected or 15 otherwise, or until destroy or forceUpdate notifies it, then refreshes
 * METARs and then AIRMETs/SIGMETs. A refresh runs only when requested or when the updateMetars
 * preference is 1, and never while ADS-B is connected.
 */
package com.velterio.skynav.wx;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.adsb.ADSBDataManager;
import com.velterio.skynav.xm.XMManager;

class WxUpdateTask implements Runnable {

	final WxUpdateManager manager;
	
	WxUpdateTask(WxUpdateManager manager)
	{
		this.manager = manager;
	}
	
	@Override
	public void run() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
		
		// A thread that init has replaced stops, as destroy asked it to.
		while (!manager.stopRequested && Thread.currentThread() == manager.updateThread) {
	        try 
	        {
	        	String updateMetars = preferences.getString("updateMetars", "1");
	        	
	        	synchronized (Thread.currentThread())
		        {
	        		Thread.currentThread().wait(XMManager.getInstance().isConnected() ? 5 * 60 * 1000 : 15 * 60 * 1000);
		        }
	
	        	if (XMManager.getInstance().isConnected())
				{
					// With XM connected every pass counts as requested, so the preference does not
					// gate XM updates.
					manager.updateRequested = true;
				}
	        	
				// Stop and replacement are checked again after waking, since destroy wakes the
				// thread only to stop it.
				if ((manager.stopRequested == false) && Thread.currentThread() == manager.updateThread && ((manager.updateRequested == true) || updateMetars.equals("1")) && !ADSBDataManager.getInstance().isConnected())
				{
					Log.i("SkyNav", "Updating weather...");
					
					// Cleared before fetching, so a forceUpdate during the fetch stays set for the
					// next pass.
					manager.updateRequested = false;
					
					manager.updateMetars();
					manager.updateAirSigmets();
				}
	        } catch (InterruptedException e) {
	        	// An interrupt during the wait ends the loop.
	        	break;
	        }
	        catch (Exception e) {
	        	// Other failures are logged and the next pass still runs.
	        	Log.e("SkyNav", "Error updating Wx: " + e.toString());
	        }
	    }		
	}
}
