/*
 * Opens a quick-info dialog for a tapped list row. The row's item is fetched from the adapter by
 * position and, only when it is an Intersection, shown as an IntersectionQuickInfoFragment tagged
 * "quick_info" through the fragment's FragmentManager.
 */
package com.velterio.skynav.ui.waypoints;

import android.view.View;
import android.widget.AdapterView;

import com.velterio.skynav.entities.Intersection;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.map.IntersectionQuickInfoFragment;

class IntersectionItemClickListener implements AdapterView.OnItemClickListener {

    final NearestIntersectionFragment fragment;

    IntersectionItemClickListener(final NearestIntersectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final Waypoint intersection = (Waypoint)parent.getItemAtPosition(position);
        // Other Waypoint kinds are ignored without feedback, and a null item fails instanceof, so
        // it is ignored too.
        if (intersection instanceof Intersection) {
            IntersectionQuickInfoFragment.newInstance((Intersection) intersection).show(fragment.getFragmentManager(), "quick_info");
        }
    }
}
