/*
 * Background loop for TileLayerFragment that repeats while the fragment's running flag is set. On
 * each pass, about once a second, it posts the XM signal strength text. At most every 10 seconds,
 * tracked through the fragment's lastUpdate, it also posts per-layer times, the lightning time and
 * the current layer selection. Every widget change goes through runOnUiThread in small Runnable
 * classes, and a post is skipped whenever the fragment has no activity.
 */
package com.velterio.skynav.ui.xm;

import android.app.Activity;
import android.util.Log;

import com.velterio.skynav.xm.SignalStats.SignalStrength;
import com.velterio.skynav.xm.XMManager;
import com.velterio.skynav.xm.XMManager.XMProductType;

import java.util.List;

import org.joda.time.DateTime;

class LayerUpdateThread implements Runnable {
	
	final TileLayerFragment fragment;

	LayerUpdateThread(TileLayerFragment fragment) {
		this.fragment = fragment;
	}
	
	public void run() {
		Log.i("SkyNav", "Starting TileLayerFragment update thread");
		
		while (fragment.running) {
			// Nothing is posted until onCreateView has stored the fragment's view.
			if (fragment.view != null) {
				SignalStrength strength = XMManager.getInstance().getSignalStrength();
				String text;
				
				if (strength == SignalStrength.None) {
					text = "Signal Strength: None / Not Connected";
				} else {
					text = "Signal Strength: " + strength.name();
				}
				
				Activity signalActivity = fragment.getActivity();
				if (signalActivity != null) {
					signalActivity.runOnUiThread(new SignalTextUpdate(this, text));
				}
				
				// With lastUpdate at 0 the first pass always refreshes; after that, a refresh
				// needs more than 10000 ms since the last one.
				if (fragment.lastUpdate < System.currentTimeMillis() - 10000) {
					for (XMProductType productType: XMManager.getInstance().getAvailableTileLayers()) {
						XMManager xm = XMManager.getInstance();
						DateTime timestamp = xm.getLayerTimestamp(productType);
						
						Activity activity = fragment.getActivity();
						if (activity != null) {
							activity.runOnUiThread(new LayerTimeUpdate(this, productType, timestamp));
						}
					}
					
					for (XMProductType productType : XMManager.getInstance().getAvailableTextProducts()) {
						// Only lightning is taken from the text products, and its time goes to
						// LightningTimeUpdate.
						if (productType == XMProductType.LIGHTNING) {
							XMManager xm = XMManager.getInstance();
							DateTime timestamp = xm.getTextProductTimestamp(productType);
							Activity activity = fragment.getActivity();
							if (activity != null) {
								activity.runOnUiThread(new LightningTimeUpdate(this, timestamp));
							}
						}
					}
					
					List<XMProductType> selectedLayers = (List<XMProductType>) XMManager.getInstance().getSelectedTileLayers();
					Activity activity = fragment.getActivity();
					if (activity != null) {
						activity.runOnUiThread(new SelectedLayersUpdate(this, selectedLayers));
					}
					// Stamped after the posts are queued, so the next refresh comes at least 10 s
					// after this one.
					fragment.lastUpdate = System.currentTimeMillis();
				}
			}
			
			// Waits up to 1000 ms on this thread's own monitor. onPause notifies that monitor and
			// onResume interrupts the thread, so either one wakes the loop early to recheck
			// running.
			synchronized (Thread.currentThread()) {
				try {
					Thread.currentThread().wait(1000);
				} catch (InterruptedException ex) {
					// We received an interrupt, so continue this loop
					// to check if we should be running or not
				}
			}
		}
		
		Log.i("SkyNav", "Exiting TileLayerFragment update thread");
	}
	
}
