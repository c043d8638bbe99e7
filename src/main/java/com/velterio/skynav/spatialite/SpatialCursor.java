/*
 * Forward-only cursor over one native SQLite prepared statement. The constructor prepares the
 * query on the owning database's handle, moveToNext and move step the statement one row at a time,
 * and the typed getters read columns of the current row through JNI. A statement value of 0 means
 * closed: close finalizes the statement and zeroes the field, and finalize only logs a warning
 * when that never happened. The numeric getters map SQL NULL to null, while getString maps it to
 * an empty string. The native library is loaded in the static block before any native method can
 * run.
 */
package com.velterio.skynav.spatialite;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class SpatialCursor {
	//================================================
	// Static Libraries
	//------------------------------------------------	
	static {
		// If loading fails, the error is not caught and class initialization fails.
		System.loadLibrary("naviator");
	}
	
	//================================================
	// Public Members
	//------------------------------------------------
	public SpatialDatabase	database;	
	private	boolean			atLast;
	/**
	 * Starts at -1, before the first row, and each step adds one.
	 */
	private int				position;
	/**
	 * Native prepared-statement pointer kept as a long; 0 means none or closed.
	 */
	private long			statement;
	/**
	 * SQLite result codes compared against what the native step and reset calls return.
	 */
	private final int		sqliteRow, sqliteOk, sqliteError;
	
	//================================================
	// Public Methods
	//------------------------------------------------
	private SpatialCursor() {
		sqliteRow = 100;
		sqliteOk = 0;
		sqliteError = 1;
		position = -1;
		atLast = false;
	}
	
	/**
	 * Throws when preparation fails; on success the caller owns the statement and must call close.
	 */
	protected SpatialCursor(SpatialDatabase database, String query) throws Exception {		
		sqliteRow = 100;
		sqliteOk = 0;
		sqliteError = 1;
		position = -1;
		atLast = false;
		this.database = database;
		// The database handle must already be open.
		statement = sqlite3_prepare(database.handle, query);
		if (statement == 0) {
			Log.e("SkyNav DB", "sqlite3_prepare returned SQLITE_ERROR");
			throw new Exception("Error querying the database");
		}
	}
	
	public void close()	{
		if (statement != 0) {
			sqlite3_finalize(statement);
		}
		// Zeroing the field makes a repeated close do nothing, and lets finalize and isClosed see
		// the cursor as closed.
		statement = 0;
	}
	
	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * WARNING: Do not use this method, it is not implemented.
	 */
	public void deactivate() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	protected void finalize() {
		// Only logs; the native statement is not released here, so close must be called
		// explicitly.
		if (statement != 0) {
			Log.w("SkyNav", "WARNING: SpatialCursor was not finalized!");			
		}
	}
	
	public byte[] getBlob(int columnIndex) {
		// A SQL NULL gives null rather than an empty array.
		if (isNull(columnIndex))
			return null;		
		return sqlite3_column_blob(statement, columnIndex);
	}
	
	public byte[] getBlob(String columnName) {
		if (isNull(getColumnIndex(columnName)))
			return null;		
		return sqlite3_column_blob(statement, getColumnIndex(columnName));
	}
	
	public Boolean getBool(int columnIndex) {
		if (isNull(columnIndex))
			return null;
		String data = sqlite3_column_text(statement, columnIndex);
		// Only the exact, case-sensitive texts "True" and "1" count as true, so "true" or "yes"
		// gives false, and SQL NULL gives null.
		return data != null && (data.compareTo("True") == 0 || data.compareTo("1") == 0);
	}
	
	public Boolean getBool(String columnName) {
		if (isNull(getColumnIndex(columnName)))
			return null;
		String data = sqlite3_column_text(statement, getColumnIndex(columnName));
		return data != null && (data.compareTo("True") == 0 || data.compareTo("1") == 0);
	}
	
	public int getColumnCount() {
		return sqlite3_column_count(statement);
	}
	
	/**
	 * Linear, case-sensitive scan of the column names, returning -1 when no column matches; every
	 * name-based getter repeats this scan.
	 */
	public int getColumnIndex(String columnName) {
		int cols = getColumnCount();
		for (int i = 0; i < cols; i++) {
			if (columnName.compareTo(getColumnName(i)) == 0)
				return i;			
		}
		return -1;
	}
	
	public int getColumnIndexOrThrow(String columnName) {
		throw new UnsupportedOperationException();
	}
	
	public String getColumnName(int columnIndex) {
		return sqlite3_column_name(statement, columnIndex);
	}
	
	public String[] getColumnNames() {
		String[] columnNames = new String[sqlite3_column_count(statement)];
		for (int i = 0; i < columnNames.length; i++) {
			columnNames[i] = sqlite3_column_name(statement, i);
		}
		return columnNames;
	}
	
	/**
	 * WARNING: Do not use this method, it is not implemented.
	 */
	public int getCount() {
		throw new UnsupportedOperationException();
	}	
	
	public Double getDouble(int columnIndex) {
		// The native read gives 0 for NULL, so isNull is checked only when the value is 0. For
		// example, 3.5 is returned at once, while a 0 from a NULL column becomes null and a real 0
		// stays 0.0.
		Double data = sqlite3_column_double(statement, columnIndex);
		if (data == 0 && isNull(columnIndex))
			return null;		
		return data;
	}
	
	public Double getDouble(String columnName) {
		int index = getColumnIndex(columnName);
		Double data = sqlite3_column_double(statement, index);
		if (data == 0 && isNull(getColumnIndex(columnName)))
			return null;		
		return data;
	}
	
	/**
	 * WARNING: Do not use this method, it is not implemented.
	 */
	public Bundle getExtras() {
		return null;
	}
	
	public Float getFloat(int columnIndex) {
		// The narrowing cast to float keeps about seven significant digits.
		Float data = (float)sqlite3_column_double(statement, columnIndex);
		if (data == 0 && isNull(columnIndex))
			return null;		
		return data;
	}
	
	public Float getFloat(String columnName) {
		Float data = (float)sqlite3_column_double(statement, getColumnIndex(columnName));
		if (data == 0 && isNull(getColumnIndex(columnName)))
			return null;
		return data;
	}
	
	public Integer getInt(int columnIndex) {
		// Uses the same zero-then-isNull test as getDouble to tell NULL apart from a stored 0.
		Integer data = sqlite3_column_int(statement, columnIndex);
		if (data == 0 && isNull(columnIndex))
			return null;
		return data;
	}
	
	public Integer getInt(String columnName) {
		Integer data = sqlite3_column_int(statement, getColumnIndex(columnName));
		if (data == 0 && isNull(getColumnIndex(columnName)))
			return null;
		return data;	
	}
	
	public Long getLong(int columnIndex) {
		Long data = sqlite3_column_int64(statement, columnIndex);
		if (data == 0 && isNull(columnIndex))
			return null;		
		return data;
	}
	
	public Long getLong(String columnName) {
		Long data = sqlite3_column_int64(statement, getColumnIndex(columnName));
		if (data == 0 && isNull(getColumnIndex(columnName)))
			return null;
		return data;
	}
	
	public int getPosition() {
		return position;
	}
	
	public Short getShort(int columnIndex) {
		// The cast keeps only the low 16 bits, so 70000 becomes 4464.
		Short data = (short)sqlite3_column_int(statement, columnIndex);
		if (data == 0 && isNull(columnIndex))
			return null;
		return data;		
	}
	
	public String getString(int columnIndex) {
		// NULL and missing text both become "", so callers cannot tell them from an empty string.
		if (isNull(columnIndex))
			return "";
		
		String data = sqlite3_column_text(statement, columnIndex);
		if (data == null)
			return "";
		return data;
	}
	
	public String getString(String columnName) {
		if (isNull(getColumnIndex(columnName)))
			return "";
		
		String data = sqlite3_column_text(statement, getColumnIndex(columnName));
		if (data == null)
			return "";
		return data;
	}
	
	public boolean getWantsAllOnMoveCalls() {
		return false;
	}
	
	/**
	 * WARNING: Do not use this method, it is not implemented.
	 */
	public boolean isAfterLast() {
		return false;
	}
	
	public boolean isBeforeFirst() {
		// True until the first step has been taken.
		if (position < 0)
			return true;
		return false;
	}
	
	public boolean isClosed() {
		// Treats any handle at or below 0 as closed.
		return (statement <= 0);
	}
	
	public boolean isFirst() {
		if (position == 0)
			return true;
		return false;
	}
	
	public boolean isLast() {
		return atLast;
	}
	
	public boolean isNull(int columnIndex) {
		return sqlite3_is_null(statement, columnIndex);
	}
	
	/**
	 * Steps forward offset times and returns false at the first result that is not a row, having
	 * advanced position only for the rows actually reached. An offset of 0 returns true without
	 * stepping.
	 */
	public boolean move(int offset) {
		if (statement == 0)
			return false;
		
		if (offset < 0)
			throw new UnsupportedOperationException("Offset must be a positive integer.");
			
		for (int i = 0; i < offset; i++) {
			if (sqlite3_step(statement) != sqliteRow) {
				return false;
			}			
			position++;
		}
		return true;
	}
	
	/**
	 * WARNING: Do not use this method, it is not implemented.
	 */	
	public boolean moveToFirst() {
		return false;
	}
	
	/**
	 * WARNING: Do not use this method, it is not implemented.
	 */
	public boolean moveToLast() {
		return false;
	}
	
	public boolean moveToNext() {
		if (statement == 0)
			return false;
		
		// Position goes up even when no row comes back, so with two rows three calls return true,
		// true, false and leave position at 2.
		int result = sqlite3_step(statement);
		position++;
		if (result == sqliteRow) {
			return true;
		} else {
			return false;
		} 
	}
	
	public boolean moveToPosition(int position) {
		return false;
	}
	
	public boolean moveToPrevious() {
		return false;
	}
	
	public void registerContentObserver(ContentObserver observer) {
		throw new UnsupportedOperationException();
	}
	
	public void registerDataSetObserver(DataSetObserver observer) {
		throw new UnsupportedOperationException();
	}
	
	public boolean requery() {
		// Rewinds the native statement so that stepping starts again from the first row; returns
		// true only when reset reports sqliteOk.
		return (sqlite3_reset(statement) == sqliteOk);
	}
	
	/**
	 * WARNING: Do not use this method, it is not implemented.
	 */
	public Bundle respond(Bundle extras) {
		return null;
	}
	
	public void setNotificationUri(ContentResolver cr, Uri uri) {
		throw new UnsupportedOperationException();
	}
	
	public void unregisterContentObserver(ContentObserver observer) {
		throw new UnsupportedOperationException();
	}	
	
	public void unregisterDataSetObserver(DataSetObserver observer) {
		throw new UnsupportedOperationException();
	}
	
	//================================================
	// Native Calls
	//------------------------------------------------
	native byte[]			sqlite3_column_blob(long statement, int col);
	native int				sqlite3_column_count(long statement);
	native double			sqlite3_column_double(long statement, int col);
	native int				sqlite3_column_int(long statement, int col);	
	native long				sqlite3_column_int64(long statement, int col);	
	native String			sqlite3_column_name(long statement, int col);
	native String			sqlite3_column_text(long statement, int col);
	native void				sqlite3_finalize(long statement);
	native boolean			sqlite3_is_null(long statement, int col);
	/**
	 * Returns 0 on failure, which the constructor checks.
	 */
	native long			 	sqlite3_prepare(long db, String sql);
	native int				sqlite3_reset(long statement);
	/**
	 * Returns a SQLite result code, and the stepping methods treat only sqliteRow as a row.
	 */
	native int				sqlite3_step(long statement);
}
