/*
 * On click, rebuilds the flight plan from the text field's current contents, passing the inverse
 * of the stored enabled flag as the second argument.
 */
package com.velterio.skynav.ui.waypoints;

import android.view.View;
import android.widget.EditText;

class ToggleInputClickListener implements View.OnClickListener {
	final QuickPlanActivity activity;
	final EditText textField;
	final boolean enabled;

	ToggleInputClickListener(QuickPlanActivity activity, EditText textField, boolean enabled) {

		this.activity = activity;
		this.textField = textField;
		this.enabled = enabled;
	}

	@Override
	public void onClick(View view) {
		this.activity.buildFlightPlan(this.textField.getText().toString(), !this.enabled);
	}
}
