/*
 * Reads a heading typed into a dialog's text field when its button is clicked, stores it modulo
 * 360 in the static HsiView.headingBug that the gesture listener also edits, and saves it under
 * the "hsiHdg" preference.
 */
package com.velterio.skynav.ui.hsi;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Editable;
import android.widget.EditText;

class HdgInputClickListener implements
	DialogInterface.OnClickListener {
		final HsiView hsiView;
		final EditText input;
		final SharedPreferences prefs;
		
		HdgInputClickListener(HsiView hsiView, EditText input, SharedPreferences prefs) {
			this.hsiView = hsiView;
			this.input = input;
			this.prefs = prefs;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Editable value = input.getText();
			
			// Text that is not a number makes parseFloat throw before the assignment, so the
			// heading and the saved value stay unchanged.
			try {
				HsiView.headingBug = Float.parseFloat(value.toString());
				// % keeps the sign, so 450 becomes 90 while -20 remains -20.
				HsiView.headingBug = HsiView.headingBug % 360;
				
				prefs.edit().putFloat("hsiHdg", HsiView.headingBug).commit();
			} catch (Exception e) { }
		}
	}
