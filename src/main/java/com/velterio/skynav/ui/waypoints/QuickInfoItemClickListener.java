/*
 * Opens a quick-info dialog for the tapped list row when its item is a navaid, shown through the
 * fragment's fragment manager under the tag "quick_info".
 */
package com.velterio.skynav.ui.waypoints;

import android.view.View;
import android.widget.AdapterView;

import com.velterio.skynav.entities.Navaid;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.map.NavaidQuickInfoFragment;

class QuickInfoItemClickListener implements AdapterView.OnItemClickListener {
    final NearestNDBFragment task;

    QuickInfoItemClickListener(NearestNDBFragment task) {
        this.task = task;
    }

    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        final Waypoint wp = (Waypoint) a.getItemAtPosition(position);

        // Items that are waypoints but not navaids are ignored; the cast above still requires
        // every item to be a Waypoint.
        if (wp instanceof Navaid) {
            // Show the dialog
            NavaidQuickInfoFragment.newInstance((Navaid) wp).show(task.getFragmentManager(), "quick_info");
        }
    }
}
