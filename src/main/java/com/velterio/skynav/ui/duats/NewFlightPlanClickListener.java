/*
 * Click handler for the new flight plan button; it passes -1 to showFlightPlanForm, where a
 * negative key means a new plan with readonly false.
 */
package com.velterio.skynav.ui.duats;

import android.view.View;

class NewFlightPlanClickListener implements View.OnClickListener
{
    // Properties
    final ListFlightPlansFragment fragment;

    /**
     * Default constructor
     */
    NewFlightPlanClickListener(ListFlightPlansFragment frag)
    {
        fragment = frag;
    }

    /**
     * @see View.OnClickListener#onClick(View)
     */
    @Override
    public void onClick(View v)
    {
        fragment.showFlightPlanForm(-1);
    }
}
