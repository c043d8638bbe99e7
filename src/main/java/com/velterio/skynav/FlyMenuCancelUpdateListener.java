/*
 * Handles the answer from the fly menu's cancel-update dialog. Cancelling the update wires up the
 * menu's listeners, and continuing it closes the menu.
 */
package com.velterio.skynav;

class FlyMenuCancelUpdateListener implements Utility.CancelUpdateResultListener {

	final FlyMenuActivity activity;
	
	FlyMenuCancelUpdateListener(FlyMenuActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onUpdateCanceled() {
		activity.addMenuListeners();
	}

	@Override
	public void onUpdateContinued() {
		activity.finish();
	}

}
