/*
 * Passes the text typed into the input field to the fragment's flight plan parser, always with
 * false as the second argument.
 */
package com.velterio.skynav.ui.waypoints;

import android.view.View;
import android.widget.EditText;

class ParseFlightPlanClickListener implements View.OnClickListener {

    final QuickPlanDialogFragment fragment;
    final EditText input;

    ParseFlightPlanClickListener(QuickPlanDialogFragment fragment, EditText input)
    {
        this.fragment = fragment;
        this.input = input;
    }

    @Override
    public void onClick(View view) {
        fragment.parseFlightPlan(input.getText().toString(), false);
    }
}
