/*
 * Asks for confirmation before a flight plan already sent to DUATS is filed again. The dialog's
 * RefileDialogListener reaches this listener's fragment and calls refile only when the user
 * accepts.
 */
package com.velterio.skynav.ui.duats;

import android.view.View;

import com.velterio.skynav.ConfirmDialogFragment;

class ResubmitClickListener implements View.OnClickListener {
	final FileFaaFragment fileFaaFragment;
	ResubmitClickListener(FileFaaFragment fileFaaFragment) {
		this.fileFaaFragment = fileFaaFragment;
	}
	@Override
	public void onClick(View v) {
		new ConfirmDialogFragment().setTitle("Are you sure?")
			.setMessage("This flight plan has already been submitted to DUATS. Are you sure you want to submit it again?")
			.setOnDialogResultListener(new RefileDialogListener(this))
			.show(fileFaaFragment.getFragmentManager(), null);
	}
}
