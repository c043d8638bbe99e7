/*
 * Asks the user to confirm before muting the traffic target shown in the quick-info fragment. The
 * mute itself happens in MuteConfirmListener.
 */
package com.velterio.skynav.ui.map;

import android.view.View;

import com.velterio.skynav.ConfirmDialogFragment;

class MuteClickListener implements View.OnClickListener {
	final TrafficQuickInfoFragment fragment;
	
	MuteClickListener(TrafficQuickInfoFragment f) {
		this.fragment = f;
	}
	
	@Override
	public void onClick(View v) {
		String msg = "Do you really want to mute this traffic target?";
		// Falls back to the generic wording when the callsign is null or empty.
		if (fragment.mTarget.callsign != null && !fragment.mTarget.callsign.equals(""))
			msg = "Do you really want to mute " + fragment.mTarget.callsign + "?";
		
		ConfirmDialogFragment dlg = new ConfirmDialogFragment();
		dlg.setTitle("Mute Traffic Target");
		dlg.setMessage(msg);
		dlg.setOnDialogResultListener(new MuteConfirmListener(this));
		// Shown through the fragment's own manager with no tag.
		dlg.show(fragment.getFragmentManager(), null);
	}
}
