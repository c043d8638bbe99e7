/*
 * Reacts to an aircraft chosen in the optimizer spinner: it remembers the tail number in default
 * preferences and, when the profile has a positive cruise speed, copies that speed and its cruise
 * fuel rate into the form.
 */
package com.velterio.skynav.ui.routes;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.velterio.skynav.R;
import com.velterio.skynav.entities.AircraftProfile;

class AircraftSelectedListener implements AdapterView.OnItemSelectedListener {
    private final AircraftSpinnerSetup owner;

    AircraftSelectedListener(AircraftSpinnerSetup owner) {
        this.owner = owner;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        AircraftProfile profile = (AircraftProfile) parent.getItemAtPosition(pos);
        // The stored tail number is what AircraftSpinnerSetup matches on to preselect this
        // aircraft the next time the screen opens.
        PreferenceManager.getDefaultSharedPreferences(owner.owner.activity).edit()
                .putString("lastAcftIdent", profile.TailNumber).commit();

        // A cruise TAS of zero or less leaves whatever the user typed untouched.
        if (profile.TASCruise > 0) {
            EditText txtCruise = (EditText) owner.owner.activity.findViewById(R.id.txtCruiseSpeed);
            txtCruise.setText(String.format("%d", profile.TASCruise));

            EditText txtRate = (EditText) owner.owner.activity.findViewById(R.id.txtFuelRate);
            txtRate.setText(String.format("%.1f", profile.FuelRateCruise));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Ignore
    }
}
