/*
 * Starts MapActivity with a custom move-to action that carries the intersection's latitude and
 * longitude as extras. It then closes the hosting activity unless that activity is already the
 * map.
 */
package com.velterio.skynav.ui.waypoints;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velterio.skynav.ui.map.MapActivity;

class MoveToMapClickListener implements View.OnClickListener {

    final IntersectionInfoFragment fragment;

    MoveToMapClickListener(IntersectionInfoFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent(fragment.getActivity(), MapActivity.class);
        i.setAction("com.velterio.skynav.ACTION_MOVE_TO");
        Bundle b = new Bundle();
        // Coordinates keep latitude in y and longitude in x.
        b.putDouble("latitude", fragment.ixn.getCoordinates().y);
        b.putDouble("longitude", fragment.ixn.getCoordinates().x);
        i.putExtras(b);
        fragment.startActivity(i);

        if (!(fragment.getActivity() instanceof MapActivity))
            fragment.getActivity().finish();
    }
}
