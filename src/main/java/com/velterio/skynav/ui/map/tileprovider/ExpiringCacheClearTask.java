package com.velterio.skynav.ui.map.tileprovider;

// Clears the tile cache and reschedules itself after the provider's refresh interval
class ExpiringCacheClearTask implements Runnable {

    private final MapTileProviderNaviatorExpiringCache cache;

    ExpiringCacheClearTask(MapTileProviderNaviatorExpiringCache cache) {
        this.cache = cache;
    }

    @Override
    public void run() {
        this.cache.clearTileCache();
        // Reads refreshInterval on each run, so a new value applies from the next cycle.
        this.cache.handler.postDelayed(this, this.cache.refreshInterval);
    }
}
