/*
 * Runs on the UI thread once AircraftLoader has filled the activity's profile list: it binds that
 * list to the aircraft spinner, attaches the selection listener and reselects the last used
 * aircraft.
 */
package com.velterio.skynav.ui.routes;

import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.velterio.skynav.R;
import com.velterio.skynav.entities.AircraftProfile;

class AircraftSpinnerSetup implements Runnable {
    final AircraftLoader owner;

    AircraftSpinnerSetup(AircraftLoader owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ArrayAdapter<AircraftProfile> aa = new ArrayAdapter<AircraftProfile>(owner.activity,
                android.R.layout.simple_spinner_item, owner.activity.aircraftProfiles);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner spnAcft = (Spinner) owner.activity.findViewById(R.id.spnAcft);
        spnAcft.setAdapter(aa);
        // The listener is set before the saved selection is restored below, so that restored
        // selection reaches it as well.
        spnAcft.setOnItemSelectedListener(new AircraftSelectedListener(AircraftSpinnerSetup.this));

        // Select last used aircraft
        String lastUsed = PreferenceManager.getDefaultSharedPreferences(owner.activity).getString("lastAcftIdent", "");
        // The first profile whose tail number equals the saved one wins; with no match the spinner
        // keeps its default selection.
        for (int i = 0; i < owner.activity.aircraftProfiles.size(); i++) {
            if (lastUsed.equals(owner.activity.aircraftProfiles.get(i).TailNumber)) {
                spnAcft.setSelection(i);
                break;
            }
        }
    }
}
