/*
 * Wraps one native database connection handle, kept as a long. Static factories open a file in
 * plain, read-only or encrypted mode and return null when the native open leaves the handle at 0.
 * The plain, encrypted and read-only openers first require the file to exist, while the
 * openOrCreate variants pass the path straight through. query hands this handle to a new
 * SpatialCursor, and execNonQuery runs statements on it directly. A failed library load is only
 * logged, so later native calls are where the failure surfaces.
 */
package com.velterio.skynav.spatialite;

import android.util.Log;

import java.io.File;

public class SpatialDatabase {
	//================================================
	// Native Calls
	//------------------------------------------------	
	public native void sqlite3_close(long handle);
	/**
	 * Returns the native result as a string, which execNonQuery passes back unchanged.
	 */
	public native String sqlite3_exec(long handle, String stmt);
	public native long sqlite3_open(String dbFile);	
	public native long sqlite3_open_encrypted(String inFile, String keyType, String keyName, String keyValue, String cipherAlgorithm);	
	public native long sqlite3_open_read_only(String dbFile);
	
	//================================================
	// Static Constructor
	//------------------------------------------------
	static {		
        // Catching the link error lets the class load anyway; any later native call then throws
        // UnsatisfiedLinkError.
        try {
            System.loadLibrary("naviator");
        } catch (UnsatisfiedLinkError e) {
            Log.e("SkyNav", "ERROR: Could not load libnaviator.so (" + e.toString() + ")");
        }
    }
	
	
	//================================================
	// Member Variables
	//------------------------------------------------
	long	handle;
	
	//================================================
	// Private Methods
	//------------------------------------------------
	private SpatialDatabase() {
		// 0 means no open connection, and every factory treats it as failure.
		handle = 0;
	}
	private void open(String dbFile) {
		handle = sqlite3_open(dbFile);
	}
	
	private void openEncrypted(String dbFile) {
		handle = sqlite3_open_encrypted(dbFile, "", "", "", "");
	}
	
	//================================================
	// Public Static Methods
	//------------------------------------------------	
	public static SpatialDatabase openDatabase(String dbFile) {
		SpatialDatabase db = null;
		// The existence check means a missing path returns null without ever calling native open.
		if (new File(dbFile).exists()) {
			db = new SpatialDatabase();
			db.open(dbFile);
		}
		if (db == null || db.handle == 0)
			return null;
		return db;
	}
	
	public static SpatialDatabase openEncryptedDatabase(String dbFile) {
		SpatialDatabase db = null;
		if (new File(dbFile).exists()) {
			db = new SpatialDatabase();
			db.openEncrypted(dbFile);
		}
		if (db == null || db.handle == 0)
			return null;
		return db;
	}
	
	public static SpatialDatabase openOrCreateDatabase(String dbFile) {
		// No existence check is made; the path goes straight to native open.
		SpatialDatabase db = new SpatialDatabase();
		db.open(dbFile);
		if (db.handle == 0)
			return null;
		return db;
	}
	
	public static SpatialDatabase openOrCreateEncryptedDatabase(String dbFile) {
		SpatialDatabase db = new SpatialDatabase();
		db.openEncrypted(dbFile);
		if (db.handle == 0)
			return null;
		return db;
	}
	
	public static SpatialDatabase openReadOnlyDatabase(String dbFile) {
		SpatialDatabase db = null;
		// Requires an existing file, the same as openDatabase, but opens it through the read-only
		// native call.
		if (new File(dbFile).exists()) {
			db = new SpatialDatabase();
			db.handle = db.sqlite3_open_read_only(dbFile);
		}
		if (db == null || db.handle == 0)
			return null;
		return db;
	}
	
	//================================================
	// Public Methods
	//------------------------------------------------
	public void close() {
		// Skips the native close when the handle was never opened.
		if (handle != 0)
			sqlite3_close(handle);
	}	
	
	/**
	 * The handle must be open; the native result string is returned as it is.
	 */
	public String execNonQuery(String stmt) {
		return sqlite3_exec(handle, stmt);
	}
	
	@Override
	protected void finalize() {
	}
	
	/**
	 * Each cursor holds a prepared statement on this handle that the caller must close, and this
	 * throws when preparation fails.
	 */
	public SpatialCursor query(String query) throws Exception {
		return new SpatialCursor(this, query); 
	}	
}
