/*
 * Reads temporary flight restriction records from the SpatiaLite file tfrs.db, which the
 * constructor opens once and keeps for the object's life. getTfrAreas and getTfrById build SQL
 * with the same column list and run it through runQuery. toTfr then maps each row, and its column
 * order must match that list. getTfrAreas also adds a bounding-box filter from boundsFilter and a
 * time window around the current UTC time.
 */
package com.velterio.skynav.data;

import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.entities.RectD;
import com.velterio.skynav.entities.Tfr;
import com.velterio.skynav.spatialite.SpatialCursor;
import com.velterio.skynav.spatialite.SpatialDatabase;
import com.vividsolutions.jts.io.WKBReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class TfrData
{
    /**
     * Stays null if the open fails; getTfrAreas then returns an empty list and runQuery returns
     * null.
     */
    private SpatialDatabase database;

    public TfrData()
    {
        database = SpatialDatabase.openDatabase(Application.getInstance().externalDir + "/tfrs.db");
    }

    private Tfr toTfr(SpatialCursor cursor)
    {
        Tfr tfr = new Tfr();
        WKBReader wkbReader = new WKBReader();
        int i = 0;

        // Columns are read by position, so i must advance once per column, in exactly the SELECT
        // order used by the queries below.
        tfr.id = cursor.getLong(i++).intValue();
        tfr.notam_id = cursor.getString(i++);
        tfr.tfr_type = cursor.getString(i++);
        tfr.tfr_area = cursor.getString(i++);
        tfr.lower_alt = cursor.getInt(i++);
        tfr.lower_alt_type = cursor.getString(i++);
        tfr.upper_alt = cursor.getInt(i++);
        tfr.upper_alt_type = cursor.getString(i++);

        // These columns may be null
        if (cursor.getLong(i) != null)
            tfr.effective_date = new DateTime(cursor.getLong(i) * 1000L);
        // i is advanced outside the if, so a null date still skips its column; stored values are
        // Unix seconds, multiplied by 1000 for DateTime's milliseconds.
        i++;

        if (cursor.getLong(i) != null)
            tfr.end_date= new DateTime(cursor.getLong(i) * 1000L);
        i++;

        if (cursor.getLong(i) != null)
            tfr.issue_date = new DateTime(cursor.getLong(i) * 1000L);
        i++;

        tfr.desc_html = cursor.getString(i++);
        tfr.purpose_desc = cursor.getString(i++);

        return tfr;
    }

    private SpatialCursor runQuery(String query)
    {
        SpatialCursor cursor = null;

        if (database == null || database == null)
            return null;

        try
        {
            // Query failures are logged and swallowed, so callers get a null cursor rather than an
            // exception.
            cursor = database.query(query);
        }
        catch (Exception ex)
        {
            Log.e("SkyNav", ex.toString());
        }

        return cursor;
    }

    private String boundsFilter(RectD bounds)
    {
        // Matches any geometry whose bounding rectangle lies inside the view or overlaps it;
        // left/top and right/bottom are passed to BuildMBR as its two corners.
        String query =
                "(MBRContains(BuildMBR(%f, %f, %f, %f), Geometry) " +
                "OR MBRIntersects(BuildMBR(%f, %f, %f, %f), Geometry))";

        return String.format(Locale.US, query,
                bounds.left, bounds.top, bounds.right, bounds.bottom,
                bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    public List<Tfr> getTfrAreas(RectD bounds, boolean includePastTfrs)
    {
        if (database == null)
            return new ArrayList<Tfr>();

        // now is in Unix seconds to match the stored dates. At now = 10,000, a TFR passes if it
        // starts before 13,600 and ends after 6,400, so restrictions starting within the next hour
        // or ended within the last hour are shown.
        long now = new DateTime(DateTimeZone.UTC).getMillis() / 1000L;
        long futureCutoff = now + 3600L;
        long pastCutoff = now - 3600L;

        if (includePastTfrs)
        {
            // With past TFRs included, the window covers every possible value, so only the bounds
            // filter restricts the rows.
            futureCutoff = Long.MAX_VALUE;
            pastCutoff = Long.MIN_VALUE;
        }

        String sql = "SELECT " +
                "id, notam_id, tfr_type, tfr_area, lower_alt, lalt_type, upper_alt, ualt_type, " +
                "effective_date, end_date, issue_date, desc_html, purpose_desc, " +
                "AsBinary(Geometry) " +
                "FROM tfr " +
                "WHERE " + boundsFilter(bounds);

        // A NULL effective or end date counts as open-ended and always passes its time check.
        SpatialCursor cursor = runQuery(sql + " AND (effective_date < " + futureCutoff + " OR effective_date IS NULL) AND (end_date > " + pastCutoff + " OR end_date IS NULL)");

        List<Tfr> tfrs = new ArrayList<Tfr>();

        if (cursor != null)
        {
            while (cursor.moveToNext())
                tfrs.add(toTfr(cursor));

            cursor.close();
        }

        return tfrs;
    }

    public Tfr getTfrById(int tfr_id)
    {
        String sql = "SELECT " +
                "id, notam_id, tfr_type, tfr_area, lower_alt, lalt_type, upper_alt, ualt_type, " +
                "effective_date, end_date, issue_date, desc_html, purpose_desc, " +
                "AsBinary(Geometry) " +
                "FROM tfr " +
                "WHERE id = " + tfr_id;

        SpatialCursor cursor = runQuery(sql);
        Tfr tfr = null;

        if (cursor != null)
        {
            // Only the first matching row is mapped; null is returned when no row matches or the
            // query fails.
            if (cursor.moveToNext())
                tfr = toTfr(cursor);

            cursor.close();
        }

        return tfr;
    }
}
