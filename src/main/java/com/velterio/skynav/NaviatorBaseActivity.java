/*
 * Each instance calls acquireBinding once in onCreate and releaseBinding once in onDestroy, so the
 * calls stay paired per screen. The dataDir check comes first, so initApplication always runs
 * before the first acquireBinding of a cold-started process.
 */
package com.velterio.skynav;

import android.app.Activity;
import android.os.Bundle;

/**
 * An activity that stands on the started app: it starts the app's storage and data if the process
 * began at this screen, and keeps the app's managers (GPS, sensors, receivers, updates) running
 * while it exists: each one takes a binding when created and gives it back when destroyed.
 */
public class NaviatorBaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A process that Android starts at this screen (a file or link opened with the app, a
		// launcher shortcut, a restart) hasn't been through LauncherActivity.
		if (Application.getInstance().dataDir == null) {
			Application.getInstance().initApplication();
		}
		Application.getInstance().acquireBinding();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Released after super.onDestroy, so the app's managers are still held while the platform
		// tears down this screen.
		Application.getInstance().releaseBinding();
	}
}
