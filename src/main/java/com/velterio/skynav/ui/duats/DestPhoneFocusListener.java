/*
 * Reformats a phone number field when focus leaves it, using PhoneNumberUtils with the device's
 * default country. formatPhone is static, so the pilot phone listener uses it too.
 */
package com.velterio.skynav.ui.duats;

import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.EditText;

import java.util.Locale;

/**
 * Writes the destination contact's phone number in the local form once the field loses focus.
 */
class DestPhoneFocusListener implements View.OnFocusChangeListener
{
	final FAAFlightPlanFragment fragment;

	DestPhoneFocusListener(FAAFlightPlanFragment fragment) { this.fragment = fragment; }

	@Override
	public void onFocusChange(View view, boolean hasFocus)
	{
		// Gaining focus changes nothing, so the user edits raw text and formatting runs only on
		// leaving.
		if (!hasFocus)
			formatPhone(view);
	}

	/**
	 * Writes the phone number of the field in the local form.
	 */
	static void formatPhone(View view)
	{
		// For example "5551234567" becomes "(555) 123-4567" in the US. Text that is no phone number
		// gives null and is left as typed.
		EditText txtPhone = (EditText)view;
		// The country comes from the default locale, so the same digits may be formatted
		// differently on a device set to another region.
		String formatted = PhoneNumberUtils.formatNumber(txtPhone.getText().toString(), Locale.getDefault().getCountry());
		if (formatted != null)
			txtPhone.setText(formatted);
	}
}
