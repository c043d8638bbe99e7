/*
 * Loads terrain height data and water-mask textures for terrain tiles in the background, and lets
 * the caller poll for the results. requestTileData and generateMaskTexture queue work on two
 * pools, eight threads for heights and two for masks. They record the tile's CacheKey as pending,
 * so repeat calls for a tile that is pending or already done are skipped. Tasks publish results
 * into synchronized collections. getHeights hands out heights once, while a tile stays in the
 * mask-ready list for the Pager's lifetime.
 */
package com.velterio.skynav.ui.synvis.terrain;

import android.graphics.Bitmap;
import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.tiles.CacheKey;
import com.velterio.skynav.tiles.TerrainTileServer;
import com.velterio.skynav.ui.synvis.TextureUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Pager {
    private ExecutorService dataExecutor = Executors.newFixedThreadPool(8);
    private ExecutorService maskExecutor = Executors.newFixedThreadPool(2);

    private List<CacheKey> pendingDataKeys = Collections.synchronizedList(new ArrayList<CacheKey>());
    private List<CacheKey> pendingMaskKeys = Collections.synchronizedList(new ArrayList<CacheKey>());

    private Map<TerrainTile, short[]> heightData = Collections.synchronizedMap(new HashMap<TerrainTile, short[]>());
    private List<TerrainTile> readyMaskTiles = Collections.synchronizedList(new ArrayList<TerrainTile>());

    public Pager(TerrainRenderer renderer) {
    }

    @Override
    protected void finalize() throws Throwable {
        // Shuts the pools down when the Pager is garbage-collected; shutdown still lets tasks
        // already queued finish.
        dataExecutor.shutdown();
        maskExecutor.shutdown();
        super.finalize();
    }

    private class HeightTask implements Runnable {
        private final CacheKey key;
        private final TerrainTile tile;

        public HeightTask(CacheKey key, TerrainTile tile) {
            this.key = key;
            this.tile = tile;
        }

        @Override
        public void run() {
            // The key is removed in finally after success, null data or an exception alike, so the
            // tile is no longer counted as pending.
            try {
                // load state: 1 = loading, 2 = loaded, 0 = not loaded
                tile.loadState.set(1);
                short[] data = TerrainTileServer.getTileData(
                        Application.getInstance().dataDir.getPath() + "/",
                        tile.zoom, tile.tileX, tile.tileY
                );
                // A null result logs and resets loadState to 0, leaving nothing in heightData.
                if (data != null) {
                    heightData.put(tile, data);
                    tile.loadState.set(2);
                } else {
                    Log.e("SkyNav", "Height data is NULL");
                    tile.loadState.set(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                tile.loadState.set(0);
            } finally {
                pendingDataKeys.remove(key);
            }
        }
    }

    private class MaskTask implements Runnable {
        private final CacheKey key;
        private final TerrainTile tile;

        public MaskTask(CacheKey key, TerrainTile tile) {
            this.key = key;
            this.tile = tile;
        }

        @Override
        public void run() {
            // Masks are cached on disk under dataDir/.maskcache/zoom/x/y.ktx, so a file left by an
            // earlier run is reused without rendering.
            File file = new File(Application.getInstance().dataDir+"/" + ".maskcache" +
                    "/" + tile.zoom + "/" + tile.tileX + "/" + tile.tileY + ".ktx");
            try {
                if (!file.exists()) {
                    Bitmap bitmap = BaseMap.renderTile(tile.tileX, tile.tileY, tile.zoom);
                    // With no databases the tile is never marked ready, but the finally block
                    // still clears the pending key, so the next generateMaskTexture call retries.
                    if(bitmap == null) return;
                    TextureUtil.saveCompressedTexture(bitmap, file.getPath(), true);
                    bitmap.recycle();
                    Log.e("SkyNav", String.format(
                            "saved compressed texture %d/%d/%d", tile.zoom, tile.tileX, tile.tileY
                    ));
                }
                readyMaskTiles.add(tile);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                pendingMaskKeys.remove(key);
            }
        }
    }

    public void generateMaskTexture(TerrainTile tile) {
        CacheKey key = new CacheKey(tile.tileX, tile.tileY, tile.zoom);
        File file = new File(Application.getInstance().dataDir+"/" + ".maskcache" +
                "/" + tile.zoom + "/" + tile.tileX + "/" + tile.tileY + ".ktx");
        // Skips tiles already queued or ready; an existing cache file marks the tile ready at once
        // without running a task.
        if(!pendingMaskKeys.contains(key) && !readyMaskTiles.contains(tile)) {
            if(file.exists()) {
                readyMaskTiles.add(tile);
            } else {
                pendingMaskKeys.add(key);
                maskExecutor.execute(new MaskTask(key, tile));
            }
        }
    }

    public short[] getHeights(TerrainTile tile) {
        // The array is removed as it is returned, so each one is handed out once. A second call
        // gives null, and a later requestTileData loads the tile again.
        return heightData.remove(tile);
    }

    public boolean maskTextureReady(TerrainTile tile) {
        // The ready list is never cleared, so once this is true for a tile it stays true.
        return readyMaskTiles.contains(tile);
    }

    public void requestTileData(TerrainTile tile) {
        CacheKey key = new CacheKey(tile.tileX, tile.tileY, tile.zoom);
        if(!pendingDataKeys.contains(key) && !heightData.containsKey(tile)) {
            pendingDataKeys.add(key);
            dataExecutor.execute(new HeightTask(key, tile));
        }
    }
}
