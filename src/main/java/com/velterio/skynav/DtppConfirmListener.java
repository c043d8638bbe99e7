/*
 * Receives the accept or reject result of the missing-database dialog shown by the procedures menu
 * listener.
 */
package com.velterio.skynav;

class DtppConfirmListener implements ConfirmDialogFragment.OnDialogResultListener {

	final DtppMenuClickListener owner;
	
	DtppConfirmListener(DtppMenuClickListener _owner) {
		owner = _owner;
	}

	@Override
	public void onAccept() {
		
	}

	@Override
	public void onReject() {
		
	}
	
}
