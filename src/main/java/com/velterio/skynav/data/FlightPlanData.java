/*
 * Reports whether a flight plan has been filed, judged by a non-null filed_date in flightplans.db.
 */
package com.velterio.skynav.data;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.velterio.skynav.Application;

public class FlightPlanData {

    /**
     * Opens and closes its own read-only connection on each call; a plan id with no row counts as
     * not filed.
     */
    public static boolean isPlanFiled(int flightPlanId) {
        boolean isFiled = false;
        SQLiteDatabase fpDatabase = SQLiteDatabase.openDatabase(Application.getInstance().externalDir + "/" + "flightplans.db", null, SQLiteDatabase.OPEN_READONLY);
        SQLiteCursor cursor = (SQLiteCursor)fpDatabase.rawQuery("SELECT filed_date FROM flight_plan WHERE _id = " + flightPlanId, null);
        if (cursor.moveToFirst())
            isFiled = !cursor.isNull(0);
        cursor.close();
        fpDatabase.close();
        return isFiled;
    }

}
