/*
 * Forwards a tap to Utility.setAltimeter with the owning map activity, which does all the work.
 */
package com.velterio.skynav.ui.map;

import android.view.View;

import com.velterio.skynav.Utility;

class AltimeterClickListener implements View.OnClickListener
{
    final MapActivity activity;

    AltimeterClickListener(MapActivity _activity)
    {
        activity = _activity;
    }

    @Override
    public void onClick(View v)
    {
        Utility.setAltimeter(activity);
    }
};
