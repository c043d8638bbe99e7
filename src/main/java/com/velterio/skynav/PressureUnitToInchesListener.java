/*
 * When its radio button becomes checked, rewrites the input field's number scaled by 0.029529981
 * with two decimals, so 1013 becomes "29.91"; unchecking does nothing.
 */
package com.velterio.skynav;

import android.widget.CompoundButton;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

final class PressureUnitToInchesListener implements CompoundButton.OnCheckedChangeListener {
    final EditText inputText;

    PressureUnitToInchesListener (EditText editText) {
        inputText = editText;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            float mb = 0;
            try {
                // Parsing uses the default locale's number format, and unparseable text counts as
                // 0, giving "0.00".
                Number number = ((DecimalFormat) NumberFormat.getInstance()).parse(inputText.getText().toString());
                mb = number.floatValue();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            float inches = mb * 0.029529981f;
            // String.format also uses the default locale, so some locales write a comma before the
            // decimals.
            inputText.setText(String.format("%.2f", inches));
        }
    }
}
