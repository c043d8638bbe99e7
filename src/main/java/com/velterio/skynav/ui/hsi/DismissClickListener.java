/*
 * Dialog button handler with an empty click action, so the dialog closes without any change to the
 * HSI.
 */
package com.velterio.skynav.ui.hsi;

import android.content.DialogInterface;

class DismissClickListener implements
	DialogInterface.OnClickListener {
		final HsiView hsiView;
		
		DismissClickListener(HsiView hsiView) {
			this.hsiView = hsiView;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			return;
		}
	}
