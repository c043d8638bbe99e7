/*
 * When the sliding drawer opens, sets the fragment's toggle indicator label to the
 * fa_angle_double_down string, the counterpart of what DrawerClosedListener writes on close.
 */
package com.velterio.skynav.ui.dtpp;

import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.velterio.skynav.R;

class DrawerOpenedListener implements SlidingDrawer.OnDrawerOpenListener
{
	final DTPPFragment fragment;
	
	DrawerOpenedListener(DTPPFragment fragment)
	{
		this.fragment = fragment;
	}
	
	@Override
	public void onDrawerOpened() {
		TextView txtIndicator = (TextView)fragment.getView().findViewById(R.id.lblToggleIndicator);
		txtIndicator.setText(fragment.getString(R.string.fa_angle_double_down));
	}
}
