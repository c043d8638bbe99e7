/*
 * Refreshes the storage location preference. It labels owner.storageRoot as internal or external
 * storage, shows that root's free space, and then reinitialises tile data. It reads
 * owner.selectActivity and owner.storageRoot, so both must be set before it runs.
 */
package com.velterio.skynav;

import android.os.Environment;
import android.os.StatFs;
import android.preference.Preference;

import com.velterio.skynav.ui.map.tileserver.TileServerFactory;

import java.io.File;

class StorageLocationUpdater implements Runnable
{
    final StorageCleanupTask owner;

    StorageLocationUpdater(final StorageCleanupTask owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        Preference location = (Preference)owner.selectActivity.findPreference("curLocation");

        String oldPath = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.velterio.skynav2").getPath();
        String newPath = owner.selectActivity.getExternalFilesDir(null).getPath();

        // contains is a substring test, so any root that includes either app data path counts as
        // internal.
        if(owner.storageRoot.contains(oldPath) || owner.storageRoot.contains(newPath))
            location.setTitle("Internal Storage");
        else
            location.setTitle("External Storage");

        StatFs f = new StatFs(owner.storageRoot);

        // The multiplication is done in double, so large volumes cannot overflow int. Example:
        // 4096-byte blocks times 262144 free blocks is 1024 MB, which is above 512 and is shown as
        // "1.00 GB"; 300 MB is shown as "300.00 MB".
        double avail = (double)f.getBlockSize() * f.getAvailableBlocks();

        avail = avail / 1024.0 / 1024.0;

        location.setSummary(String.format("Free Space: %.2f %s", avail > 512 ? avail / 1024.0 : avail, avail > 512 ? "GB" : "MB"));

        TileServerFactory.initializeTileData();
    }
}
