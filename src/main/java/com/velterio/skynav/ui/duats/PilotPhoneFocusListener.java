/*
 * Gives the pilot's phone field the same formatting on focus loss as the destination field, by
 * calling DestPhoneFocusListener's static formatPhone.
 */
package com.velterio.skynav.ui.duats;

import android.view.View;

/**
 * Writes the pilot's phone number in the local form once the field loses focus.
 */
class PilotPhoneFocusListener implements View.OnFocusChangeListener
{
	final EditPilotFragment fragment;

	PilotPhoneFocusListener(EditPilotFragment fragment) { this.fragment = fragment; }

	@Override
	public void onFocusChange(View view, boolean hasFocus)
	{
		if (!hasFocus)
			DestPhoneFocusListener.formatPhone(view);
	}
}
