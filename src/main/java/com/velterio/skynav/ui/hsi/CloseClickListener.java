/*
 * Dialog button handler whose click does nothing, so pressing it just closes the dialog with HSI
 * state unchanged.
 */
package com.velterio.skynav.ui.hsi;

import android.content.DialogInterface;

class CloseClickListener implements
	DialogInterface.OnClickListener {
		final HsiView hsiView;
		
		CloseClickListener(HsiView hsiView) {
			this.hsiView = hsiView;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			return;
		}
	}
