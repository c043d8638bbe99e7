/*
 * Quick info for one stored user waypoint, loaded by the integer id in the launching intent. It
 * fills in the name, notes, latitude, longitude and a distance/bearing line. A
 * UserWaypointDistanceUpdater is posted on a handler one second after create and resume, and
 * removed on pause. The button listeners receive this activity. directTo replaces the active
 * route's contents with a leg from the current position to a given waypoint.
 */
package com.velterio.skynav.ui.map;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.Utility;
import com.velterio.skynav.data.UserWaypointData;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.UserWaypoint;
import com.velterio.skynav.entities.Waypoint;

public class UserWaypointQuickInfoActivity extends QuickInfoBaseActivity
{

    // --------------------------------------------------------------------
    // Members

    UserWaypoint userWaypoint = null;
    /**
     * A Handler created without a Looper binds to the thread building the activity, the main
     * thread, so the posted refresh runs on the UI thread.
     */
    Handler handler = new Handler();
    Runnable refreshRunnable = new UserWaypointDistanceUpdater(this);

    // --------------------------------------------------------------------
    // Methods

    final void directTo(Waypoint wpt)
    {
        // The active route is emptied and refilled in place rather than replaced by a new Route.
        Route activeRoute = Application.getInstance().getActiveRoute();
        activeRoute.clear();

        LocationData i = Application.getInstance().getLastLocation();

        // The current position becomes a temporary user waypoint named USERWP, with longitude as x
        // and latitude as y, the same order this class reads back when showing coordinates.
        Waypoint curpos = new UserWaypoint();
        Coordinate crd = new Coordinate(i.longitude, i.latitude);
        curpos.setCoordinates(crd);
        curpos.setName("USERWP");

        activeRoute.addWaypoint(curpos);
        activeRoute.addWaypoint(wpt);
        // The second entry, not the starting point, is marked as the next waypoint.
        activeRoute.setNextWaypoint(wpt);
    }

    // --------------------------------------------------------------------
    // Starting points

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_waypoint_quick_info);

        // A missing extra yields -1, and any negative id closes the activity before anything is
        // loaded.
        int id = getIntent().getIntExtra("id", -1);

        if (id < 0)
        {
            this.finish();
            return;
        }

        UserWaypointData data = new UserWaypointData();

        UserWaypoint uwpt = null;

        try
        {
            // On a load failure the error is logged, a toast is shown and finish is called. finish
            // does not leave onCreate, so the views are still looked up and the listeners set,
            // with userWaypoint left null.
            uwpt = data.getUserWaypointById(id);
        }
        catch (Exception e)
        {
            Log.e("SkyNav", e.toString());
            Toast.makeText(this, "An error occured", Toast.LENGTH_LONG).show();
            this.finish();
        }

        this.userWaypoint = uwpt;

        TextView name = (TextView)findViewById(R.id.txtName);
        TextView desc = (TextView)findViewById(R.id.txtDesc);
        TextView lat = (TextView)findViewById(R.id.txtLat);
        TextView lon = (TextView)findViewById(R.id.txtLon);
        TextView info = (TextView)findViewById(R.id.txtDistBearing);

        // With no waypoint the text fields keep their layout contents and no refresh is scheduled.
        if (userWaypoint != null)
        {
            name.setText(userWaypoint.getName());
            desc.setText(userWaypoint.getNotes());
            lat.setText(Utility.dd2dms(userWaypoint.getCoordinates().y, true));
            lon.setText(Utility.dd2dms(userWaypoint.getCoordinates().x, false));
            info.setText(getDistBearingString(userWaypoint));

            // Removing before posting keeps only one refresh pending.
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 1000);
        }

        Button routeBtn = (Button)this.findViewById(R.id.btnAddToRoute);

        routeBtn.setOnClickListener(new AddUserWaypointListener(this));
        findViewById(R.id.btnDirectTo).setOnClickListener(new UserWaypointActionListener(this));
        findViewById(R.id.btnEdit).setOnClickListener(new EditUserWaypointClickListener(this));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // onResume also runs right after onCreate, so the refresh posted there is replaced here
        // rather than doubled.
        if (userWaypoint != null)
        {
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 1000);
        }
    }
}
