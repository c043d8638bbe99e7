/*
 * Opens a quick-info dialog for an entry tapped in the nearest-VOR list, using the adapter's item
 * at the tapped position.
 */
package com.velterio.skynav.ui.waypoints;

import android.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;

import com.velterio.skynav.entities.Navaid;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.map.NavaidQuickInfoFragment;

class VorItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    final NearestVORFragment vorFragment;

    VorItemClickListener(NearestVORFragment nearestVORFragment){
        vorFragment = nearestVORFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // Get the selected item.
        Waypoint item = (Waypoint) adapterView.getItemAtPosition(i);

        // List items are typed as Waypoint; only Navaid entries open a dialog, and other kinds are
        // ignored.
        if (item instanceof Navaid) {
            // Show quick info on the item.
            DialogFragment infoFragment = NavaidQuickInfoFragment.newInstance((Navaid)item);
            // Shown through the list fragment's FragmentManager under the tag "quick_info".
            infoFragment.show(vorFragment.getFragmentManager(), "quick_info");
        }
    }
}
