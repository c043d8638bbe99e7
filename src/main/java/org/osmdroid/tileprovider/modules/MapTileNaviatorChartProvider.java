/*
 * Loads chart tiles from local archive files instead of the network. The archive list either comes
 * fixed from the constructor or is built by scanning the tile base directory, and mount and
 * unmount events rescan it. Loader threads call ChartTileLoader.loadTile. It reads the current
 * tile source from an atomic reference, asks each archive in list order for a stream, and decodes
 * the first hit into a Drawable. The tile source can be swapped at any time through setTileSource,
 * and loads, zoom limits and archive lookups all read it afresh.
 */
package org.osmdroid.tileprovider.modules;

import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.StreamUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is an implementation of a {@link MapTileModuleProviderBase} that loads map
 * tiles of the Naviator chart format from a defined storage location.
 */
public class MapTileNaviatorChartProvider extends MapTileFileStorageProviderBase {
	// ===========================================================
	// Constants
	// ===========================================================

	private static final Logger logger = LoggerFactory.getLogger(MapTileNaviatorChartProvider.class);

	// ===========================================================
	// Fields
	// ===========================================================

	private final ArrayList<IArchiveFile> archives = new ArrayList<IArchiveFile>();
	/**
	 * Held atomically so setTileSource can replace the source while loader threads read it. While
	 * it is null, loads return null and the zoom limits fall back to 16 and 4.
	 */
	private final AtomicReference<ITileSource> tileSource = new AtomicReference<ITileSource>();

	/**
	 * True when archives were passed in. In that case media mount and unmount events leave the
	 * list alone instead of replacing it with a directory scan.
	 */
	private final boolean hasFixedArchives;

	// ===========================================================
	// Constructors
	// ===========================================================

	/**
	 * Creates an {@link MapTileNaviatorChartProvider} with a specified {@link ITileSource}.
	 * The folder will be scanned for archives.
	 */
	public MapTileNaviatorChartProvider(final IRegisterReceiver pRegisterReceiver,
			final ITileSource pTileSource) {
		this(pRegisterReceiver, pTileSource, null);
	}

	/**
	 * Creates an {@link MapTileNaviatorChartProvider} with a specified {@link ITileSource}. If
	 * archiveFiles is null, the folder will be scanned for archives. Otherwise, the multiple
	 * archive files defined in the argument will be used.
	 */
	public MapTileNaviatorChartProvider(final IRegisterReceiver pRegisterReceiver,
			final ITileSource pTileSource, final IArchiveFile[] archiveFiles) {
		super(pRegisterReceiver, 8, 256);
		setTileSource(pTileSource);

		// A null array means scan the tile base directory. An empty array counts as fixed, so the
		// provider then has no archives and never rescans.
		if (archiveFiles == null) {
			this.hasFixedArchives = false;
			scanArchiveFiles();
		} else {
			this.hasFixedArchives = true;
			// Copies in reverse order, so the last array element is searched first. For example,
			// {A, B, C} becomes [C, B, A], and C wins if all three hold a tile.
			for (int i = archiveFiles.length - 1; i >= 0; i--) {
				this.archives.add(archiveFiles[i]);
			}
		}
	}

	/**
	 * Returns the first non-null stream in list order, so an earlier archive shadows later ones
	 * for the same tile. Returns null when no archive has the tile or the list is empty. The
	 * caller owns and closes the returned stream.
	 */
	private synchronized InputStream getStreamFromArchives(final MapTile aTile,
			final ITileSource pTileSource) {
		for (final IArchiveFile archive : this.archives) {
			final InputStream inputStream = archive.getInputStream(pTileSource, aTile);
			if (inputStream != null) {
				return inputStream;
			}
		}
		return null;
	}

	// ===========================================================
	// Methods from super Classes
	// ===========================================================

	private void scanArchiveFiles() {
		// Clears first so a rescan replaces the list rather than adding to it. If storage is
		// unavailable or the directory cannot be listed, the list stays empty.
		this.archives.clear();
		if (!getSdCardAvailable()) {
			return;
		}

		final File[] z = OpenStreetMapTileProviderConstants.TILE_PATH_BASE.listFiles();
		// listFiles returns null when the path is not a directory or cannot be read.
		if (z == null) {
			return;
		}

		for (final File file : z) {
			// Files the factory does not turn into an archive come back as null and are skipped.
			final IArchiveFile archiveFile = ArchiveFileFactory.getArchiveFile(file);
			if (archiveFile != null) {
				this.archives.add(archiveFile);
			}
		}
	}

	@Override
	public void detach() {
		// Release the archive files
		for (; !this.archives.isEmpty();) {
			this.archives.remove(0);
		}

		super.detach();
	}

	@Override
	public int getMaximumZoomLevel() {
		final ITileSource tileSource = this.tileSource.get();
		return tileSource != null ? tileSource.getMaximumZoomLevel() :  16;
	}

	@Override
	public int getMinimumZoomLevel() {
		final ITileSource tileSource = this.tileSource.get();
		return tileSource != null ? tileSource.getMinimumZoomLevel() : 4;
	}

	@Override
	protected String getName() {
		return "Naviator Chart Provider";
	}

	@Override
	protected String getThreadGroupName() {
		return "naviatorchart";
	}

	@Override
	protected Runnable getTileLoader() {
		return new ChartTileLoader();
	}

	@Override
	public boolean getUsesDataConnection() {
		return false;
	}

	@Override
	protected void onMediaMounted() {
		// Only a scanned provider reacts: mounting can make the directory readable, so its
		// archives are picked up.
		if (!this.hasFixedArchives) {
			scanArchiveFiles();
		}
	}

	@Override
	protected void onMediaUnmounted() {
		// Unmounting makes getSdCardAvailable false, so the rescan leaves the list empty.
		if (!this.hasFixedArchives) {
			scanArchiveFiles();
		}
	}

	@Override
	public void setTileSource(final ITileSource tileSource) {
		this.tileSource.set(tileSource);
	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

	private class ChartTileLoader extends TileLoader {
		@Override
		public Drawable loadTile(final MapTileRequestState aState) {
			InputStream inputStream = null;

			// Read once so the whole load uses one source, even if setTileSource runs at the same
			// time.
			final ITileSource tileSource = MapTileNaviatorChartProvider.this.tileSource.get();
			if (tileSource == null) {
				return null;
			}

			final MapTile tile = aState.getMapTile();

			// if there's no sdcard then don't do anything
			if (!getSdCardAvailable()) {
				return null;
			}

			try {
				inputStream = getStreamFromArchives(tile, tileSource);
				if (inputStream == null) {
					return null;
				}

				// The tile source decodes the raw bytes. Which image formats work depends on that
				// source.
				final Drawable t = tileSource.getDrawable(inputStream);
				return t;
			} catch (final Throwable e) {
				logger.error("Error loading tile", e);
			} finally {
				// Runs on every path after a stream was obtained, including a successful return,
				// so the archive stream is always closed.
				if (inputStream != null) {
					StreamUtils.closeStream(inputStream);
				}
			}

			return null;
		}
	}
}
