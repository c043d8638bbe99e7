/*
 * Activity that only runs its CustomTitleFragmentActivity setup and inflates the
 * xm_overlays_activity layout; it holds no state of its own.
 */
package com.velterio.skynav.ui.xm;

import android.os.Bundle;

import com.velterio.skynav.CustomTitleFragmentActivity;
import com.velterio.skynav.R;

public class TileLayerActivity extends CustomTitleFragmentActivity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xm_overlays_activity);
	}
}
