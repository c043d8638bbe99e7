/*
 * Edits the map's airport filter. It reads default shared preferences for private airports,
 * heliports, minimum runway length and surface type into the matching widgets. The preferences are
 * only read here. The Save button is given an AirportFilterSaveListener that holds the same four
 * widgets.
 */
package com.velterio.skynav.ui.map;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.velterio.skynav.NaviatorBaseActivity;
import com.velterio.skynav.R;

public class AirportFilterSettingsActivity extends NaviatorBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.airport_filter_settings);

        final CheckBox chkPvtAirports = (CheckBox)findViewById(R.id.chkPrivateAirports);
        final CheckBox chkHeliports = (CheckBox)findViewById(R.id.chkHeliports);
        final RadioGroup rgSurface = (RadioGroup)findViewById(R.id.rgSurfaceType);
        final EditText txtMinRwyLen = (EditText)findViewById(R.id.txtMinRwyLength);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Defaults apply when a key was never stored: private airports are shown and heliports are
        // hidden.
        chkPvtAirports.setChecked(preferences.getBoolean("filterShowPvtAirports", true));
        chkHeliports.setChecked(preferences.getBoolean("filterShowHeliports", false));
        // A stored length of zero or below, including the -1 default, shows an empty field; for
        // example, 2500 shows "2500".
        txtMinRwyLen.setText(preferences.getInt("filterMinLength", -1) > 0 ?
            "" + preferences.getInt("filterMinLength", -1) : "");


        // Stored codes 0, 1 and 2 select any, hard and water; any other value leaves no button
        // checked.
        if(preferences.getInt("filterSurfaceType", 0) == 0) {
            rgSurface.check(R.id.rbSurfaceAny);
        }
        else if(preferences.getInt("filterSurfaceType", 0) == 1) {
            rgSurface.check(R.id.rbSurfaceHard);
        }
        else if(preferences.getInt("filterSurfaceType", 0) == 2) {
            rgSurface.check(R.id.rbSurfaceWater);
        }

        final Button btnSave = findViewById(R.id.btnSave);
        // The listener receives the widgets themselves, so it sees whatever the user changed by
        // the time Save is clicked.
        btnSave.setOnClickListener(
                new AirportFilterSaveListener(this, rgSurface, txtMinRwyLen, chkPvtAirports,
                        chkHeliports));
    }
}
