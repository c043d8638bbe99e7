/*
 * Activity that runs the base class's onCreate and then sets the file_faa_activity layout as its
 * content, with no other setup.
 */
package com.velterio.skynav.ui.duats;

import android.os.Bundle;

import com.velterio.skynav.NaviatorBaseFragmentActivity;
import com.velterio.skynav.R;

public class FileFaaActivity extends NaviatorBaseFragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Setup the UI
		setContentView(R.layout.file_faa_activity);
	}
}
