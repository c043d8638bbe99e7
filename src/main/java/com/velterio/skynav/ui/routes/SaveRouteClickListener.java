/*
 * Click handler that delegates to the fragment's saveRoute, so the saving logic stays in the
 * fragment.
 */
package com.velterio.skynav.ui.routes;

import android.view.View;

/**
 * Saves the active route.
 */
class SaveRouteClickListener implements View.OnClickListener {
	final ActiveRouteFragment fragment;
	
	SaveRouteClickListener(ActiveRouteFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		this.fragment.saveRoute();
	}
};
