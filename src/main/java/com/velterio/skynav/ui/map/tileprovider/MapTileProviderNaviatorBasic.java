/*
 * Builds an osmdroid tile provider chain that reads tiles from app storage first and falls back to
 * downloading them over the network. The three constructors all end in the last one. The
 * Context-based ones wrap the context in a register receiver and a network check, and the
 * single-argument one also supplies TileSourceFactory.a as the tile source.
 */
package com.velterio.skynav.ui.map.tileprovider;

import android.content.Context;

import org.osmdroid.tileprovider.IMapTileProviderCallback;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.AppDataFilesystemProvider;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.modules.NaviatorTileWriter;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

public class MapTileProviderNaviatorBasic extends MapTileProviderArray implements IMapTileProviderCallback {

    public MapTileProviderNaviatorBasic(Context context) {
        this(context, TileSourceFactory.a);
    }

    public MapTileProviderNaviatorBasic(final Context context, final ITileSource tileSource) {
        this(new SimpleRegisterReceiver(context), new NetworkAvailabliltyCheck(context), tileSource);
    }

    public MapTileProviderNaviatorBasic(final IRegisterReceiver pRegisterReceiver, final INetworkAvailablityCheck aNetworkAvailablityCheck, final ITileSource pTileSource) {
        super(pTileSource, pRegisterReceiver);

        NaviatorTileWriter tileWriter = new NaviatorTileWriter();

        // The filesystem provider is added first, so the chain looks in storage before it
        // downloads. Here the long argument is a fixed literal, while the expiring-cache variant
        // passes its refresh interval in this position.
        final MapTileFilesystemProvider fileSystemProvider = new AppDataFilesystemProvider(pRegisterReceiver, pTileSource, 315569259747L);
        mTileProviderList.add(fileSystemProvider);

        // The downloader receives the shared tile writer and the network check. As the last entry
        // in the list, it is only reached for tiles the filesystem provider did not supply.
        final MapTileDownloader downloaderProvider = new MapTileDownloader(pTileSource, tileWriter, aNetworkAvailablityCheck);
        mTileProviderList.add(downloaderProvider);
    }
}
