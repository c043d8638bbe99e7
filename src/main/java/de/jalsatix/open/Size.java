package de.jalsatix.open;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.StatFs;
import android.util.Pair;

import java.io.File;

/**
 * Device size helper class
 *
 */
public class Size extends Pair<Long,Long>
{
    private Size(long free, long total) { super(free, total); }

    /**
     * Getting the current amount of free and total space on that device
     */
    @SuppressLint("NewApi")
    public static Size getSpace(File target)
    {
        try {
            if (target != null)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                    return new Size(target.getUsableSpace(), target.getTotalSpace());
                else {
                    StatFs stats = new StatFs(target.getAbsolutePath());
                    // Casting to long before multiplying keeps the block count times the block
                    // size from overflowing int.
                    return new Size((long)stats.getAvailableBlocks()*stats.getBlockSize(),(long)stats.getBlockCount()*stats.getBlockSize());
                }
        } catch (Exception e) {}
        // A null target or any failure yields 0 free and 0 total.
        return new Size(0l,0l);
    }

    /**
     * Rounds the total size up to a power of two.
     */
    public long guessSize() {
        // Starts from 1, 1 MiB or 1 GiB and doubles until the total is reached. For example,
        // 3,000,000,000 gives 4,294,967,296.
        if (second == 0) return 0l;
        long minSize = 1l;
        if (second > 1024l*1024l) minSize = 1024*1024;
        if (second > 1024l*1024l*1024l) minSize = 1024l*1024l*1024l;
        for (;second > minSize;minSize *= 2) ;
        return minSize;
    }
}
