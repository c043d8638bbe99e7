/*
 * Background loop that polls XMManager while the layer fragment's running flag is set, about once
 * per second. Each pass that has a view and a connection posts the signal-strength text and the
 * selected tile layers to the UI thread. At most every ten seconds it also posts age updates for
 * each available tile layer and for lightning.
 */
package com.velterio.skynav.ui.map;

import android.app.Activity;

import com.velterio.skynav.xm.SignalStats;
import com.velterio.skynav.xm.XMManager;

import java.util.List;

import org.joda.time.DateTime;

class MapStatusUpdater implements Runnable {
	final MapLayerFragment fragment;

	MapStatusUpdater(MapLayerFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		while (fragment.running) {
			if (fragment.view != null
					&& XMManager.getInstance().isConnected()) {
				SignalStats.SignalStrength strength = XMManager.getInstance()
						.getSignalStrength();
				String signalStatus;
				if (strength != SignalStats.SignalStrength.None) {
					signalStatus = "Signal Strength: " + strength.name();
				} else {
					signalStatus = "Signal Strength: None / Not Connected";
				}

				// The activity is fetched again before every post because the fragment may have
				// been detached in the meantime; a null activity just skips that update.
				Activity a = fragment.getActivity();
				if (a != null) {
					a.runOnUiThread(new SignalTextUpdater(this, signalStatus));
				}

				List<XMManager.XMProductType> activeTypes = XMManager.getInstance()
						.getSelectedTileLayers();

				a = fragment.getActivity();
				if (a != null) {
					a.runOnUiThread(new RadarCheckboxUpdater(this, activeTypes));
				}

				// Update the timestamps every 10 seconds
				if (fragment.lastUpdate < System.currentTimeMillis() - 10000) {
					List<XMManager.XMProductType> types = XMManager.getInstance()
							.getAvailableTileLayers();

					for (XMManager.XMProductType type : types) {
						DateTime time = XMManager.getInstance()
								.getLayerTimestamp(type);
						a = fragment.getActivity();
						if (a != null) {
							a.runOnUiThread(new LayerTimeUpdater(this,
									type, time));
						}
					}

					types = XMManager.getInstance()
							.getAvailableTextProducts();
					for (XMManager.XMProductType type : types) {
						if (type == XMManager.XMProductType.LIGHTNING) {
							DateTime time = XMManager.getInstance()
									.getTextProductTimestamp(type);
							a = fragment.getActivity();
							if (a != null) {
								a.runOnUiThread(new LightningTimeUpdater(
										this, time));
							}
						}
					}

					// Update the lastUpdate variable
					fragment.lastUpdate = System.currentTimeMillis();
				}
			}
			// Waits on the thread object, so the pause ends after one second or on a notify. An
			// interrupt is swallowed, and only the running flag ends the loop.
			synchronized (Thread.currentThread()) {
				try {
					Thread.currentThread().wait(1000);
				} catch (InterruptedException e) {
				}
			}
		}
	}
}
