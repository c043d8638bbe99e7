/*
 * A lazily created singleton that looks up chart tiles by name through TileServerFactory. It
 * returns either a composite tile from a tile server or a bitmap from a tile database. The first
 * getInstance call initializes the tile data once, and later calls reuse that instance.
 */
package com.velterio.skynav.ui.map.tileprovider.modules;

import android.graphics.Bitmap;

import com.velterio.skynav.ui.map.tileserver.TileDatabase;
import com.velterio.skynav.ui.map.tileserver.TileServer;
import com.velterio.skynav.ui.map.tileserver.TileServerFactory;

public class SeamlessTileFactory {

    private static SeamlessTileFactory instance;

    private SeamlessTileFactory() {
        TileServerFactory.initializeTileData();
    }

    /**
     * Synchronized so that concurrent first calls cannot both run the constructor and initialize
     * the tile data twice.
     */
    synchronized public static SeamlessTileFactory getInstance() {
        if (SeamlessTileFactory.instance == null) {
            SeamlessTileFactory.instance = new SeamlessTileFactory();
        }

        return SeamlessTileFactory.instance;
    }

    public TileServer.CompositeTile getCompositeTile(String tileServerName, int x, int y, int zoom) {
        TileServer tileServer = TileServerFactory.getTileServer(tileServerName);
        // An unrecognized server name returns null, and the database lookup below does the same.
        if (tileServer == null) {
            return null;
        }

        return tileServer.getTile(x, y, zoom);
    }

    public Bitmap getSimpleTile(String tileDatabaseName, int x, int y, int zoom) {
        TileDatabase tileDB = TileServerFactory.getTileDatabase(tileDatabaseName);
        if (tileDB == null) {
            return null;
        }

        return tileDB.getTile(x, y, zoom);
    }
}
