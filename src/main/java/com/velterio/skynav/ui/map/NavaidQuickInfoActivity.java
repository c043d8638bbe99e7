/*
 * Shows a navaid popup. The navaid id comes from the intent extra "id" and the record is loaded
 * through NavaidData. The details fill layout rows, and a row is hidden when its value is missing.
 * A distance and bearing line is set at once, and NavaidDistanceUpdater is posted to a Handler one
 * second later. The Handler callback is removed on pause and posted again on resume, so no update
 * runs while the activity is paused. Four buttons get listeners built with the activity and the
 * loaded navaid. routeToNavaid replaces the shared active route with a direct leg from the last
 * known location to a navaid.
 */
package com.velterio.skynav.ui.map;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velterio.skynav.Application;
import com.velterio.skynav.MorseCode;
import com.velterio.skynav.R;
import com.velterio.skynav.data.NavaidData;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Navaid;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.UserWaypoint;
import com.velterio.skynav.entities.Waypoint;

/**
 * Quick Info popup activity for displaying basic information about navaids.
 */
public class NavaidQuickInfoActivity extends QuickInfoBaseActivity {

    private NavaidData navaidData = new NavaidData();
    /**
     * Stays null when the id is missing or the lookup throws.
     */
    Navaid navaid = null;

    /**
     * Clears the application-wide active route, so any previous waypoints are lost. The route
     * becomes the last known position followed by the navaid, with the navaid set as the next
     * waypoint. The last location must be non-null.
     */
    final void routeToNavaid(Navaid oNavaid) {

        Route activeRoute = Application.getInstance().getActiveRoute();
        activeRoute.clear();

        LocationData lastLocation = Application.getInstance().getLastLocation();

        Waypoint startWaypoint = new UserWaypoint();
        // Coordinate takes longitude first, then latitude.
        startWaypoint.setCoordinates(new Coordinate(lastLocation.longitude, lastLocation.latitude));
        startWaypoint.setName("USERWP");

        activeRoute.addWaypoint(startWaypoint);
        activeRoute.addWaypoint(oNavaid);
        activeRoute.setNextWaypoint(oNavaid);
    }

    /**
     * Created on the thread that builds the activity, so the posted updater runs on that thread.
     */
    Handler handler = new Handler();
    Runnable updateRunnable = new NavaidDistanceUpdater(this);

    private void showNavaidDetails(Navaid oNavaid) {

        // A null navaid leaves the layout as inflated, with no title and no rows hidden.
        if (oNavaid != null) {

            // Navaid Name
            String txtName = oNavaid.getType();
            txtName += " - " + oNavaid.getShortName();
            txtName += " - " + oNavaid.getName();
            setTitle(txtName);

            // Elevation
            if (oNavaid.elevation_ft_msl == null) {
                findViewById(R.id.trElevation).setVisibility(View.GONE);
            } else {
                String txtElevation = oNavaid.elevation_ft_msl + " feet MSL";
                TextView txtElevationView = (TextView) findViewById(R.id.txtElevation);
                txtElevationView.setText(txtElevation);
            }

            // Power Output
            if (oNavaid.power_output_watts == null) {
                findViewById(R.id.trPowerOutput).setVisibility(View.GONE);
            } else {
                String outputString = oNavaid.power_output_watts + " WATTS";
                TextView txtOutput = (TextView) findViewById(R.id.txtPowerOutput);
                txtOutput.setText(outputString);
            }

            // Frequency
            if (oNavaid.navaid_channel == null) {
                findViewById(R.id.trFrequency).setVisibility(View.GONE);
            } else {
                String frequencyString = oNavaid.navaid_channel;

                // facility_type is only read when a channel exists. NDB channels get kHz and all
                // other types MHz, so "113.90" on a VOR becomes "113.90 MHz".
                if (oNavaid.facility_type.contains("NDB")) {
                    frequencyString += " kHz";
                } else {
                    frequencyString += " MHz";
                }

                TextView txtFrequency = (TextView) findViewById(R.id.txtFrequency);
                txtFrequency.setText(frequencyString);
            }

            // Morse Code
            TextView txtMorse = (TextView) findViewById(R.id.txtMorseId);
            try {
                // Spaces between Morse letters are widened to four. If conversion throws, the
                // error is logged and the text is left unchanged.
                txtMorse.setText(MorseCode.toMorseCode(oNavaid.ident).replace(" ", "    "));
            } catch (Exception e) {
                Log.e("SkyNav", e.getMessage());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.navaid_quick_info);

        int navaidId = getIntent().getIntExtra("id", -1);

        // A missing extra yields the default -1, and the activity finishes without building
        // anything.
        if (navaidId < 0) {

            finish();
        } else {

            try {
                navaid = navaidData.getNavaidById(navaidId);
            } catch (Exception e) {
                Log.e("SkyNav", e.getMessage());
            }

            showNavaidDetails(navaid);

            TextView txtDistBearing = (TextView)findViewById(R.id.txtDistBearing);
            txtDistBearing.setText(getDistBearingString(navaid));

            // Removing the runnable before posting keeps at most one pending update.
            handler.removeCallbacks(updateRunnable);
            handler.postDelayed(updateRunnable, 1000);

            // Each listener gets the navaid as it was loaded here, which may be null.
            Navaid mNavaid = navaid;

            final Button addButton = (Button)findViewById(R.id.btnAddToRoute);
            addButton.setOnClickListener(new NavaidAddClickListener(this, mNavaid));

            final Button gotoButton = (Button)findViewById(R.id.btnDirectTo);
            gotoButton.setOnClickListener(new NavaidQuickInfoCloseListener(this, mNavaid));

            final Button windsButton = (Button)findViewById(R.id.btnWindsAloft);
            windsButton.setOnClickListener(new NavaidWindsAloftListener(this, mNavaid));

            final Button moreButton = (Button)findViewById(R.id.btnMoreDetails);
            moreButton.setOnClickListener(new NavaidInfoLaunchListener(this, mNavaid));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        handler.removeCallbacks(updateRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume also runs right after onCreate, and this removal keeps the two posts from
        // stacking up.
        handler.removeCallbacks(updateRunnable);
        handler.postDelayed(updateRunnable, 1000);
    }
}
