/*
 * Builds tile bitmaps from a single chart file that packs many images and ends with an index.
 * selectChart either clears the chart or starts a ChartLoader thread and sets ready to false;
 * getBitmap returns null until ready is true and metadata is set, and both fields are volatile so
 * values written by another thread are visible. readMetadata reads the index from the end of the
 * file into a ChartMetadata. getBitmap looks up a tile's offset and size there and, when its zoom
 * has no image, crops and enlarges the nearest ancestor that does.
 */
package com.velterio.skynav.tiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Environment;
import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.GenericPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ChartBitmapFactory {

	/**
	 * Static, so every factory shares the same pool of read buffers.
	 */
	private static GenericPool<byte[]> bytePool = new ByteArrayPool();

	volatile ChartMetadata metadata = null;
	String chartFileName = "";
	boolean useExternalStorage = false;

	volatile boolean ready = false;

	private boolean initial = true;

	/**
	 * Skips to offset, reads size bytes into a pooled buffer and decodes them; the buffer goes
	 * back to the pool in finally, even on failure. Returns null on any exception or on running
	 * out of memory.
	 */
	private synchronized Bitmap decodeChartTile(File chartFile, int offset,
			int size) {

		Bitmap img = null;
		byte[] bitmapBuffer = bytePool.obtainPoolItem();

		try {
			// Open an input stream for the file
			FileInputStream fis = new FileInputStream(chartFile);

			// Seek to the start of the image data
			fis.skip(offset);

			// Read from the seeked location
			fis.read(bitmapBuffer, 0, size);
			fis.close();

			// Decode from the buffer
			BitmapFactory.Options bo = new BitmapFactory.Options();
			bo.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bo.inPurgeable = true;
			img = BitmapFactory.decodeByteArray(bitmapBuffer, 0, size, bo);

		} catch (OutOfMemoryError ex) {
			Log.e("SkyNav", ex.toString());
			System.gc();
			Log.i("SkyNav", "Garbage Collecting");
			img = null;
		} catch (Exception ex) {
			Log.e("SkyNav", ex.toString());
			img = null;
		} finally {
			bytePool.recyclePoolItem(bitmapBuffer);
		}

		return img;
	}

	// Reads the chart's metadata
	final void readMetadata(File chartFile, ChartMetadata md) {

		// The last 4 bytes are a little-endian index length, and the index sits just before them.
		// Example: a 10,000-byte file ending in 200 puts the index at bytes 9,796 to 9,995.
		int fileLength = (int) chartFile.length();

		// An empty file leaves md with its name and no entries.
		if (fileLength == 0) {
			Log.e("SkyNav",
					"Error reading metadata: chart file size is 0 bytes, "
							+ chartFile.getName());
			return;
		}

		try {
			RandomAccessFile raf = new RandomAccessFile(chartFile, "r");

			// Seek to the number of file structs
			byte[] buffer = new byte[4];
			raf.seek(fileLength - 4);
			raf.read(buffer, 0, 4);

			ByteBuffer bb = ByteBuffer.wrap(buffer, 0, 4);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			int structSize = bb.getInt();

			// Read in all the file structs
			raf.seek(fileLength - structSize - 4);
			buffer = new byte[structSize];
			raf.read(buffer, 0, structSize);
			raf.close();

			md.readData(buffer);

		} catch (IOException ex) {
			Log.e("SkyNav", ex.toString());
			ex.printStackTrace();
		}

	}

	/**
	 * @see Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Creates a Bitmap for the specified tile coordinates. Scales a parent
	 * tile if the requested zoom level has no image in the chart.
	 * 
	 * @param zoom
	 * @param x
	 * @param y
	 * @return
	 */
	public Bitmap getBitmap(int zoom, int x, int y) {

		// If there's no metadata then no file is loaded and we should return
		// null

		if (metadata == null || !ready)
			return null;

		// Keys use backslashes, for example \4\8\5 for zoom 4, x 8, y 5, matching the names stored
		// in the index.
		ChartMetadata.FileEntry fe = metadata.entries.get("\\" + zoom + "\\"
				+ x + "\\" + y);

		int z1 = zoom;
		int x1 = x;
		int y1 = y;

		// Climbs one zoom level at a time to the parent tile until an entry is found or zoom 4 is
		// reached; z1, x1 and y1 end at the tile actually used.
		while (fe == null && z1 > 4) {

			z1 -= 1;

			Point pTile = TileUtility.tileParent(z1 + 1, z1, x1, y1);

			x1 = pTile.x;
			y1 = pTile.y;

			fe = metadata.entries.get("\\" + z1 + "\\" + x1 + "\\" + y1);
		}

		Bitmap tile = null;

		if (fe != null) {

			// Use the metadata to find the start of the image data and its size
			File file;
			// Internal charts live directly in dataDir; external ones live in Naviator/Charts on
			// external storage.
			if (!useExternalStorage)
				file = new File(Application.getInstance().dataDir,
						chartFileName);
			else
				file = new File(Environment.getExternalStorageDirectory()
						+ "/Naviator/Charts/", chartFileName);

			tile = decodeChartTile(file, fe.offset, fe.size);
		}

		int zoomDiff = zoom - z1;

		if (tile != null && zoomDiff > 0) {

			try {

				// Scale the tile since the requested zoom level didn't have an image
				int numTiles = (int) Math.pow(2, zoom) - 1;
				// Flips the parent's y from TMS to XYZ with 2^z1 - 1 - y1, while numTiles - y
				// flips the requested y at its own zoom; for example, y 0 at zoom 2 becomes 3.
				y1 = (int) Math.pow(2, z1) - 1 - y1;// (TMS -> XYZ)

				// Calculate how many pixels off from the origin we should crop
				Point p = TileUtility.parentTileOffset(z1, x1, y1, zoom, x,
						numTiles - y);

				// Scale the parent image appropriately
				int scale = 256 / (int) Math.pow(2, zoomDiff);

				// Get the cropped parent tile
				try {

					// Crops a square of side 256 / 2^zoomDiff at p and enlarges it to 256; for
					// example, zoomDiff 2 gives a 64-pixel crop. Filtering is used only when
					// zoomDiff is below 3.
					Bitmap t2 = Bitmap.createBitmap(tile, p.x, p.y, scale, scale);

					// Scale the tempTile by the scale factor
					Bitmap t3 = Bitmap.createScaledBitmap(t2, 256, 256, (zoomDiff < 3));

					// Done with temporary bitmaps
					t2.recycle();
					// Both intermediate bitmaps are recycled, so only t3 remains.
					tile.recycle();

					return t3;

				} catch (OutOfMemoryError ex) {
					Log.e("SkyNav", ex.toString());
					System.gc();
					return null;
				}

			} catch (Exception ex) {
				Log.e("SkyNav", "Error scaling tile: " + ex.toString());
				return null;
			}

		} else {
			return tile;
		}
	}

	/**
	 * Reads the chart's metadata.
	 * 
	 * @param chartFile
	 * @return
	 */
	public ChartMetadata getMetadata(File chartFile) {

		ChartMetadata md = new ChartMetadata();

		md.chartName = chartFile.getName().replace(".chart", "");
		readMetadata(chartFile, md);

		return md;
	}

	// Loads the selected chart file
	public boolean selectChart(boolean useExternalStorage, String chartFileName) {

		// Refuses a new selection while an earlier load has not finished (not initial and not
		// ready); the first call is always accepted, and an empty name clears the chart at once.
		if (!this.initial && !this.ready)
			return false;

		this.initial = false;

		if (chartFileName.equals("")) {

			this.metadata = null;
			this.chartFileName = "";
			this.ready = true;

			return true;

		} else {

			// Cleared before the thread starts, so getBitmap returns null for the whole load.
			this.ready = false;

			// Use a background thread to read the metadata then set the public
			// props
			ChartLoader loader = new ChartLoader(this, useExternalStorage,
					chartFileName);

			new Thread(loader, "Select Chart Thread").start();

			return true;
		}
	}
}
