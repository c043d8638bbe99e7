/*
 * Saves the airport filter choices when the save button is clicked. It reads the checked surface
 * radio button, the minimum length field and two checkboxes, and writes them to default shared
 * preferences. It then copies the same values into static fields of AirportData so filtering
 * changes at once, without rereading preferences. Finally it closes the settings activity.
 */
package com.velterio.skynav.ui.map;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.velterio.skynav.R;
import com.velterio.skynav.data.AirportData;

class AirportFilterSaveListener implements View.OnClickListener {
    final AirportFilterSettingsActivity activity;
    final RadioGroup group;
    final EditText text;
    final CheckBox pvtCheck;
    final CheckBox heliCheck;
    AirportFilterSaveListener(AirportFilterSettingsActivity activity, RadioGroup group, EditText text, CheckBox pvtCheck, CheckBox heliCheck) {
        this.activity = activity;
        this.group = group;
        this.text = text;
        this.pvtCheck = pvtCheck;
        this.heliCheck = heliCheck;
    }
    public void onClick(View view) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        // The surface code is 1 for hard, 2 for water, and stays 0 for any other checked button or
        // when nothing is checked.
        int result = 0;
        if (group.getCheckedRadioButtonId() == R.id.rbSurfaceHard) {
            result = 1;
        }
        else if (group.getCheckedRadioButtonId() == R.id.rbSurfaceWater) {
            result = 2;
        }
        // The value -1 means no minimum when the field is empty; typing "3000" gives 3000. Text
        // that parseInt cannot read throws NumberFormatException, and nothing here catches it.
        int minLength = -1;
        if (text.getText().length() > 0) {
            minLength = Integer.parseInt(text.getText().toString());
        }
        editor.putBoolean("filterShowPvtAirports", pvtCheck.isChecked());
        editor.putBoolean("filterShowHeliports", heliCheck.isChecked());
        editor.putInt("filterSurfaceType", result);
        editor.putInt("filterMinLength", minLength);
        // commit writes synchronously, so the preferences are stored before the static fields
        // change and the activity finishes.
        editor.commit();
        AirportData.includeNonPublic = pvtCheck.isChecked();
        AirportData.includeHeliports = heliCheck.isChecked();
        AirportData.minRunwayLength = minLength;
        AirportData.surfaceFilter = result;
        activity.finish();
    }
}
