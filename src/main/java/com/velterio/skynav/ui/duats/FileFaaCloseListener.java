package com.velterio.skynav.ui.duats;

import android.view.View;

import com.velterio.skynav.R;

/**
 * Back-then-close button: pops the form first, and finishes the activity only when no form is
 * shown.
 */
class FileFaaCloseListener implements View.OnClickListener {
	final FileFaaFragment fileFaaFragment;
	FileFaaCloseListener(FileFaaFragment fileFaaFragment) {
		this.fileFaaFragment = fileFaaFragment;
	}
	@Override
	public void onClick(View v) {
		// If the flight plan form is shown, hide it.
		if( fileFaaFragment.getFragmentManager().findFragmentById(R.id.flightPlanForm) != null ){
			// Popping the back stack hides the form but keeps this activity open.
			fileFaaFragment.getFragmentManager().popBackStack();
		}
		// Otherwise, just close this activity.
		else{
			fileFaaFragment.getActivity().finish();
		}
	}
}
