package com.velterio.skynav.tfr;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velterio.skynav.Application;
import com.velterio.skynav.alerts.AlertManager;
import com.velterio.skynav.data.WxData;
import com.velterio.skynav.entities.Tfr;
import com.velterio.skynav.xm.XMManager;

import java.util.List;

/**
 * Singleton that owns the background "TFR Updater" thread and chooses where TFRs come from.
 */
public class TfrUpdateManager {
	/* This is a singleton class. Thus, create a static member to hold the instance
	 * and then implement the getInstance method to return it if non-null, or create a new instance and then return.
	 */
	private static TfrUpdateManager instance;
	
	public enum TfrDataSource {
		INTERNET,
		XM
	}
	
	Thread updateThread;
	volatile boolean stopRequested = false;
	volatile boolean updateRequested = false;
	private TfrDataSource dataSource = TfrDataSource.INTERNET;
	private Runnable updateTask = new TfrUpdateTask(this);

	private TfrUpdateManager() {
	}

	final void showUpdateAlert() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
		boolean showUpdateAlerts = sharedPref.getBoolean("showTfrUpdateAlerts", true);
		
		// show the alert...
		if(showUpdateAlerts) {
			AlertManager.getInstance().addAlert("TFR Database Updated", "", 5 * 1000L);
		}
	}
	
	public static TfrUpdateManager getInstance() {
		
		if(instance == null) {
			instance = new TfrUpdateManager();
		}
		
		return instance;
	}
	
	public void destroy() {
		if(updateThread != null) {
			// The updater waits on updateThread's monitor, so the flag is set and notify sent
			// while holding that same lock.
			synchronized(updateThread) {
				this.stopRequested = true;
				updateThread.notify();
			}
		}
		
		// clear out the notification.
		NotificationManager mNotificationManager = (NotificationManager) Application.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(27830);
	}
	
	public void forceUpdate() {
		// Requires init to have run first; with no thread, synchronizing on null throws
		// NullPointerException.
		synchronized(updateThread) {
			this.updateRequested = true;
			updateThread.notify();
		}
	}
	
	public TfrDataSource getDataSource() {
		return this.dataSource;
	}
	
	public void init() {
		// Signals any earlier thread to stop, then clears the flag so the new thread's loop runs.
		destroy();
		stopRequested = false;
		updateThread = new Thread(updateTask, "TFR Updater");
		updateThread.start();
	}
	
	/**
	 * Uses the internet feed when online and XM does not offer TFRs, and XM when online and it
	 * does; offline nothing is fetched. Returns true only for a non-empty list.
	 */
	public boolean updateTFRs() {

		List<Tfr> tfrs = null;
		
		if(Application.getInstance().isNetworkConnected() && (!XMManager.getInstance().isConnected() || !XMManager.getInstance().getAvailableTextProducts().contains(XMManager.XMProductType.TFR))) {
			
			// if we are either not connected to the XM receiver or if TFRs aren't supported by the XM receiver
			// let's get the data from the NAVIATOR TFR feed
			
			// download the TFRs
        	NaviatorTfrFeed tfrFeed = new NaviatorTfrFeed();
        	tfrs = tfrFeed.getTFRs();
        	
        	dataSource = TfrDataSource.INTERNET;
		} else if(Application.getInstance().isNetworkConnected() && XMManager.getInstance().isConnected() && XMManager.getInstance().getAvailableTextProducts().contains(XMManager.XMProductType.TFR)) {
			
			// we are connected to an XM receiver that supports TFRs
			// let's get their TFRs
			
			tfrs = XMManager.getInstance().getTFRs();
			
			dataSource = TfrDataSource.XM;
		}
    	
    	if(tfrs != null) {
    		WxData.getInstance().updateTfrs(tfrs);
    	}
        
    	return (tfrs != null && tfrs.size() > 0);
	}

}
