/*
 * Builds a tile chain for radar tiles that tries app storage, then an ADS-B radar provider, then a
 * network download. It also clears its in-memory tile cache on a repeating timer through
 * NexradCacheClearTask. Construction follows the expiring-cache provider: the private constructor
 * builds the chain, and the public one then sets the interval and posts the first clear.
 * getMapTile refuses requests while both the network check and the ADS-B check are false, and
 * detach cancels the pending clear.
 */
package com.velterio.skynav.ui.map.tileprovider;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.velterio.skynav.Application;
import com.velterio.skynav.adsb.ADSBDataManager;

import org.osmdroid.tileprovider.IMapTileProviderCallback;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileAdsbNexradProvider;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.AppDataFilesystemProvider;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.modules.NaviatorTileWriter;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

public class MapTileProviderNexrad extends MapTileProviderArray implements IMapTileProviderCallback {

    int refreshInterval = 60000;

    Handler handler = new Handler();
    Runnable clearTask = new NexradCacheClearTask(this);

    public MapTileProviderNexrad(Context context, ITileSource tileSource, int refreshInterval) {
        this(new SimpleRegisterReceiver(context), new NetworkAvailabliltyCheck(context), tileSource, refreshInterval);

        // The interval is assigned before posting so that every repost uses the caller's value.
        // For example, 30000 gives a clear every 30 seconds instead of the default 60.
        this.refreshInterval = refreshInterval;
        this.handler.postDelayed(clearTask, refreshInterval);
    }

    private MapTileProviderNexrad(final IRegisterReceiver pRegisterReceiver, final INetworkAvailablityCheck aNetworkAvailablityCheck, final ITileSource pTileSource, int refreshInterval) {
        super(pTileSource, pRegisterReceiver);

        NaviatorTileWriter tileWriter = new NaviatorTileWriter();

        final MapTileFilesystemProvider fileSystemProvider = new AppDataFilesystemProvider(pRegisterReceiver, pTileSource, refreshInterval);
        mTileProviderList.add(fileSystemProvider);

        // Placing this provider between storage and download means a tile missing from storage is
        // looked up from ADS-B data before any network fetch. It shares the tile writer with the
        // downloader.
        final MapTileAdsbNexradProvider nexradProvider = new MapTileAdsbNexradProvider(tileWriter, pTileSource);
        mTileProviderList.add(nexradProvider);

        final MapTileDownloader downloaderProvider = new MapTileDownloader(pTileSource, tileWriter, aNetworkAvailablityCheck);
        mTileProviderList.add(downloaderProvider);
    }

    @Override
    public void detach() {
        super.detach();
        this.handler.removeCallbacks(this.clearTask);
    }

    // Tiles are only served when either the network or an ADS-B receiver is connected
    @Override
    public Drawable getMapTile(MapTile mapTile) {
        // Returning null here skips super.getMapTile, so no cached tile comes back and no provider
        // lookup starts while both connection checks report false.
        if (!Application.getInstance().isNetworkConnected() && !ADSBDataManager.getInstance().isConnected()) {
            return null;
        }

        return super.getMapTile(mapTile);
    }


}
