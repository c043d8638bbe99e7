/*
 * Opens the SkyGuard configuration activity. On API 16 and later it opens with a scale-up
 * animation from the tapped view.
 */
package com.velterio.skynav.ui.map;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.velterio.skynav.adsb.SkyGuardConfigActivity;

class SkyGuardConfigClickListener implements View.OnClickListener {
	final MapActivity activity;
	
	SkyGuardConfigClickListener(MapActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		Intent i = new Intent(activity, SkyGuardConfigActivity.class);
		
		// Launch the configuration activity
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Starts the animation at the view's top-left corner (0,0), from a 50 by 50 pixel
			// area. ActivityOptions only exists from Jelly Bean, hence the version check.
			Bundle opts = ActivityOptions.makeScaleUpAnimation(v, 0, 0, 50, 50).toBundle();
			activity.startActivity(i, opts);
		}
		else {
			activity.startActivity(i);
		}
	}
}
