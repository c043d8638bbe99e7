/*
 * When the sliding drawer closes, sets the fragment's toggle indicator label to the
 * fa_angle_double_up string. DrawerOpenedListener sets the matching down string on open.
 */
package com.velterio.skynav.ui.dtpp;

import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.velterio.skynav.R;

class DrawerClosedListener implements SlidingDrawer.OnDrawerCloseListener
{
	final DTPPFragment fragment;
	
	DrawerClosedListener(DTPPFragment fragment)
	{
		this.fragment = fragment;
	}
	
	@Override
	public void onDrawerClosed() {
		TextView txtIndicator = (TextView)fragment.getView().findViewById(R.id.lblToggleIndicator);
		txtIndicator.setText(fragment.getString(R.string.fa_angle_double_up));
	}
}
