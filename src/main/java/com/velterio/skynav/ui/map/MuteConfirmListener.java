/*
 * Does the mute once the confirm dialog is accepted. Rejecting it leaves everything unchanged.
 */
package com.velterio.skynav.ui.map;

import android.widget.Toast;

import com.velterio.skynav.ConfirmDialogFragment;

class MuteConfirmListener implements ConfirmDialogFragment.OnDialogResultListener {
	final MuteClickListener parent;
	
	MuteConfirmListener(MuteClickListener parent) {
		this.parent = parent;
	}
	
	@Override
	public void onReject() {
		// Intentional no-op
	}
	
	@Override
	public void onAccept() {
		// Marks the target as excluded in place on the shared object, then shows a short toast and
		// closes the quick-info fragment.
		parent.fragment.mTarget.isExcluded = true;
		Toast.makeText(parent.fragment.getActivity(), "Traffic Target Muted", Toast.LENGTH_SHORT).show();
		parent.fragment.dismiss();
	}
}
