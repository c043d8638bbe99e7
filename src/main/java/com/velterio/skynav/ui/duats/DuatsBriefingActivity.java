/*
 * Shows the DUATS briefing screen by running the base activity's setup and then inflating its
 * layout, with no state of its own.
 */
package com.velterio.skynav.ui.duats;

import android.os.Bundle;

import com.velterio.skynav.NaviatorBaseFragmentActivity;
import com.velterio.skynav.R;

public class DuatsBriefingActivity extends NaviatorBaseFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the main layout.
		setContentView(R.layout.duats_briefing_activity);		
	}
}
