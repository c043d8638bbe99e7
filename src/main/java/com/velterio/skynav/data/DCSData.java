/*
 * Gives access to a downloaded d-CS SQLite database of records with image file names, a cycle_data
 * table and a states list. The static helpers open any given file read-only, read one value and
 * close it, so a file can be inspected before it becomes active. getInstance makes one shared
 * instance that holds a read-write connection to the file DownloadableData reports as active.
 * activeFileName is set in getInstance before the constructor runs, so the constructor and
 * getReadableDatabase depend on getInstance having been called first. Instance readers synchronize
 * on the instance around their queries.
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

public class DCSData {
    private static DCSData instance;
    /**
     * Set only by getInstance, from the name of the active downloaded file.
     */
    private static String activeFileName;

    private SQLiteDatabase database = null;

    /**
     * Opens the file named by activeFileName, which getInstance assigns just before calling this.
     */
    private DCSData(Context context) {
        database = SQLiteDatabase.openDatabase(Application.getInstance().externalDir + "/" + activeFileName, null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Counts dcs rows whose file_name equals the argument in upper case, so "abc.png" is looked up
     * as "ABC.PNG"; the stored names must be upper case to match.
     */
    public static boolean fileExists(String filename, File databaseFile) {
        SQLiteDatabase database = SQLiteDatabase.openDatabase(databaseFile.getPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        Cursor cursor;
        boolean exists = false;

        cursor = database.rawQuery("SELECT COUNT(*) FROM dcs WHERE file_name = ?", new String[]{filename.toUpperCase(Locale.US)});

        if (cursor != null) {
            if (cursor.moveToNext()) {
                exists =  cursor.getInt(0) > 0;
            }
        }

        cursor.close();
        database.close();

        return exists;
    }

    /**
     * Reads the first cycle_data row, parses effective_date as yyyy-MM-dd HH:mm:ss and returns it
     * as eight digits, yyyyMMdd. An empty table leaves the cursor without a row, and getString
     * then throws.
     */
    public static String getCycle(File databaseFile) {
        SQLiteDatabase database = SQLiteDatabase.openDatabase(databaseFile.getPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        Cursor cursor;
        String effectiveCycle = null;

        cursor = database.rawQuery("SELECT effective_date FROM cycle_data LIMIT 1", null);
        cursor.moveToNext();

        AbstractDateTime effectiveDate = formatter.parseDateTime(cursor.getString(0));

        effectiveCycle = effectiveDate.toString("yyyyMMdd");

        cursor.close();
        database.close();

        return effectiveCycle;
    }

    public static String getCycleDateRange(File databaseFile) {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        AbstractDateTime effectiveDate, expirationDate;
        Cursor cursor;
        String dateRange;

        SQLiteDatabase database = SQLiteDatabase.openDatabase(databaseFile.getPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

        cursor = database.rawQuery("SELECT effective_date, end_date FROM cycle_data LIMIT 1", null);
        cursor.moveToNext();

        effectiveDate = formatter.parseDateTime(cursor.getString(0));
        expirationDate = formatter.parseDateTime(cursor.getString(1));

        // MMM gives the month as an abbreviated name, so both ends read as year, short month and
        // day joined by " to ".
        dateRange = effectiveDate.toString("yyyy-MMM-dd") + " to " + expirationDate.toString("yyyy-MMM-dd");

        cursor.close();
        database.close();

        return dateRange;
    }

    /**
     * Creates the instance on the first call only; later calls return the same instance even if
     * the active file changes afterwards. Throws SQLException when no active file is available.
     */
    public static DCSData getInstance() {
        if (instance == null) {
            File file = DownloadableData.getInstance().getActiveFile(266);
            if (file == null) throw new SQLException("d-CS database does not exist");
            activeFileName = file.getName();
            instance = new DCSData(Application.getInstance());
        }

        return instance;
    }

    /**
     * Opens a new read-only connection on each call and hands it to the caller to close.
     */
    public static SQLiteDatabase getReadableDatabase() {
        return SQLiteDatabase.openDatabase(Application.getInstance().externalDir + "/" + activeFileName, null, SQLiteDatabase.OPEN_READONLY);
    }

    /**
     * Checks the file that is active now, which may differ from the file this instance opened.
     */
    public boolean databaseExists() {
        File file = DownloadableData.getInstance().getActiveFile(266);
        return file != null && file.exists();
    }

    /**
     * Closes the held connection when the instance is finalized.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (database != null) database.close();
    }

    /**
     * Binds the identifier as a query argument, takes the first matching _id, and loads the full
     * record through getRecordById. It returns null when no row matches.
     */
    public DcsRecord getAirportDiagram(String faaIdentifier) {
        DcsRecord airportDiagram = null;
        Long recordId = null;

        Cursor cursor = database.rawQuery("SELECT _id FROM dcs WHERE faa_ident = ?", new String[]{String.valueOf(faaIdentifier)});

        if (cursor.moveToNext()) recordId = cursor.getLong(0);

        cursor.close();

        if (recordId != null) airportDiagram = getRecordById(recordId.intValue());

        return airportDiagram;
    }

    /**
     * Same conversion as the static getCycle, but on the held connection and under the instance
     * lock.
     */
    public String getCycle() {
        synchronized (this) {
            String effectiveCycle = null;

            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
            Cursor cursor;

            cursor = database.rawQuery("SELECT effective_date FROM cycle_data LIMIT 1", null);
            cursor.moveToNext();

            AbstractDateTime effectiveDate = formatter.parseDateTime(cursor.getString(0));

            effectiveCycle = effectiveDate.toString("yyyyMMdd");

            cursor.close();

            return effectiveCycle;
        }
    }

    public DcsRecord getRecordById(int id) {
        synchronized (this) {
            DcsRecord returnable = null;
            Cursor cursor;

            // SELECT * is read by position, so the code depends on the table's column order: _id,
            // label, category, then the image file name.
            cursor = database.rawQuery("SELECT * FROM dcs WHERE _id = " + id, null);

            cursor.getColumnCount();

            if (cursor.moveToNext()) {
                returnable = new DcsRecord();
                returnable.id = (int) cursor.getLong(0);
                returnable.label = cursor.getString(1);
                returnable.category = cursor.getString(2);
                // Upper-cases the whole name and then restores a lower-case extension, so
                // "chart.png" becomes "CHART.png".
                returnable.imageFileName = cursor.getString(3).toUpperCase(Locale.US).replace(".PNG", ".png");
            }

            cursor.close();

            return returnable;
        }
    }

    public List<String> getStates() {
        synchronized (this) {
            List<String> returnable = new ArrayList<>();
            Cursor cursor;

            cursor = database.rawQuery("SELECT state_name FROM states ORDER BY state_name", null);

            while (cursor.moveToNext()) {
                returnable.add(cursor.getString(0));
            }

            cursor.close();

            return returnable;
        }
    }

    /**
     * A non-static inner class, so each record keeps a reference to the DCSData instance that
     * built it in getRecordById.
     */
    public class DcsRecord {
        public int id;
        public String label;
        public String category;
        public String imageFileName;
    }
}
