/*
 * Click listener for IntersectionInfoFragment's direct-to button. It runs the fragment's directTo,
 * then starts the map screen from the fragment.
 */
package com.velterio.skynav.ui.waypoints;

import android.content.Intent;
import android.view.View;

import com.velterio.skynav.ui.map.MapActivity;

class IntersectionInfoDirectToListener implements View.OnClickListener {

    final IntersectionInfoFragment fragment;

    IntersectionInfoDirectToListener(IntersectionInfoFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // The direct-to is set before the map opens. The host activity is finished only when it
        // isn't the map itself.
        fragment.directTo();
        Intent i = new Intent(fragment.getActivity(), MapActivity.class);
        fragment.startActivity(i);

        // When the info is a pane inside MapActivity, finishing here would close the map itself.
        if (!(fragment.getActivity() instanceof MapActivity))
            fragment.getActivity().finish();
    }
}
