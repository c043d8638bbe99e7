/*
 * Finishes a briefing fetch on the UI thread by showing the text in the fragment's txtBriefing
 * view and cancelling the progress dialog. When the fragment holds a flight plan id of 0 or more
 * and the text does not start with "Error", it also stores the text in that plan's row of
 * flightplans.db.
 */
package com.velterio.skynav.ui.duats;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;

class BriefingUpdateRunnable implements Runnable
{
    // Properties
    final BriefingFetchRunnable owner;
    final String briefing;

    /**
     * Default constructor
     */
    BriefingUpdateRunnable(BriefingFetchRunnable owner, String briefing)
    {
        this.owner = owner;
        this.briefing = briefing;
    }

    /**
     * @see Runnable#run()
     */
    @Override
    public void run()
    {
        ((TextView)owner.fragment.getView().findViewById(R.id.txtBriefing)).setText(briefing);
        // The dialog is cancelled whatever the result, including an error text.
        this.owner.dialog.cancel();

        // If it was successful, save the response to the flightplan DB if we have a flight plan ID
        //noinspection SpellCheckingInspection
        if(owner.fragment.flightPlanId >= 0 && !briefing.startsWith("Error"))
        {
            ContentValues values = new ContentValues();
            values.put("briefing", briefing);
            SQLiteDatabase db = SQLiteDatabase.openDatabase(Application.getInstance().externalDir + "/flightplans.db", null, SQLiteDatabase.OPEN_READWRITE);
            // Only rows whose _id equals the fragment's flight plan id are changed; if none
            // matches, the table stays as it was.
            db.update("flight_plan", values, "_id = " + owner.fragment.flightPlanId, null);
            db.close();
        }
    }
}
