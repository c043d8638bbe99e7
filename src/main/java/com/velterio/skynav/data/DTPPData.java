/*
 * Reads a d-TPP chart database (SQLite) that holds a dtpp table of charts and a cycle_data table
 * for the chart cycle. Static methods each open the file they are given read-only, run one query
 * and close it, so they can inspect any such file. Instance methods share one read-write
 * connection to the active file, which getInstance locates through DownloadableData. getRecordById
 * builds full DtppRecord objects. getAirportDgrm and getMissingChartsForAirport first find ids or
 * partial records, and the latter then checks the local chart folder for the current cycle.
 */
package com.velterio.skynav.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.velterio.skynav.Application;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.base.AbstractDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DTPPData {

    /**
     * The single connection used by every instance method; it is opened in the constructor and
     * closed only in finalize.
     */
    private SQLiteDatabase database;
    private static DTPPData instance = null;
    /**
     * File name of the active database; getInstance sets it before the constructor runs, and
     * getReadableDatabase reuses it.
     */
    private static String activeDbFileName;

    /**
     * One row of the dtpp table; getRecordById fills the corner, bounds and sourceNote fields only
     * when the table has the extra columns, otherwise they stay null.
     */
    public class DtppRecord {
        public int id;
        public String faaIdent;
        public String cityName;
        public String chartCode;
        public String pdfName;
        public String chartName;
        public Float rotation;
        public Float cornerLat1, cornerLon1, cornerLat2, cornerLon2, cornerLat3, cornerLon3, cornerLat4, cornerLon4;
        public Float boundsValue1, boundsValue2, boundsValue3, boundsValue4, boundsValue5, boundsValue6, boundsValue7;
        public String sourceNote;

        /**
         * Corners 1 and 2 must be present and nonzero in both latitude and longitude, while
         * corners 3 and 4 only need to be present. A record read from a table without the extra
         * columns has null corners and so returns false.
         */
        public boolean isGeoReferenced() {
            if (cornerLat1 == null || cornerLat1 == 0 || cornerLon1 == null || cornerLon1 == 0)
                return false;
            if (cornerLat2 == null || cornerLat2 == 0 || cornerLon2 == null || cornerLon2 == 0)
                return false;
            if (cornerLat3 == null || cornerLon3 == null) return false;
            if (cornerLat4 == null || cornerLon4 == null) return false;
            return true;
        }
    }

    private DTPPData(Context context) {
        // Builds the path from externalDir and activeDbFileName, so activeDbFileName must already
        // be set, which getInstance does.
        database = SQLiteDatabase.openDatabase(Application.getInstance().externalDir + "/" + activeDbFileName, null, SQLiteDatabase.OPEN_READWRITE);
    }

    // doubles single quotes so the value can sit inside an SQL string literal
    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public static boolean fileExists(String target_pdf_name, File dTPPFile){
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dTPPFile.getPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

        // The name is upper-cased with Locale.US before the extension swap so that a lowercase
        // ".png" also matches; for example "00123ad.png" becomes "00123AD.PNG" and then
        // "00123AD.PDF".
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM dtpp WHERE pdf_name = '" + escape(target_pdf_name.toUpperCase(Locale.US).replace(".PNG", ".PDF")) + "'", null);
        // A count above zero means at least one dtpp row uses that PDF name.
        boolean result = (c != null && c.moveToNext() && c.getInt(0) > 0);
        c.close();
        db.close();
        return result;
    }

    /**
     * Reads the cycle from the first cycle_data row of the given file on its own connection, so it
     * also works on a file that is not the active one.
     */
    public static String getCycle(File dTPPFile) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dTPPFile.getPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        Cursor c = db.rawQuery("SELECT cycle_num FROM cycle_data LIMIT 1", null);
        c.moveToNext();
        String cycle = c.getString(0);
        c.close();
        db.close();
        return cycle;
    }

    public static String getCycleDateRange(File dTPPFile) {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dTPPFile.getPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        Cursor c = db.rawQuery("SELECT effective_date, end_date FROM cycle_data LIMIT 1", null);
        c.moveToNext();
        // Both columns are stored as text in the "yyyy-MM-dd HH:mm:ss" pattern and are printed
        // again as "yyyy-MMM-dd", so the time of day is dropped and the month becomes an
        // abbreviated name.
        AbstractDateTime start = formatter.parseDateTime(c.getString(0));
        AbstractDateTime end = formatter.parseDateTime(c.getString(1));
        String cycleDateRange = start.toString("yyyy-MMM-dd") + " to " + end.toString("yyyy-MMM-dd");
        c.close();
        db.close();
        return cycleDateRange;
    }

    public static int getFileCountForState(File dTPPFile, String state_code) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dTPPFile.getPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        // DISTINCT pdf_name counts chart files rather than rows, so several rows sharing one PDF
        // count once.
        Cursor c = db.rawQuery("SELECT COUNT(DISTINCT pdf_name) FROM dtpp WHERE state_code = '" + escape(state_code) + "'", null);
        c.moveToNext();
        int state_record_count = c.getInt(0);
        c.close();
        db.close();
        return state_record_count;
    }

    /**
     * Lazily creates the shared instance on the first call; later calls return the same one, even
     * if the active file in DownloadableData changes afterwards.
     */
    public static DTPPData getInstance() {
        if (instance == null) {
            // Throws SQLException when DownloadableData has no active file for downloadable id
            // 163, so callers must expect that on the first call.
            File dbFile = DownloadableData.getInstance().getActiveFile(163);
            if (dbFile == null) {
                throw new SQLException("d-TPP database does not exist");
            }
            // Must be set before the constructor below, which builds its path from it.
            activeDbFileName = dbFile.getName();
            instance = new DTPPData(Application.getInstance());
        }
        return instance;
    }

    /**
     * Opens a new read-only connection on each call, which the caller owns and must close; it uses
     * activeDbFileName, so getInstance has to have run first.
     */
    public static SQLiteDatabase getReadableDatabase(){
        return SQLiteDatabase.openDatabase(Application.getInstance().externalDir + "/" + activeDbFileName, null, SQLiteDatabase.OPEN_READONLY);
    }

    /**
     * Checks that the file DownloadableData reports for downloadable id 163 is on disk, whether or
     * not the shared connection is open.
     */
    public boolean databaseExists() {
        File dbFile = DownloadableData.getInstance().getActiveFile(163);
        return (dbFile != null && dbFile.exists());
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (database != null)
            database.close();
    }

    /**
     * Finds the first dtpp row with chart code APD for the given identifier and returns its full
     * record through getRecordById, or null when there is none.
     */
    public DtppRecord getAirportDgrm(String faa_ident) {
        Long id = null; // assume not found
        Cursor c = database.rawQuery("SELECT _id FROM dtpp WHERE chart_code = 'APD' AND faa_ident = '" + escape(faa_ident) + "'", null);
        if (c.moveToNext()) {
            id = c.getLong(0);
        }
        c.close();
        if (id != null)
            return getRecordById(id.intValue());
        else
            return null;
    }

    synchronized public String getCycle() {
        Cursor c = database.rawQuery("SELECT cycle_num FROM cycle_data LIMIT 1", null);
        c.moveToNext();
        String cycle = c.getString(0);
        c.close();
        return cycle;
    }

    synchronized public String getCycleDateRange() {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        Cursor c = database.rawQuery("SELECT effective_date, end_date FROM cycle_data LIMIT 1", null);
        c.moveToNext();
        AbstractDateTime start = formatter.parseDateTime(c.getString(0));
        AbstractDateTime end = formatter.parseDateTime(c.getString(1));
        String cycleDateRange = start.toString("yyyy-MMM-dd") + " to " + end.toString("yyyy-MMM-dd");
        c.close();
        return cycleDateRange;
    }

    synchronized public int getFileCountForState(String state_code) {
        Cursor c = database.rawQuery("SELECT COUNT(DISTINCT pdf_name) FROM dtpp WHERE state_code = '" + escape(state_code) + "'", null);
        c.moveToNext();
        int state_record_count = c.getInt(0);
        c.close();
        return state_record_count;
    }

    /**
     * Reads every chart of the airport under the instance lock, then drops any whose file is
     * already stored for the current cycle, so the list holds only charts not yet on disk.
     */
    public List<DtppRecord> getMissingChartsForAirport(String faa_ident) {
        List<DtppRecord> results = new ArrayList<>();
        synchronized (this) {
            Cursor c = database.rawQuery("SELECT _id, pdf_name, chart_name FROM dtpp WHERE faa_ident = '" + escape(faa_ident) + "'", null);

            while (c.moveToNext()) {
                DtppRecord item = new DtppRecord();
                item.id = (int)c.getLong(0);
                item.pdfName =  c.getString(1);
                item.chartName = c.getString(2);
                results.add(item);
            }
            c.close();
        }
        // getCycle takes the lock on its own; it is called after the block above has released it.
        String cycle = getCycle();
        DtppRecord item;
        // a chart counts as present if either its PDF or its PNG conversion is on disk
        for (int x = results.size() - 1; x >= 0; x--) {
            item = results.get(x);
            File f = new File(Application.getInstance().dataDir + "/dtpp/" + cycle + "/" + item.pdfName);
            // For example "05123IL4.PDF" is also looked for as "05123IL4.png" in the same cycle
            // folder.
            File f2 = new File(Application.getInstance().dataDir + "/dtpp/" + cycle + "/" + item.pdfName.replace("PDF", "png"));
            if (f.exists() || f2.exists())
                results.remove(x);
        }
        return results;
    }

    /**
     * Reads columns by position, so it depends on the column order of the dtpp table rather than
     * on column names; returns null when no row has the id.
     */
    synchronized public DtppRecord getRecordById(int targetId){
        Cursor c = database.rawQuery("SELECT * FROM dtpp WHERE _id = " + targetId, null);
        int columnCount = c.getColumnCount(); // databases without geo-reference columns have fewer columns
        DtppRecord item = null;
        if (c.moveToNext()) {
            item = new DtppRecord();

            item.id = (int)c.getLong(0);
            item.faaIdent = c.getString(2);
            item.chartCode = c.getString(3);
            item.cityName = c.getString(4);
            item.pdfName = c.getString(10);
            item.chartName = c.getString(11);
            item.rotation = c.getFloat(12);

            // Only tables with more than 15 columns are read for the corner, bounds and note
            // columns up to index 28; with 13 columns, for example, only the fields up to rotation
            // are filled.
            if(columnCount > 15) {
                item.cornerLat1 = c.getFloat(13);
                item.cornerLon1 = c.getFloat(14);
                item.cornerLat2 = c.getFloat(15);
                item.cornerLon2 = c.getFloat(16);
                item.cornerLat3 = c.getFloat(17);
                item.cornerLon3 = c.getFloat(18);
                item.cornerLat4 = c.getFloat(19);
                item.cornerLon4 = c.getFloat(20);

                item.boundsValue1 = c.getFloat(21);
                item.boundsValue2 = c.getFloat(22);
                item.boundsValue3 = c.getFloat(23);
                item.boundsValue4 = c.getFloat(24);
                item.boundsValue5 = c.getFloat(25);
                item.boundsValue6 = c.getFloat(26);
                item.boundsValue7 = c.getFloat(27);
                item.sourceNote = c.getString(28);
            }
        }
        c.close();
        return item;
    }

    /**
     * Reads the rotation of the row with the given id, which must exist.
     */
    synchronized public float getRotation(int targetId) {
        Cursor c = database.rawQuery("SELECT rotation FROM dtpp WHERE _id = " + targetId, null);
        c.moveToNext();
        float rotation = c.getFloat(0);
        c.close();
        return rotation;
    }

    synchronized public List<String> getStateCodes() {
        List<String> results = new ArrayList<String>();
        // Codes come out in the order of their state names, not of the codes themselves.
        Cursor c = database.rawQuery("SELECT DISTINCT(state_code) FROM dtpp ORDER BY state_name", null);
        while(c.moveToNext()) {
            results.add(c.getString(0));
        }
        c.close();
        return results;
    }

    synchronized public String getStateName(String stateCode) {
        // Returns the state name from the first row with the given code.
        Cursor c = database.rawQuery("SELECT DISTINCT(state_name) FROM dtpp WHERE state_code = '" + escape(stateCode) + "' LIMIT 1", null);
        c.moveToNext();
        String stateName = c.getString(0);
        c.close();
        return stateName;
    }
}
