/*
 * When its radio button becomes checked, rewrites the number in the input field as a whole number
 * scaled by 33.863888, so 29.92 becomes 1013; unchecking does nothing.
 */
package com.velterio.skynav;

import android.widget.CompoundButton;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

final class PressureUnitToHectopascalsListener implements CompoundButton.OnCheckedChangeListener {
    final EditText inputText;

    PressureUnitToHectopascalsListener (EditText editText) {
        inputText = editText;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            float mb = 0;
            try {
                // Parsing uses the default locale's number format; unparseable text counts as 0,
                // so the field becomes "0".
                Number number = ((DecimalFormat) NumberFormat.getInstance()).parse(inputText.getText().toString());
                mb = number.floatValue();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            float hectopascals = mb * 33.863888f;
            // The int cast truncates, so 1013.2 becomes 1013.
            inputText.setText(String.format("%d", (int)hectopascals));
        }
    }
}
