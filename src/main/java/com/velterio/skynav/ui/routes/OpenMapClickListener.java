/*
 * Click handler that opens the map screen from the route fragment and, unless the host activity is
 * itself the map screen, finishes the host activity.
 */
package com.velterio.skynav.ui.routes;

import android.content.Intent;
import android.view.View;

import com.velterio.skynav.ui.map.MapActivity;

class OpenMapClickListener implements View.OnClickListener {
    private final ActiveRouteFragmentV2 fragment;

    OpenMapClickListener(ActiveRouteFragmentV2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(fragment.getActivity(), MapActivity.class);
        fragment.startActivity(intent);

        if (!(fragment.getActivity() instanceof MapActivity)) fragment.getActivity().finish();
    }
}
