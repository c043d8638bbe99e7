package com.velterio.skynav;

import android.app.Activity;
import android.os.Bundle;

/**
 * An activity that keeps the app's managers (GPS, sensors, receivers, updates) running while it
 * exists: each one takes a binding when created and gives it back when destroyed.
 */
public class NaviatorBaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application.getInstance().acquireBinding();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Application.getInstance().releaseBinding();
	}
}
