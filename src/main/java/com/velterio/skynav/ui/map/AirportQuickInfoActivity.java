/*
 * Shows a summary of one airport. onCreate takes the id from the intent, shows a blocking progress
 * dialog and starts AirportLoadTask on a new thread. showAirportDetails reads the airport passed
 * to it plus the frequencies and runways fields, hides each table row whose data is absent and
 * fills the rest. While an airport is set, the handler runs refreshRunnable one second after
 * onResume, and onPause drops it. navigateToAirport replaces the active route with a leg from the
 * last known location to the airport.
 */
package com.velterio.skynav.ui.map;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.entities.Airport;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.Runway;
import com.velterio.skynav.entities.UserWaypoint;
import com.velterio.skynav.entities.Waypoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AirportQuickInfoActivity extends QuickInfoBaseActivity {

    /**
     * frequencies and runways start null; showAirportDetails checks for null and then hides the
     * ATIS, tower and runway rows.
     */
    AirportData airportData = new AirportData();
    Airport airport = null;

    HashMap<String, String> frequencies = null;
    ArrayList<Runway> runways = null;

    /**
     * Created with no looper argument, the handler posts to the thread that builds the activity.
     */
    Handler handler = new Handler();
    Runnable refreshRunnable = new DistBearingUpdateRunnable(this);
    Runnable loadRunnable = new AirportQuickInfoUpdater(this);
    ProgressDialog progressDialog;



    /**
     * The active route is cleared and rebuilt as two waypoints: a user waypoint named USERWP at
     * the last known location, then the airport, which becomes the next waypoint.
     */
    final void navigateToAirport(Airport a) {
        Route route = Application.getInstance().getActiveRoute();
        route.clear();

        LocationData location = Application.getInstance().getLastLocation();
        Waypoint wp = new UserWaypoint();
        // Coordinate takes longitude before latitude here.
        wp.setCoordinates(new Coordinate(location.longitude, location.latitude));
        wp.setName("USERWP");

        route.addWaypoint(wp);
        route.addWaypoint(a);
        route.setNextWaypoint(a);
    }

    final void showAirportDetails(Airport a) {
        if(a != null) {
            this.setTitle(a.getShortName() + " - " + a.getName());
            // The public access and fuel rows are used only for airports with country_id 226; for
            // every other country both rows are hidden.
            if(a.country_id == 226)
            {
                if(a.open_to_public != null) {
                    ((TextView) findViewById(R.id.txtPublic)).setText(a.open_to_public ? "YES" : "NO");
                }
                else {
                    findViewById(R.id.trPublic).setVisibility(View.GONE);
                }
                if(a.fuel_types_avail != null) {
                    ((TextView) findViewById(R.id.txtFuel)).setText(a.fuel_types_avail);
                }
                else {
                    findViewById(R.id.trFuel).setVisibility(View.GONE);
                }
            }
            else
            {
                findViewById(R.id.trPublic).setVisibility(View.GONE);
                findViewById(R.id.trFuel).setVisibility(View.GONE);
            }

            // A null or empty CTAF value hides its row; the UNICOM row below uses the same test.
            if(a.ctaf_frequency == null || a.ctaf_frequency.compareTo("") == 0)  {
                findViewById(R.id.trCTAF).setVisibility(View.GONE);
            }
            else {
                ((TextView) findViewById(R.id.txtCtaf)).setText(a.ctaf_frequency);
            }

            if(a.unicom == null || a.unicom.compareTo("") == 0)  {
                findViewById(R.id.trUNICOM).setVisibility(View.GONE);
            }
            else {
                ((TextView) findViewById(R.id.txtUnicom)).setText(a.unicom);
            }

            boolean atisFound = false;
            String towerFreq = "";
            String towerCode = "TWR: ";

            if(frequencies != null) {
                for (Map.Entry<String, String> e : frequencies.entrySet()) {
                    // Only the first key containing ATIS is shown, and HashMap iteration order is
                    // unspecified, so with several ATIS keys which one appears can vary.
                    if (e.getKey().contains("ATIS")) {
                        atisFound = true;
                        ((TextView) findViewById(R.id.txtAtis)).setText(e.getValue());
                        break;
                    }
                }

                for (Map.Entry<String, String> e : frequencies.entrySet()) {
                    // Each tower-like entry whose value sorts below "140" as a string is appended
                    // with a trailing space; for example, "118.3" and "119.1" give "118.3 119.1 ".
                    // The comparison is lexical, so "99.0" does not pass.
                    if ((e.getKey().contains("LCL") ||
                            e.getKey().contains("TOWER") ||
                            e.getKey().contains("TWR") ||
                            e.getKey().contains("ATF") ||
                            e.getKey().contains("MF") ||
                            e.getKey().contains("RCO")) &&
                            e.getValue().compareTo("140") < 0) {
                        towerFreq += e.getValue();
                        towerFreq += " ";
                    }

                    // For ATF, MF or RCO keys, the label becomes the key itself whatever the value
                    // is, and the last such key in iteration order wins; otherwise it stays "TWR:
                    // ".
                    if( e.getKey().contains("ATF") ||
                            e.getKey().contains("MF") ||
                            e.getKey().contains("RCO")) {
                        towerCode = e.getKey() + ": ";
                    }

                }
            }


            if(!atisFound) {
                findViewById(R.id.trATIS).setVisibility(View.GONE);
            }

            if(!towerFreq.equals("")) {
                ((TextView)findViewById(R.id.txtTower)).setText(towerFreq);
                ((TextView)findViewById(R.id.txtTowerLabel)).setText(towerCode);
            }
            else {
                findViewById(R.id.trTWR).setVisibility(View.GONE);
            }

            Runway largestRunway = null;

            if (runways != null)
            for (Runway r : runways) {
                // The strict greater-than keeps the first runway seen when several share the
                // longest length.
                if (largestRunway == null ||
                        r.length > largestRunway.length) {
                    largestRunway = r;
                }
            }

            if(largestRunway != null) {
                // A null width prints 0; for example, 09/27 at 5000 by 100 with surface ASPH gives
                // "09/27 5000'x100' ASPH".
                String runwayString = String.format(Locale.US, "%s/%s %d'x%d' %s",
                        largestRunway.baseEndId, largestRunway.recipEndId, largestRunway.length,
                        largestRunway.width != null ? largestRunway.width : 0,
                        !largestRunway.surfaceType.equals("") ? largestRunway.surfaceType : "");

                TextView txtRwy = (TextView)findViewById(R.id.txtLongestRunway);
                txtRwy.setText(runwayString);
            }
            else
                {
                findViewById(R.id.trLongestRwy).setVisibility(View.GONE);
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.airport_quick_info);

        int id = getIntent().getIntExtra("id", -1); //it's -1 by default

        // A missing id defaults to -1, so the activity closes before any loading starts.
        if(id < 0)
        {
            this.finish();
            return;
        }

        // The dialog is indeterminate and cannot be cancelled, so the user cannot dismiss it while
        // the load runs.
        progressDialog = ProgressDialog.show(this, "Please Wait...", "Loading", true, false);
        // Loading runs off the UI thread; AirportLoadTask receives this activity and the id.
        new Thread(new AirportLoadTask(this, id)).start();
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Dropping pending posts keeps refreshRunnable from running while the activity is paused.
        handler.removeCallbacks( refreshRunnable );
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restarts the refresh stopped in onPause, once the airport has been loaded.
        if (airport != null) {
            // Removing first keeps a second copy from being queued if one is already pending; the
            // first run follows after 1000 ms.
            handler.removeCallbacks( refreshRunnable );
            handler.postDelayed( refreshRunnable, 1000 );
        }
    }
}
