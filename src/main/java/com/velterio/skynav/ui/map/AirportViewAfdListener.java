/*
 * Forwards a click on the A/FD button to the airport quick-info fragment, which handles loading
 * and showing the page.
 */
package com.velterio.skynav.ui.map;

import android.view.View;

/**
 * Holds no state of its own beyond the fragment it delegates to.
 */
class AirportViewAfdListener implements View.OnClickListener {
    final AirportQuickInfoFragment airportFragment;

    AirportViewAfdListener(AirportQuickInfoFragment airportQuickInfoFragment) {
        airportFragment = airportQuickInfoFragment;
    }

    @Override
    public void onClick(View view) {
        airportFragment.viewAFD();
    }
}
