/*
 * Saves an altimeter setting typed into a dialog. It parses the text and converts it when the
 * inches option is checked, then writes it to preferences and to the shared Application instance
 * before closing the dialog.
 */
package com.velterio.skynav;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

final class AltimeterSettingSaveListener implements View.OnClickListener {
    final EditText altitudeInput;
    final RadioButton inchesRadio;
    final SharedPreferences preferences;
    final Dialog dialog;

    AltimeterSettingSaveListener(EditText editText, RadioButton radio, SharedPreferences prefs, Dialog dlg) {
        altitudeInput = editText;
        inchesRadio = radio;
        preferences = prefs;
        dialog = dlg;
    }

    @Override
    public void onClick(View view1) {
        float altimeterSetting;
        try {
            altimeterSetting = Float.parseFloat(altitudeInput.getText().toString());
        } catch (NumberFormatException e) {
            // Unparseable text leaves every value unchanged and keeps the dialog open.
            return;
        }
        if (inchesRadio.isChecked()) {
            if (altimeterSetting > 1000) {
                // A value above 1000 is divided by 100, so 2992 becomes 29.92; exactly 1000 is
                // left as typed.
                altimeterSetting /= 100;
            }
            // The figure is scaled by 33.863888, so 29.92 is stored as about 1013.2; without the
            // inches option the typed value is stored as is.
            altimeterSetting = altimeterSetting * 33.863888f;
        }

        @SuppressLint("CommitPrefEdits")
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("altimeterUseInches", inchesRadio.isChecked());
        editor.putFloat("altimeterSetting", altimeterSetting);
        // apply() writes in the background, while the Application field below gives readers the
        // new value at once.
        editor.apply();

        Application.getInstance().altimeterSetting = altimeterSetting;

        try {
            // A failed dismiss is only printed, after the value has already been saved.
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
