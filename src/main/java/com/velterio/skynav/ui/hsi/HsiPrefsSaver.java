/*
 * Persists the static course and heading-bug values under hsiCrs and hsiHdg in default
 * preferences, reading them when run rather than when constructed.
 */
package com.velterio.skynav.ui.hsi;

import android.preference.PreferenceManager;

import com.velterio.skynav.Application;

class HsiPrefsSaver implements Runnable {

	final HsiView view;

	HsiPrefsSaver(HsiView view) {
		this.view = view;
	}

	public void run() {
		PreferenceManager.getDefaultSharedPreferences(Application.getInstance()).edit()
				.putFloat("hsiHdg", HsiView.headingBug)
				.putFloat("hsiCrs", HsiView.course).commit();
	}
}
