/*
 * Stores tile data as files under the application's data directory, at the relative path the tile
 * source builds for each tile. saveFile creates missing parent directories first. It copies the
 * stream through a buffered file stream and returns true once the stream is closed. It returns
 * false if the directory cannot be made or an IOException occurs, deleting any partial file in
 * that case. Other throwables are rethrown after the output is closed.
 */
package org.osmdroid.tileprovider.modules;

import com.velterio.skynav.Application;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.StreamUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NaviatorTileWriter implements IFilesystemCache {
	// ===========================================================
	// Constants
	// ===========================================================

	private static final Logger logger = LoggerFactory.getLogger(NaviatorTileWriter.class);

	// ===========================================================
	// Constructors
	// ===========================================================

	public NaviatorTileWriter() {}

	// ===========================================================
	// Methods from super Classes
	// ===========================================================

	private boolean ensureDirectory(final File pFile) {
		// Returns false only when the directory still does not exist after the wait.
		if (pFile.mkdirs()) {
			return true;
		}
		// mkdirs also returns false if the directory already exists,
		// so wait half a second and check whether it exists now.
		try {
			Thread.sleep(500);
		} catch (final InterruptedException e) {
		}
		if (pFile.exists()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean saveFile(final ITileSource pTileSource, final MapTile pTile, final InputStream inputStream) {

		// Two tiles with the same relative filename overwrite each other.
		final File file = new File(Application.getInstance().dataDir,
				pTileSource.getTileRelativeFilenameString(pTile));

		final File parent_dir = file.getParentFile();
		if (!parent_dir.exists()) {
			if (!ensureDirectory(parent_dir)) {
				return false;
			}
		}

		BufferedOutputStream outputStream = null;

		try {
			// Opening the stream truncates any existing file at this path.
			outputStream = new BufferedOutputStream(new FileOutputStream(file.getPath()),
					8192);
			StreamUtils.copy(inputStream, outputStream);
		} catch (final IOException e) {
			if (outputStream != null) {
				StreamUtils.closeStream(outputStream);
			}
			// Removes the partial file so a broken tile is not left on disk.
			file.delete();
			return false;
		} catch (final Throwable e) {
			if (outputStream != null) {
				StreamUtils.closeStream(outputStream);
			}
			// Non-I/O failures propagate to the caller, and the partial file is not deleted.
			throw e;
		}
		// Closing flushes the 8192-byte buffer, so the file is complete only after this call.
		StreamUtils.closeStream(outputStream);
		return true;
	}

}
