/*
 * Builds the tile provider for seamless charts, whose chain holds a single SeamlessTileProvider
 * and no storage or download fallback of its own. The public constructor adds a register receiver
 * and a network check built from the context, plus a fixed refresh interval. The private
 * constructor passes that interval straight to the provider. Unlike the radar and expiring-cache
 * providers, this one runs no clear timer, so detach needs only the superclass cleanup.
 */
package com.velterio.skynav.ui.map.tileprovider;

import android.content.Context;

import com.velterio.skynav.ui.map.tileprovider.modules.SeamlessTileProvider;

import org.osmdroid.tileprovider.IMapTileProviderCallback;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.NaviatorTileWriter;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

public class MapTileProviderSeamlessCharts extends MapTileProviderArray implements IMapTileProviderCallback {

    public MapTileProviderSeamlessCharts(final Context context, final ITileSource tileSource) {
        // 24*60*60*1000 evaluates to 86,400,000, which fits within int range.
        this(new SimpleRegisterReceiver(context), new NetworkAvailabliltyCheck(context), tileSource, 24*60*60*1000);
    }

    private MapTileProviderSeamlessCharts(final IRegisterReceiver pRegisterReceiver, final INetworkAvailablityCheck aNetworkAvailablityCheck, final ITileSource pTileSource, int refreshInterval) {
        super(pTileSource, pRegisterReceiver);

        NaviatorTileWriter tileWriter = new NaviatorTileWriter();

        final SeamlessTileProvider seamlessTileProvider = new SeamlessTileProvider(pTileSource, tileWriter, aNetworkAvailablityCheck, refreshInterval);
        mTileProviderList.add(seamlessTileProvider);
    }

    @Override
    public void detach() {
        super.detach();
    }

}
