/*
 * Click handler that starts the tabbed saved-routes screen, using the fragment's activity as the
 * Intent's context and launching through the fragment.
 */
package com.velterio.skynav.ui.routes;

import android.content.Intent;
import android.view.View;

/**
 * Opens the list of saved routes.
 */
class LoadRouteClickListener implements View.OnClickListener {
	final ActiveRouteFragment fragment;
	
	LoadRouteClickListener(ActiveRouteFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View v) {
		Intent listRoutes = new Intent(fragment.getActivity(), ListRoutesTabActivity.class);
		fragment.startActivity(listRoutes);
	}
};
