/*
 * Reject button handler for ConfirmDialogFragment. It notifies the dialog's listener when one is
 * set, then dismisses the dialog in either case.
 */
package com.velterio.skynav;

import android.view.View;

class ConfirmRejectClickListener implements View.OnClickListener {

	final ConfirmDialogFragment dialog;
	
	ConfirmRejectClickListener(ConfirmDialogFragment dialog) {
		this.dialog = dialog;				
	}
	
	@Override
	public void onClick(View view) {
		if(dialog.mListener != null)
			dialog.mListener.onReject();
		dialog.dismiss();
	}
}
