/*
 * Screen that, after the custom-title base activity's setup, sets map_layer_activity as its
 * content and does nothing more.
 */
package com.velterio.skynav.ui.map;

import android.os.Bundle;

import com.velterio.skynav.CustomTitleFragmentActivity;
import com.velterio.skynav.R;

public class MapLayerActivity extends CustomTitleFragmentActivity {
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		setContentView( R.layout.map_layer_activity );
	}	
}
