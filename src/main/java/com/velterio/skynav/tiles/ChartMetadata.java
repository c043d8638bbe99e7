/*
 * Parses a chart index into a map from tile name to FileEntry offset and size. Layout: a
 * little-endian entry count, then for each entry a little-endian name length, that many ASCII
 * bytes, and two little-endian ints for offset and size. Any exception stops parsing and keeps the
 * entries read up to that point.
 */
package com.velterio.skynav.tiles;

import android.util.Log;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class ChartMetadata implements Serializable {

	private static final long serialVersionUID = -2782797954227947556L;

	// File info
	public class FileEntry implements Serializable {

		private static final long serialVersionUID = 6220598596391552488L;

		public int offset;
		public int size;
	}

	public String chartName;
	public HashMap<String, FileEntry> entries = new HashMap<String, FileEntry>(
			2048);

	public void readData(byte[] buffer) {

		try {
			// Read how many map tiles (entries) are in this chart
			ByteBuffer bb = ByteBuffer.wrap(buffer, 0, 4);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			int numEntries = bb.getInt();

			int offset = 4;

			// Read in each map tile's file name, offset and size
			for (int x = 0; x < numEntries; x++) {

				// Read the length of the file name
				bb = ByteBuffer.wrap(buffer, offset, 4);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				int fileNameLength = bb.getInt();

				offset += 4;

				// Read in the file name
				FileEntry fe = new FileEntry();
				String fileName = null;
				try {
					fileName = new String(buffer, offset, fileNameLength,
							"ASCII");
					// Skipped when the name cannot be built, which leaves offset pointing at the
					// name bytes.
					offset += fileNameLength;
				} catch (Exception ex) {
					Log.e("SkyNav", ex.toString());
				}

				// Read in the int offset and size
				bb = ByteBuffer.wrap(buffer, offset, 8);
				offset += 8;
				bb.order(ByteOrder.LITTLE_ENDIAN);
				fe.offset = bb.getInt();
				fe.size = bb.getInt();

				// A repeated name replaces the earlier entry.
				this.entries.put(fileName, fe);
			}

		} catch (Exception ex) {
			Log.e("SkyNav", ex.toString());
			ex.printStackTrace();
		}

	}
}
