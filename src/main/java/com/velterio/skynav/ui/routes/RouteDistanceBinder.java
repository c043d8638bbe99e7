/*
 * Formats the total distance text in a route list row. The stored nautical miles are converted to
 * statute miles when the activity's speed units are miles per hour.
 */
package com.velterio.skynav.ui.routes;

import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.velterio.skynav.entities.LocationData;

import java.util.Locale;

class RouteDistanceBinder implements SimpleCursorAdapter.ViewBinder {
    final ListRoutesActivity activity;

    RouteDistanceBinder(ListRoutesActivity setActivity) {
        activity = setActivity;
    }

    public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {
        // Returning false for every other column lets SimpleCursorAdapter bind it in its default
        // way.
        if (aColumnIndex != 4) return false;

        // Determine if we should convert the value to statute miles
        String units = activity.speedUnits == LocationData.SpeedUnits.MILES_PER_HOUR ? "MI" : "NM";
        float distance = (float) aCursor.getFloat(4);
        // For example, 100 NM shows as "TOTAL DISTANCE: 115.1 MI".
        if (activity.speedUnits == LocationData.SpeedUnits.MILES_PER_HOUR) distance = (float) (distance * 1.15077945);
        ((TextView)aView).setText(String.format(Locale.US, "TOTAL DISTANCE: %.1f %s", distance, units));

        return true;
    }
}
