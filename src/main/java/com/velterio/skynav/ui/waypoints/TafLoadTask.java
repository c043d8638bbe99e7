/*
 * Fetches terminal forecasts near the fragment's airport off the UI thread, then renders each one
 * as a section in the weather tab's TAF table. doInBackground passes the airport's latitude and
 * longitude and the argument 25 to WxComponent.getNearestTafs, and returns an empty list if that
 * call throws. onPostExecute clears the TAF container and adds sections through the shared
 * ContentTableBuilder. Each section shows the station's distance and compass direction from the
 * airport, the issue and validity times in UTC, any remarks and the raw text.
 */
package com.velterio.skynav.ui.waypoints;

import android.location.Location;
import android.os.AsyncTask;
import android.widget.LinearLayout;

import com.velterio.skynav.ContentTableBuilder;
import com.velterio.skynav.R;
import com.velterio.skynav.WxComponent;
import com.velterio.skynav.webservices.Taf;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTimeZone;

class TafLoadTask extends AsyncTask<Void, Void, List<Taf>> {
    final AirportInfoFragment fragment;
    final ContentTableBuilder tableBuilder;

    TafLoadTask(AirportInfoFragment airportInfoFragment, ContentTableBuilder builder){
        fragment = airportInfoFragment;
        tableBuilder = builder;
    }

    @Override
    protected List<Taf> doInBackground(Void... voids) {
        List<Taf> nearestTafs = new ArrayList<Taf>();
        try {
            nearestTafs = new WxComponent().getNearestTafs((float)fragment.mAirport.getCoordinates().y, (float)fragment.mAirport.getCoordinates().x, 25);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return nearestTafs;
    }

    @Override
    protected void onPostExecute(List<Taf> nearestTafs) {
        // The task can finish after the fragment has been detached, and its views may be gone by
        // then, so the results are dropped.
        if (!fragment.isAdded()) {
            return;
        }

        try {
            LinearLayout tabTafParent = (LinearLayout) fragment.getView().findViewById(R.id.tabWeather).findViewById(R.id.tabTafs).findViewById(R.id.parent);
            // Empties the container first, so views from an earlier load don't remain alongside
            // the new sections.
            tabTafParent.removeAllViews();

            Location airportLocation = new Location("");
            airportLocation.setLatitude(fragment.mAirport.getCoordinates().y);
            airportLocation.setLongitude(fragment.mAirport.getCoordinates().x);

            for (Taf taf : nearestTafs) {
                try {
                    ContentTableBuilder.ContentTableSection section = tableBuilder.addSection("TAF - " + taf.StationID);

                    Location tafLocation = new Location("");
                    tafLocation.setLatitude(taf.Latitude.floatValue());
                    tafLocation.setLongitude(taf.Longitude.floatValue());
                    // bearingTo returns degrees from -180 to 180; the modulo and the +360 shift
                    // bring this to 0..360, e.g. -90 becomes 270, which maps to West.
                    float fltBearing = airportLocation.bearingTo(tafLocation) % 360;
                    if (fltBearing < 0) {
                        fltBearing += 360;
                    }

                    // North is the fallback: it covers 0 through exactly 45 and 315 upward,
                    // because the East test excludes 45; e.g. 45 gives North, 46 East, 135 South,
                    // 315 North.
                    String orientation = "North";
                    if (fltBearing > 45 && fltBearing < 135) {
                        orientation = "East";
                    }
                    if (fltBearing >= 135 && fltBearing < 225) {
                        orientation = "South";
                    }
                    if (fltBearing >= 225 && fltBearing < 315) {
                        orientation = "West";
                    }

                    // distanceTo gives metres; dividing by 1852 gives nautical miles, e.g. 9260 m
                    // prints as "5.0 nm East".
                    section.addRow("Location", String.format(Locale.US, "%.1f nm %s", airportLocation.distanceTo(tafLocation) / 1852, orientation));
                    section.addRow("Issued", taf.IssueTime.withZone(DateTimeZone.UTC).toString("M/dd/yyyy HH:mm", Locale.US));
                    section.addRow("Valid From", taf.ValidFrom.withZone(DateTimeZone.UTC).toString("M/dd/yyyy HH:mm", Locale.US));
                    section.addRow("Valid To", taf.ValidTo.withZone(DateTimeZone.UTC).toString("M/dd/yyyy HH:mm", Locale.US));

                    if (taf.Remarks != null && !taf.Remarks.equals("")) {
                        section.addFullWidthRow("Remarks", taf.Remarks);
                    }

                    section.addFullWidthRow(null, taf.RawText);

                } catch (Exception ex) {
                    // If there are any issues, don't break the other TAFs.
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
