package com.velterio.skynav.ui.map.tileprovider;

// Clears the tile cache and reschedules itself after the provider's refresh interval
class NexradCacheClearTask implements Runnable {

    private final MapTileProviderNexrad provider;

    NexradCacheClearTask(MapTileProviderNexrad provider) {
        this.provider = provider;
    }

    @Override
    public void run() {
        this.provider.clearTileCache();
        // Reads refreshInterval on each run, so a new value applies from the next cycle.
        this.provider.handler.postDelayed(this, this.provider.refreshInterval);
    }
}
