/*
 * Looks up geoid heights from an EGM96 grid file and uses them to convert between MSL and
 * ellipsoid altitudes. getGeoidHeight finds the grid cell around a point and blends its four
 * corners bilinearly. Each corner comes from readGeoidValue, which reads EGM96.dat in externalDir
 * through a shared 64-entry LRU cache. The altitude methods add or subtract that height and use 0
 * if the file cannot be read.
 */
package com.velterio.skynav;

import android.util.LruCache;

import java.io.IOException;
import java.io.RandomAccessFile;

public class EGM96
{
	protected static double gridSpacing = 0.25;
	/**
	 * 721 rows run from latitude 90 to -90 and 1440 columns from longitude 0 to 359.75, at
	 * 0.25-degree spacing.
	 */
	protected static int rowCount = 721;
	protected static int columnCount = 1440;

	private static LruCache<String, Short> cache = new LruCache<String, Short> (64);

	private static Short getCachedValue (int row, int column)
	{
		synchronized (cache)
		{
			String key = row + "," + column;

			return cache.get (key);
		}
	}

	private static double readGeoidValue (int row, int column) throws IOException
	{
		Short result = EGM96.getCachedValue (row, column);

		if (result == null)
		{
			RandomAccessFile file = new RandomAccessFile (Application.getInstance().externalDir + "/EGM96.dat", "r");

			// Values are stored row by row as 2-byte big-endian shorts, so the byte position is
			// offset × 2; offsets past the end give 0 and are not cached.
			int offset = (row * EGM96.columnCount) + column;

			if (offset >= (int)file.length())
			{
				file.close();

				return (double)0;
			}

			file.seek (offset * 2);

			result = file.readShort();

			file.close();

			synchronized (EGM96.cache)
			{
				String key = row + "," + column;

				EGM96.cache.put (key, result);
			}
		}

		return (double)result;
	}

	public static float getEllipsoidAltitude (double latitude, double longitude, float mslAltitude)
	{
		float geoidHeight;

		try
		{
			geoidHeight = EGM96.getGeoidHeight (latitude, longitude);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();

			geoidHeight = 0;
		}

		return mslAltitude + geoidHeight;
	}

	public static float getGeoidHeight (double latitude, double longitude) throws IOException
	{
		// Negative longitudes, and NaN, are moved into the 0 to 360 range.
		if (!(longitude >= 0))
			longitude += 360d;

		int row = (int)((90d - latitude) / EGM96.gridSpacing);

		if (latitude <= -90d)
			row = EGM96.rowCount - 2;

		int column = (int)(longitude / EGM96.gridSpacing);

		int rowN = row + 1;
		int columnN = column + 1;

		// East of 359.75 the right-hand corner wraps to column 0.
		if (longitude >= 360d - EGM96.gridSpacing)
		{
			column = EGM96.columnCount - 1;
			columnN = 0;
		}

		double lat = 90d - (row * EGM96.gridSpacing);
		double spacing = EGM96.gridSpacing;

		double value1 = EGM96.readGeoidValue (row, column); // top-left
		double value2 = EGM96.readGeoidValue (rowN, column); // bottom-left
		double value3 = EGM96.readGeoidValue (rowN, columnN); // bottom-right
		double value4 = EGM96.readGeoidValue (row, columnN); // top-right

		// For 45.1, -122.3: longitude becomes 237.7, row 179 (latitude 45.25), column 950, p = 0.8
		// and q = 0.6, giving corner weights 0.08, 0.32, 0.48 and 0.12.
		double p = (longitude - (column * spacing)) / spacing;
		double q = (lat - latitude) / spacing;

		double alpha = 1 - p;
		double beta = 1 - q;

		double interpolatedHeight = alpha * beta * value1 + p * beta * value4 + p * q * value3 + alpha * q * value2;

		// Stored values are hundredths of the returned unit.
		return (float)interpolatedHeight / (float)100;
	}

	public static float getMslAltitude (double latitude, double longitude, float ellipsoidAltitude)
	{
		float geoidHeight;

		try
		{
			geoidHeight = EGM96.getGeoidHeight (latitude, longitude);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();

			geoidHeight = 0;
		}

		return ellipsoidAltitude - geoidHeight;
	}
}
