/*
 * Formats two numeric columns of each flight plan row and leaves the rest to SimpleCursorAdapter's
 * default text binding.
 */
package com.velterio.skynav.ui.duats;

import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Locale;

class FlightPlanViewBinder implements SimpleCursorAdapter.ViewBinder
{
    // Properties
    final ListFlightPlansFragment fragment;

    /**
     * Default constructor
     */
    FlightPlanViewBinder(ListFlightPlansFragment frag)
    {
        fragment = frag;
    }

    /**
     * @see android.widget.SimpleCursorAdapter.ViewBinder#setViewValue(android.view.View, android.database.Cursor, int)
     */
    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex)
    {
        boolean bind = false;

        switch(columnIndex)
        {
            // Index 6 is altitude in bindData's query; 12500 becomes "12,500' MSL" with US digit
            // grouping.
            case 6:
                bind = true;
                ((TextView)view).setText(String.format(Locale.US, "%,d' MSL", cursor.getInt(columnIndex)));
                break;

            // Index 7 is tas; for example, 120 becomes "120kts".
            case 7:
                bind = true;
                ((TextView)view).setText(String.format(Locale.US, "%dkts", cursor.getInt(columnIndex)));
                break;
        }

        // Returning false hands the column back to the adapter, which sets its plain text.
        return bind;
    }
}
