/*
 * Base activity for quick-info screens. It builds a distance and magnetic bearing line from the
 * app's last known location to a waypoint. It closes itself when a touch-down lands outside its
 * content view.
 */
package com.velterio.skynav.ui.map;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.velterio.skynav.Application;
import com.velterio.skynav.NaviatorBaseActivity;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Waypoint;

public class QuickInfoBaseActivity extends NaviatorBaseActivity {

    /**
     * Produces text such as "DIST: 12.3nm  BRG: 045°". Any "units" value other than "kts" gives
     * statute miles.
     */
    protected String getDistBearingString(Waypoint waypoint){
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(Application.getInstance());

        LocationData.SpeedUnits speedUnits;

        String unitsPreference = prefs.getString("units", "kts");
        speedUnits = (unitsPreference.equals("kts")) ? LocationData.SpeedUnits.KNOTS
                : LocationData.SpeedUnits.MILES_PER_HOUR;

        // This needs a non-null last location from Application.
        LocationData currentLocation = Application.getInstance().getLastLocation();
        float distance = currentLocation.location.distanceTo(waypoint.getLocation());
        float bearingToHeading = currentLocation.location.bearingTo(waypoint.getLocation());
        // Altitude is passed as 0 here, while the nearest-list screens pass the location's
        // altitude.
        float magBearing = LocationData.getMagneticTrack(currentLocation.latitude,
                currentLocation.longitude,
                0,
                bearingToHeading);
        double distanceConverted = LocationData.metersToOtherUnit(distance, speedUnits);
        String unit = (speedUnits == LocationData.SpeedUnits.KNOTS) ? "nm" : "mi";
        // With no Locale given, the default locale picks the decimal separator, so some locales
        // show "12,3nm".
        String distString = String.format("%.1f%s", distanceConverted, unit);
        // The cast truncates and %03d pads, so 45.8° becomes "045°".
        String bearString = String.format("%03d°", (int) magBearing);
        return "DIST: " + distString + "  BRG: " + bearString;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Every touch-down is consumed, whether inside or outside the content. Other actions fall
        // through to the default handling.
        if(event.getAction()== MotionEvent.ACTION_DOWN) {

            View mainView = findViewById(android.R.id.content);

            float x = event.getX();
            float y = event.getY();

            Rect hitRect = new Rect();
            // The bounds are the content view's position inside its parent, compared with the
            // event's x and y.
            hitRect.left = mainView.getLeft();
            hitRect.right = mainView.getRight();
            hitRect.top = mainView.getTop();
            hitRect.bottom = mainView.getBottom();

            // A touch outside the content closes the activity
            if (x < hitRect.left || x > hitRect.right ||
                    y < hitRect.top || y > hitRect.bottom)
            {
                this.finish();
            }

            return true;
        }

        return super.onTouchEvent(event);
    }

}
