/*
 * Result listener for a confirm dialog about clearing the track log: accepting empties the
 * application-wide breadcrumb list, and rejecting does nothing.
 */
package com.velterio.skynav.ui.map;

import com.velterio.skynav.Application;
import com.velterio.skynav.ConfirmDialogFragment;

class ClearBreadcrumbsDialogListener implements ConfirmDialogFragment.OnDialogResultListener {
	final ClearTrackLogClickListener owner;

	ClearBreadcrumbsDialogListener(ClearTrackLogClickListener owner) {
		this.owner = owner;
	}

	@Override
	public void onAccept() {
		Application.getInstance().getBreadcrumbs().clear();
	}

	@Override
	public void onReject() {
	}
}
