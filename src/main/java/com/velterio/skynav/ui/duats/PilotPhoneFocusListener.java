package com.velterio.skynav.ui.duats;

import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.EditText;

import java.util.Locale;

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
		if (hasFocus)
			return;

		// For example "5551234567" becomes "(555) 123-4567" in the US. Text that is no phone number
		// gives null and is left as typed.
		EditText txtPhone = (EditText)view;
		String formatted = PhoneNumberUtils.formatNumber(txtPhone.getText().toString(), Locale.getDefault().getCountry());
		if (formatted != null)
			txtPhone.setText(formatted);
	}
}
