/*
 * Handles the resubmit confirmation: accepting calls refile on the fragment held by the resubmit
 * listener, and rejecting does nothing.
 */
package com.velterio.skynav.ui.duats;

import com.velterio.skynav.ConfirmDialogFragment;

class RefileDialogListener implements ConfirmDialogFragment.OnDialogResultListener {
	final ResubmitClickListener resubmitListener;
	RefileDialogListener(ResubmitClickListener resubmitFileListener) {
		this.resubmitListener = resubmitFileListener;
	}
	@Override
	public void onAccept() {
		resubmitListener.fileFaaFragment.refile();	
	}
	@Override
	public void onReject() {}
}
