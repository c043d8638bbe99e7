/*
 * Hides a given image view when tapped.
 */
package com.velterio.skynav.ui.map;

import android.view.View;
import android.widget.ImageView;

class HideImageClickListener implements View.OnClickListener {
	final MetarQuickInfoActivity activity;
	/**
	 * Set GONE instead of INVISIBLE, so the image gives up its layout space.
	 */
	final ImageView view;
	
	HideImageClickListener(MetarQuickInfoActivity activity, ImageView imageView) {
		this.activity = activity;
		this.view = imageView;
	}
	
	@Override
	public void onClick(View v) {
		view.setVisibility(ImageView.GONE);
	}
}
