/*
 * Reads tiles out of a single chart file whose tail holds an index mapping keys of the form \z\x\y
 * to a byte offset and size. getChart derives the chart's bounds from that index and caches them
 * in a .bounds file beside the chart. getInputStream flips the requested row and calls
 * getBitmapData. That method returns the stored tile, or finds the nearest stored ancestor, crops
 * and enlarges the matching part, and caches the result under .scaled in the application's data
 * directory.
 */
package org.osmdroid.tileprovider.modules;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.entities.Chart;
import com.velterio.skynav.entities.RectD;
import com.velterio.skynav.tiles.ChartMetadata;
import com.velterio.skynav.tiles.TileUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NaviatorChartFileArchive implements IArchiveFile {
	// ===========================================================
	// Constants
	// ===========================================================

	private static final Logger logger = LoggerFactory.getLogger(NaviatorChartFileArchive.class);

	// ===========================================================
	// Fields
	// ===========================================================

	private final Chart chart;
	private final ChartMetadata metadata;
	private final File file;

	// ===========================================================
	// Constructors
	// ===========================================================

	private NaviatorChartFileArchive(Chart chart, ChartMetadata metadata, File file) {
		this.chart = chart;
		this.metadata = metadata;
		this.file = file;
	}

	/**
	 * The chart name is the file name with every ".chart" substring removed. If the file cannot be
	 * parsed, only this name is set.
	 */
	private static ChartMetadata readMetadata(File chartFile) {
		ChartMetadata metadata = new ChartMetadata();
		metadata.chartName = chartFile.getName().replace(".chart", "");

		parseMetadata(chartFile, metadata);

		return metadata;
	}

	private static void parseMetadata(File file, ChartMetadata metadata) {
		// Layout: the last 4 bytes hold a little-endian int giving the metadata length, and the
		// metadata occupies that many bytes just before them. For example, a 1000-byte file with a
		// trailer of 100 has metadata at bytes 896 to 995.
		int fileSize = (int)file.length();

        if(fileSize == 0) {
			Log.e("SkyNav", "Error reading metadata: chart file size is 0 bytes, " + file.getName() );
            return;
        }

        byte[] fileBytes;

        try
        {
			RandomAccessFile raf = new RandomAccessFile(file, "r");

			fileBytes = new byte[4];

			raf.seek(fileSize - 4);

			raf.read(fileBytes, 0, 4);

			ByteBuffer buf = ByteBuffer.wrap(fileBytes, 0, 4);

			buf.order(ByteOrder.LITTLE_ENDIAN);

			int num = buf.getInt();

			// Rejects lengths that would place the metadata before the start of the file, so the
			// second seek stays inside it. In that case the metadata keeps only its name.
			if (num < 0 || num > fileSize - 4) {
				raf.close();
				Log.e("SkyNav", "Error reading metadata: invalid metadata length " + num + ", " + file.getName());
				return;
			}

			raf.seek(fileSize - num - 4);

			fileBytes = new byte[num];

			raf.read(fileBytes, 0, num);

			raf.close();

			metadata.readData(fileBytes);
        }
        catch (IOException e)
        {
        	Log.e("SkyNav", e.toString());
			e.printStackTrace();
        }
	}

	private byte[] readBytes(File file, int offset, int length)
    {
        byte[] fileBytes = null;

        if (!file.exists())
            return fileBytes;

        // Compared as long, so a request reaching past the end of the file is refused rather than
        // read. A missing file or a bad range returns null.
        if (offset < 0 || length < 0 || (long) length > file.length() - offset)
            return fileBytes;

		try
        {
			fileBytes = new byte[length];

            FileInputStream fis = new FileInputStream(file);

			fis.skip(offset);

			fis.read(fileBytes, 0, length);

			fis.close();
		}
		catch(OutOfMemoryError e)
		{
			// On out-of-memory the result is null, so callers treat it like a missing tile.
			fileBytes = null;

			Log.e("SkyNav", e.toString());
			// help the gc a bit
			System.gc();

			Log.i("SkyNav", "Garbage Collecting");

			e.printStackTrace();
		}
        catch (Exception e)
        {
        	Log.e("SkyNav", e.toString());
			e.printStackTrace();
        }

        return fileBytes;
    }

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public static Chart getChart(File file) throws IOException {
		Chart chart = new Chart();

		// The cache file sits in the same directory as the chart and shares its name, with .bounds
		// in place of .chart.
		File boundsFile = new File(file.getParentFile().getAbsolutePath(), file.getName().replace(".chart", ".bounds"));

		chart.title = file.getName().replace(".chart", "");

		if(boundsFile.exists())
		{
			// Reads four ints in the same order they are written further down: left, top, right,
			// bottom.
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(boundsFile));
			Rect rect = new Rect();
			rect.left = ois.readInt();
			rect.top = ois.readInt();
			rect.right = ois.readInt();
			rect.bottom = ois.readInt();
			ois.close();
			chart.bounds = rect;
		}
		else
		{
			ChartMetadata metadata = readMetadata(file);

			// Starts inverted, with left and bottom very large and right and top very small, so
			// the first counted tile replaces every edge. If no tile qualifies, the rectangle
			// stays inverted.
			Rect boundsRect = new Rect(99999999, -999999999, -999999999, 99999999);

			for (String key : metadata.entries.keySet())
			{
				// A key such as \9\140\201 splits into "", "9", "140" and "201", so indexes 1 to 3
				// are zoom, x and y.
				String[] numbers = key.split("\\\\");

				int z = Integer.parseInt(numbers[1]);
				int x = Integer.parseInt(numbers[2]);
				int y = Integer.parseInt(numbers[3]);

				// Only tiles at zoom 9 or deeper contribute to the bounds.
				if (z < 9)
					continue;

				// Here top is kept as the largest value and bottom as the smallest, so larger
				// values lie further up.
				RectD rectD = TileUtility.tileBounds(x, y, z);

				if (rectD.left < boundsRect.left)
					boundsRect.left = (int) rectD.left;

				if (rectD.right > boundsRect.right)
					boundsRect.right = (int) rectD.right;

				if (rectD.top > boundsRect.top)
					boundsRect.top = (int) rectD.top;

				if (rectD.bottom < boundsRect.bottom)
					boundsRect.bottom = (int) rectD.bottom;
			}

			// Swaps top and bottom so the stored rectangle has top as the smaller value. Both read
			// paths therefore return the same orientation.
			Rect yOriginRect = new Rect();

			yOriginRect.top = boundsRect.bottom;
			yOriginRect.left = boundsRect.left;
			yOriginRect.bottom = boundsRect.top;
			yOriginRect.right = boundsRect.right;

			chart.bounds = yOriginRect;

			try {
				// A failed createNewFile is only logged. The write is still attempted, and its
				// failure is caught below.
				if(!boundsFile.exists() && !boundsFile.createNewFile()) {
					Log.e("SkyNav", "Error creating .bounds file for chart " + chart.title);
				}

				ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(boundsFile));

				oos.writeInt(yOriginRect.left);
				oos.writeInt(yOriginRect.top);
				oos.writeInt(yOriginRect.right);
				oos.writeInt(yOriginRect.bottom);

				oos.close();
			}
			catch(Exception e)
			{
				Log.e("SkyNav", "Error: " + e.getMessage());
				e.printStackTrace();
			}
		}

		return chart;
	}

	public static NaviatorChartFileArchive getNaviatorChartFileArchive(File file) throws IOException {
		NaviatorChartFileArchive archive = new NaviatorChartFileArchive(getChart(file), readMetadata(file), file);
		return archive;
	}

	public byte[] getBitmapData(int z, int x, int y) {
		byte[] bb = null;

		int origZoom = z;

		// Expects y already counted in the index's row order, which getInputStream supplies.
		ChartMetadata.FileEntry tile = metadata.entries.get("\\" + z + "\\" + x + "\\" + y);

		// walk up to the nearest ancestor tile present in the chart
		int parentX = x;
		int parentY = y;

		while(true) {
			// Walks up one zoom level at a time until a stored tile is found or zoom 4 is reached.
			// If nothing is found down to zoom 4, the method returns null.
			if(tile != null || z <= 4)
				break;

			Point parentTile = TileUtility.tileParent(z, z - 1, parentX, parentY);

			z = z - 1;

			parentX = parentTile.x;
			parentY = parentTile.y;

			tile = metadata.entries.get("\\" + z + "\\" + parentX + "\\" + parentY);
		}

		if(tile != null) {
			bb = readBytes(file, tile.offset, tile.size);
		}

		// When deltaZ is 0 the stored bytes are returned unchanged. Otherwise the ancestor tile
		// must be cropped and enlarged.
		int deltaZ = origZoom - z;

		if(bb != null && deltaZ > 0)
		{
			try {
				File scaledFile = new File(Application.getInstance().dataDir + "/.scaled/"
						+ chart.title + "/" + origZoom + "/" + x + "/" + y + ".scaled");

				// A scaled tile cached earlier is keyed by chart title, requested zoom, x and y,
				// and is returned without decoding anything.
				if (scaledFile.exists())
					return readBytes(scaledFile, 0, (int) scaledFile.length());

				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inPreferredConfig = Bitmap.Config.ARGB_8888;
				o.inPurgeable = true;

				Bitmap bitmap = BitmapFactory.decodeByteArray(bb, 0, bb.length, o);

				// flip the rows before computing the offset inside the parent tile
				int flippedY = ((int)Math.pow(2, origZoom) - 1) - y;
				int flippedParentY = ((int)Math.pow(2, z) - 1) - parentY;
				Point parentTileOffset = TileUtility.parentTileOffset(z, parentX, flippedParentY, origZoom, x, flippedY);

				// Each level up halves the part of the parent that is needed. For example, deltaZ
				// 2 gives a 64-pixel square, which is then enlarged four times to 256.
				int length = 256 / (int)Math.pow(2, deltaZ);

				try {
					Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, parentTileOffset.x, parentTileOffset.y,
							length, length);

					// Filtering is used only when deltaZ is below 3, meaning crops of 64 pixels or
					// more. Smaller crops are enlarged without filtering.
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(croppedBitmap, 256, 256, deltaZ < 3 );

					croppedBitmap.recycle();

					bitmap.recycle();

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
					bb = baos.toByteArray();

					// Creates the cache directories on first use. The write replaces any existing
					// file.
					scaledFile.getParentFile().mkdirs();

					FileOutputStream fos = new FileOutputStream(scaledFile, false);

					fos.write(bb);

					fos.close();
				}
				catch(OutOfMemoryError e) {
					bb = null;
					Log.e("SkyNav", e.toString());
					System.gc();
					e.printStackTrace();
				}
			}
			catch(Exception e)
			{
				Log.e("SkyNav", "Error scaling tile: " + e.toString());
				e.printStackTrace();
				bb = null;
			}
		}

		return bb;
	}

	// ===========================================================
	// Methods from super Classes
	// ===========================================================

	@Override
	public InputStream getInputStream(final ITileSource tileSource, final MapTile tile) {
		try {
			// Flips the requested row to match the index. For example, zoom 2 with y=0 becomes row
			// 3.
			int flippedY = (1 << tile.getZoomLevel()) - tile.getY() - 1;
			byte[] bb = getBitmapData(tile.getZoomLevel(), tile.getX(), flippedY);
			if (bb != null) {
				return new ByteArrayInputStream(bb);
			}
		} catch (final Throwable e) {
			// Any failure, including errors, is logged and reported as a missing tile.
			logger.warn("Error getting chart stream: " + tile, e);
		}
		return null;
	}
	
	@Override
	public String toString() {
		return "NaviatorChartFileArchive [mChart=" + chart.toString() + "]";
	}

}
