/*
 * Reads a course typed into a dialog's text field when its button is clicked, stores it modulo 360
 * in the static HsiView.course shared with the gesture listener, and saves it under the "hsiCrs"
 * preference.
 */
package com.velterio.skynav.ui.hsi;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Editable;
import android.widget.EditText;

class CrsInputClickListener implements
	DialogInterface.OnClickListener {
		final HsiView hsiView;
		final EditText input;
		final SharedPreferences prefs;
		
		CrsInputClickListener(HsiView hsiView, EditText input, SharedPreferences prefs) {
			this.hsiView = hsiView;
			this.input = input;
			this.prefs = prefs;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Editable value = input.getText();
			
			// Non-numeric text makes parseFloat throw before any assignment, so the empty catch
			// leaves both the course and the preference as they were.
			try {
				HsiView.course = Float.parseFloat(value.toString());
				// Java's % keeps the sign: 370 becomes 10, but -30 stays -30.
				HsiView.course = HsiView.course % 360;
				
				prefs.edit().putFloat("hsiCrs", HsiView.course).commit();
			} catch (Exception e) { }
		}
	}
