/*
 * Keeps the registry of installed downloadable files in downloadables.db, with one downloadable
 * row per installed file holding its ids, title, install location, and effective and end dates in
 * Unix seconds. A single lazily created instance holds one read-write connection, and each query
 * or update on it runs in a block synchronized on that instance. addRecord inserts a file and
 * drops any other row at the same install location. The query methods then pick files by effective
 * date, turn install locations into paths, and compare installed and online file ids to find
 * updates and superseded files.
 */
package com.velterio.skynav.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velterio.skynav.Application;
import com.velterio.skynav.entities.Chart;
import com.velterio.skynav.webservices.Downloadable;
import com.velterio.skynav.webservices.DownloadableFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

public class DownloadableData {

    private SQLiteDatabase database;
    /**
     * The constructor opens this file relative to externalDir.
     */
    private static String DATABASE_NAME = "downloadables.db";
    private static DownloadableData instance = null;

    private DownloadableData(Context context) {
        database = SQLiteDatabase.openDatabase(Application.getInstance().externalDir + "/" + DATABASE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Lazily creates the shared instance; the same object, and so the same connection, is returned
     * afterwards.
     */
    public static DownloadableData getInstance() {
        if (instance == null) {
            instance = new DownloadableData(Application.getInstance());
        }
        return instance;
    }

    // doubles single quotes so the value can sit inside an SQL string literal
    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Adding a file id that is already in the table does nothing, so repeated calls for one file
     * leave a single row.
     */
    public void addRecord(Downloadable downloadable, DownloadableFile file) {
        synchronized (this) {
            if (!isFileInstalled(file.FileID)) {
                // The nine values fill the columns by position, so their order must match the
                // table's column order. Dates are stored as seconds since the epoch, and a missing
                // end date becomes SQL NULL rather than a number.
                String sql = String.format(Locale.US, "INSERT INTO downloadable VALUES (%d, %d, %d, '%s', '%s', '%s', '%s', %d, %s)",
                        file.FileID,
                        downloadable.DownloadableID,
                        downloadable.ProductTypeID,
                        escape(downloadable.Title),
                        escape(downloadable.Description),
                        escape(file.Filename),
                        escape(file.InstallLocation),
                        file.EffectiveDate.getTime() / 1000,
                        file.EndDate != null ? file.EndDate.getTime() / 1000 + "" : "NULL");

                synchronized (this) {
                    database.execSQL(sql);
                    // Removes every other file id at the same install location, so each location
                    // keeps only the row just inserted; the file_id test keeps the new row from
                    // being deleted.
                    sql = String.format(Locale.US, "DELETE FROM downloadable WHERE install_location = '%s' AND file_id <> %d", escape(file.InstallLocation), file.FileID);
                    database.execSQL(sql);
                }
            }
        }
    }

    public void deleteRecord(int fileId) {
        String sql = "DELETE FROM downloadable WHERE file_id = " + fileId;
        synchronized (this) {
            database.execSQL(sql);
        }
    }

    public void deleteRecord(String installLocation) {
        String sql = String.format(Locale.US, "DELETE FROM downloadable WHERE install_location = '%s'", escape(installLocation));
        synchronized (this) {
            database.execSQL(sql);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (database != null)
            database.close();
    }

    /**
     * Returns the file of the given downloadable whose effective date is the latest one before
     * now, so a newer file that is not yet effective is ignored. With rows effective at 1000 and
     * 2000 seconds and now at 1500, the 1000 row is chosen. Returns null when no row qualifies.
     */
    public File getActiveFile(int downloadableId) {
        long today = System.currentTimeMillis() / 1000;
        String sql = String.format(Locale.US, "SELECT install_location FROM downloadable WHERE downloadable_id = %d AND effective_date < %d ORDER BY effective_date DESC LIMIT 1", downloadableId, today);
        File file = null;
        synchronized (this) {
            Cursor c = database.rawQuery(sql, null);
            if (c != null && c.moveToNext()) {
                // Locations ending in .chart2 or .zip resolve under dataDir and all others under
                // externalDir; getDownloadableFile and getNewestFile use the same rule.
                if (c.getString(0).endsWith(".chart2") || c.getString(0).endsWith(".zip"))
                    file = new File(Application.getInstance().dataDir + "/" + c.getString(0));
                else
                    file = new File(Application.getInstance().externalDir + "/" + c.getString(0));
            }
            c.close();
        }
        return file;
    }

    /**
     * Returns null when no row has the file id.
     */
    public Chart getChartByFileId(int fileId) {
        String sql = "SELECT file_id, downloadable_id, product_type_id, title, install_location FROM downloadable WHERE file_id = " + fileId;
        Chart result = null;

        synchronized (this) {
            Cursor c = database.rawQuery(sql, null);
            if (c != null && c.moveToNext()) {
                result = new Chart();
                result.fileId = c.getInt(0);
                result.downloadableId = c.getInt(1);
                result.productTypeId = c.getInt(2);
                result.title = c.getString(3);
                result.installLocation = c.getString(4);
            }
            c.close();
        }
        return result;
    }

    public List<Chart> getCharts() {
        List<Chart> results = new ArrayList<Chart>();
        long today = System.currentTimeMillis() / 1000;
        // The doubled percent sign becomes a single one after formatting, giving LIKE '%.chart2',
        // so only files already in effect whose name ends in .chart2 are listed.
        String sql = String.format(Locale.US, "SELECT file_id, downloadable_id, product_type_id, title, install_location FROM downloadable WHERE effective_date < %d AND filename LIKE '%%.chart2'", today);

        synchronized (this) {
            Cursor c = database.rawQuery(sql, null);
            while (c != null && c.moveToNext()) {
                Chart item = new Chart();
                item.fileId = c.getInt(0);
                item.downloadableId = c.getInt(1);
                item.productTypeId = c.getInt(2);
                item.title = c.getString(3);
                item.installLocation = c.getString(4);
                results.add(item);
            }
            c.close();
        }
        return results;
    }

    public File getDownloadableFile(int fileId) {
        String sql = "SELECT install_location FROM downloadable WHERE file_id = " + fileId;
        File file = null;
        synchronized (this) {
            Cursor c = database.rawQuery(sql, null);
            if (c != null && c.moveToNext()) {
                if (c.getString(0).endsWith(".chart2") || c.getString(0).endsWith(".zip"))
                    file = new File(Application.getInstance().dataDir + "/" + c.getString(0));
                else
                    file = new File(Application.getInstance().externalDir + "/" + c.getString(0));
            }
            c.close();
        }
        return file;
    }

    /**
     * Returns -1 when the file id is not registered.
     */
    public int getDownloadableId(int fileId) {
        String sql = "SELECT downloadable_id FROM downloadable WHERE file_id = " + fileId;
        int value = -1; // assume not found

        synchronized (this) {
            Cursor c = database.rawQuery(sql, null);
            if (c != null && c.moveToNext()) {
                value = c.getInt(0);
            }
            c.close();
        }
        return value;
    }

    public List<Integer> getFileIdsFromDownloadableId(int downloadableId) {
        List<Integer> results = new ArrayList<Integer>();
        String sql = "select file_id from downloadable where downloadable_id = " + downloadableId;

        synchronized (this) {
            Cursor c = database.rawQuery(sql, null);
            while (c != null && c.moveToNext()) {
                results.add(c.getInt(0));
            }
            c.close();
        }
        return results;
    }

    /**
     * Returns the smallest registered file id, or 0 when the query yields no row.
     */
    public int getMinFileID() {
        int value = 0;

        synchronized (this) {
            Cursor c = database.rawQuery("SELECT MIN(file_id) FROM downloadable", null);
            if (c != null && c.moveToNext()) {
                value = c.getInt(0);
            }
            c.close();
        }
        return value;
    }

    /**
     * Works like getActiveFile but without the effective date filter, so it can return a file that
     * is not yet in effect.
     */
    public File getNewestFile(int downloadableId) {
        String sql = String.format(Locale.US, "SELECT install_location FROM downloadable WHERE downloadable_id = %d ORDER BY effective_date DESC LIMIT 1", downloadableId);

        File file = null; // assume not found
        synchronized (this) {
            Cursor c = database.rawQuery(sql, null);
            if (c != null && c.moveToNext()) {
                if (c.getString(0).endsWith(".chart2") || c.getString(0).endsWith(".zip"))
                    file = new File(Application.getInstance().dataDir + "/" + c.getString(0));
                else
                    file = new File(Application.getInstance().externalDir + "/" + c.getString(0));
            }
            c.close();
        }
        return file;
    }

    /**
     * Returns the earliest end date among the newest files of the listed downloadables, or null
     * when none of them has one.
     */
    public DateTime getNextUpdateDate(List<Downloadable> downloadableList) {

        DateTime nextUpdate = null;
        synchronized (this) {
            // A row qualifies only if it has an end date and no other file of the same
            // downloadable starts on or after that end date, meaning no follow-up file is
            // registered yet; rows come in ascending end date order.
            Cursor c = database.rawQuery("SELECT downloadable_id, end_date FROM downloadable d1 WHERE end_date IS NOT NULL AND (select count(*) from downloadable d2 where d2.downloadable_id = d1.downloadable_id AND d2.effective_date >= d1.end_date AND d2.file_id <> d1.file_id) = 0 ORDER BY end_date ASC", null);
            // Stops at the first row whose downloadable is in the given list, which by that order
            // has the earliest end date; ids not in the list are skipped.
            while (c != null && c.moveToNext() && nextUpdate == null) {
                int downloadableId = c.getInt(0);
                for (Downloadable d : downloadableList) {
                    if (downloadableId == d.DownloadableID) {
                        // End dates are stored in seconds and DateTime takes milliseconds, hence
                        // the factor of 1000.
                        nextUpdate = new DateTime(c.getLong(1) * 1000);
                        break;
                    }
                }
            }
            c.close();
        }
        return nextUpdate;
    }

    /**
     * Returns each file that has a sibling of the same downloadable, already in effect, with an
     * effective date on or after its own. Files effective at 10 and 20 seconds with now at 30 make
     * the first one old and keep the second; if the second were effective at 40, neither would be
     * old. Two past files with the same effective date mark each other old.
     */
    public List<Integer> getOldFileIds() {
        List<Integer> result = new ArrayList<>();
        long today = System.currentTimeMillis() / 1000;
        String sql = String.format(Locale.US, "SELECT d1.file_id FROM downloadable d1 where (select count(*) from downloadable d2 where d2.downloadable_id = d1.downloadable_id AND d2.effective_date >= d1.effective_date AND d2.file_id <> d1.file_id AND d2.effective_date < %d) > 0", today);
        synchronized (this) {
            Cursor c = database.rawQuery(sql, null);
            while (c != null && c.moveToNext())
                result.add(c.getInt(0));
            c.close();
        }
        return result;
    }

    public boolean isDownloadableInstalled(int downloadableId) {
        boolean installed = false; // assume false
        synchronized (this) {
            Cursor c = database.rawQuery("SELECT COUNT(*) FROM downloadable WHERE downloadable_id = " + downloadableId, null);
            if (c != null && c.moveToNext())
                installed = c.getInt(0) > 0;
            c.close();
        }
        return installed;
    }

    public boolean isFileInstalled(int fileId) {
        boolean installed = false; // assume false
        synchronized (this) {
            Cursor c = database.rawQuery("SELECT COUNT(*) FROM downloadable WHERE file_id = " + fileId, null);
            if (c != null && c.moveToNext())
                installed = c.getInt(0) > 0;
            c.close();
        }
        return installed;
    }

    /**
     * Compares the highest file id installed for the downloadable with the highest id among the
     * online files; installed 120 against online 118 and 121 gives true. An online list with no
     * files leaves onlineId at its lowest value, which gives false.
     */
    public boolean isUpdateAvailable(Downloadable online) {
        boolean found;

        int downloadableId = online.DownloadableID;
        int installedId = Integer.MIN_VALUE; // lowest default so any real id is higher

        synchronized (this) {
            Cursor c = database.rawQuery("SELECT MAX(file_id) FROM downloadable WHERE downloadable_id = " + downloadableId, null);
            if (c != null && c.moveToNext()) {
                installedId = c.getInt(0);
            }
            c.close();
        }

        int onlineId = Integer.MIN_VALUE; // lowest default so any real id is higher
        for (DownloadableFile file : online.Files) {
            if (file.FileID > onlineId)
                onlineId = file.FileID;
        }
        found = onlineId > installedId; // an update exists only if the newest online file id is above the installed one
        return found;
    }
}
