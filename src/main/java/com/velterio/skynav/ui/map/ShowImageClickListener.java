/*
 * Makes a given image view visible when tapped; the counterpart of HideImageClickListener.
 */
package com.velterio.skynav.ui.map;

import android.view.View;
import android.widget.ImageView;

class ShowImageClickListener implements View.OnClickListener {
	final MetarQuickInfoActivity activity;
	final ImageView view;
	
	ShowImageClickListener(MetarQuickInfoActivity activity, ImageView imageView) {
		this.activity = activity;
		this.view = imageView;
	}
	
	@Override
	public void onClick(View v) {
		view.setVisibility(ImageView.VISIBLE);
	}
}
