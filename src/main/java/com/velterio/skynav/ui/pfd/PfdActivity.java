/*
 * Hosts the primary flight display screen, hiding the window title and filling the window with the
 * PFD layout.
 */
package com.velterio.skynav.ui.pfd;

import android.os.Bundle;
import android.view.Window;

import com.velterio.skynav.NaviatorBaseFragmentActivity;
import com.velterio.skynav.R;

public class PfdActivity extends NaviatorBaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The title feature has to be requested before setContentView, because Android rejects
		// feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pfd);
	}
}
