/*
 * Opens the detail screen for a navaid from its quick-info activity. The navaid's facility type
 * chooses between the NDB and VOR screens, and the screen size chooses how they are hosted. Large
 * screens send the map activity an action naming the fragment class to show. Others start the
 * dedicated activity. The quick-info activity then finishes.
 */
package com.velterio.skynav.ui.map;

import android.content.Intent;
import android.view.View;

import com.velterio.skynav.Utility;
import com.velterio.skynav.entities.Navaid;
import com.velterio.skynav.ui.waypoints.NDBInfoActivity;
import com.velterio.skynav.ui.waypoints.VORInfoActivity;

class NavaidInfoLaunchListener implements View.OnClickListener {

    final NavaidQuickInfoActivity activity;
    final Navaid navaid;

    NavaidInfoLaunchListener(NavaidQuickInfoActivity activity, Navaid navaid) {
        this.activity = activity;
        this.navaid = navaid;
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        // Any facility type containing "NDB" counts as an NDB; every other type goes to the VOR
        // screen. Example: "NDB/DME" takes the NDB branch, while "VOR/DME" takes the VOR branch.
        if(navaid.facility_type.contains("NDB")) {

            if (Utility.isLargeScreen(true)) {
                intent = new Intent(activity, MapActivity.class);
                // On large screens the map activity shows the fragment named under "className" for
                // this action. The navaid is passed under the same key the dedicated activity
                // reads.
                intent.setAction("com.velterio.skynav.ACTION_SHOW_FRAGMENT");
                intent.putExtra("ndb", navaid);
                intent.putExtra("className", "com.velterio.skynav.ui.waypoints.NDBInfoFragment");
            }
            else {
                // The extra key differs by type, "ndb" here and "vor" below, so the receiving
                // screen must read the matching key.
                intent = new Intent(activity, NDBInfoActivity.class);
                intent.putExtra("ndb", navaid);
            }
        }
        else {

            if (Utility.isLargeScreen(true)) {
                intent = new Intent(activity, MapActivity.class);
                intent.setAction("com.velterio.skynav.ACTION_SHOW_FRAGMENT");
                intent.putExtra("vor", navaid);
                intent.putExtra("className", "com.velterio.skynav.ui.waypoints.VORInfoFragment");
            }
            else {
                intent = new Intent(activity, VORInfoActivity.class);
                intent.putExtra("vor", navaid);
            }
        }

        activity.startActivity(intent);
        // Finishing after the launch removes the quick-info screen from the back stack.
        activity.finish();
    }
}
