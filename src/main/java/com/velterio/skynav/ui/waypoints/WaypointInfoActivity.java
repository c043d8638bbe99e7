/*
 * Displays a waypoint's name and its latitude and longitude as formatted by Utility.dd2dms, and
 * lets the user add it to a route. onCreate reads the Waypoint from the "waypoint" extra, which
 * must be present. The add-to-route listener receives this activity and reaches the waypoint
 * through getWaypoint.
 */
package com.velterio.skynav.ui.waypoints;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.velterio.skynav.CustomTitleActivity;
import com.velterio.skynav.R;
import com.velterio.skynav.Utility;
import com.velterio.skynav.entities.Waypoint;

public class WaypointInfoActivity extends CustomTitleActivity {

    Waypoint waypoint;

    public Waypoint getWaypoint() {
        return waypoint;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.waypoint_info);
        waypoint = (Waypoint) getIntent().getExtras().get("waypoint");
        TextView txtName = (TextView) findViewById(R.id.lblName);
        txtName.setText(waypoint.getName());
        // y holds latitude and x longitude; the second argument is true for the latitude and false
        // for the longitude.
        String latitude = Utility.dd2dms(waypoint.getCoordinates().y, true);
        String longitude = Utility.dd2dms(waypoint.getCoordinates().x, false);
        ((TextView) findViewById(R.id.lblLatitude)).setText(latitude);
        ((TextView) findViewById(R.id.lblLongitude)).setText(longitude);

        Button btnAddToRoute = (Button) findViewById(R.id.btnAddToRoute);
        btnAddToRoute.setOnClickListener(new WaypointInfoAddToRouteListener(this));
    }
}
