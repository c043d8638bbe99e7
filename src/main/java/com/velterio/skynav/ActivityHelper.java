/*
 * A static helper with no instances; initialize sets the keep-screen-on flag on the given
 * activity's window.
 */
package com.velterio.skynav;

import android.app.Activity;
import android.view.WindowManager;

/**
 * What every cockpit screen does first: keeps the display on while it shows.
 */
final class ActivityHelper {

	private ActivityHelper() {
	}

	static void initialize(Activity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
