/*
 * Creates a title-less screen whose content comes from the hsi_activity layout; the title feature
 * is dropped before setContentView, as Android requires.
 */
package com.velterio.skynav.ui.hsi;

import android.os.Bundle;
import android.view.Window;

import com.velterio.skynav.NaviatorBaseFragmentActivity;
import com.velterio.skynav.R;

public class HsiActivity extends NaviatorBaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.hsi_activity);

	}
}
