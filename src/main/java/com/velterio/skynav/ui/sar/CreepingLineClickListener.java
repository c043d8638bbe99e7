/*
 * Forwards every click on its view into CreepingLineFragment.processInput, whatever view was
 * clicked.
 */
package com.velterio.skynav.ui.sar;

import android.view.View;

class CreepingLineClickListener implements View.OnClickListener {
	final CreepingLineFragment fragment;
	
	CreepingLineClickListener(CreepingLineFragment frag) {
		fragment = frag;
	}
	
	public void onClick(View v) {
		fragment.processInput();
	}
}
