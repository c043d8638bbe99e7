/*
 * Builds the same storage-then-download tile chain as the basic provider and also empties its
 * in-memory tile cache on a repeating timer. The public constructor first delegates to the private
 * one to build the providers. It then stores the interval and posts ExpiringCacheClearTask, which
 * clears the cache and reposts itself after each interval. detach removes that task, which ends
 * the loop.
 */
package com.velterio.skynav.ui.map.tileprovider;

import android.content.Context;
import android.os.Handler;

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

public class MapTileProviderNaviatorExpiringCache extends MapTileProviderArray implements IMapTileProviderCallback {

    /**
     * Milliseconds between cache clears, read by ExpiringCacheClearTask on every run. The public
     * constructor replaces the 60000 default.
     */
    int refreshInterval = 60000;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this provider, so
     * the clear task runs on that thread.
     */
    Handler handler = new Handler();
    Runnable clearTask = new ExpiringCacheClearTask(this);

    public MapTileProviderNaviatorExpiringCache(final Context context, final ITileSource tileSource, int refreshInterval) {
        this(new SimpleRegisterReceiver(context), new NetworkAvailabliltyCheck(context), tileSource, refreshInterval);

        this.refreshInterval = refreshInterval;
        this.handler.postDelayed(clearTask, refreshInterval);
    }

    private MapTileProviderNaviatorExpiringCache(final IRegisterReceiver pRegisterReceiver, final INetworkAvailablityCheck aNetworkAvailablityCheck, final ITileSource pTileSource, int refreshInterval) {
        super(pTileSource, pRegisterReceiver);

        NaviatorTileWriter tileWriter = new NaviatorTileWriter();

        // The refresh interval is also given to the filesystem provider, where the basic variant
        // passes a fixed long.
        final MapTileFilesystemProvider fileSystemProvider = new AppDataFilesystemProvider(pRegisterReceiver, pTileSource, refreshInterval);
        mTileProviderList.add(fileSystemProvider);

        final MapTileDownloader downloaderProvider = new MapTileDownloader(pTileSource, tileWriter, aNetworkAvailablityCheck);
        mTileProviderList.add(downloaderProvider);
    }

    @Override
    public void detach() {
        super.detach();
        // Without this removal, the handler keeps reposting the task and holds a reference to this
        // provider after detach.
        this.handler.removeCallbacks(this.clearTask);
    }
}
