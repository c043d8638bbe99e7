package de.jalsatix.open;

import android.content.Context;

import java.io.File;

/**
 * A storage device, identified by its mount point.
 *
 */
public abstract class Device {
    /**
     * Subclasses set these fields. size stays null until a subclass assigns it.
     */
    protected String mountPoint;
    protected Size size;

    public abstract File getCacheDir(Context context);
    /**
     * Builds a new File from the mount point on every call.
     */
    public final File getFile() { return new File(getMountPoint()); }
    public abstract File getFilesDir(Context context);
    public abstract File getFilesDir(Context context, String dir);
    public abstract String getName();
    public final String getMountPoint() { return mountPoint; }
    public abstract File getPublicDirectory(String dir);
    public abstract String getState();
    public final Size getSize() { return size; }
    /**
     * Is this device available? (readable)
     * @return true for availability, false for device removed or unmounted
     */
    public abstract boolean isAvailable();
    /**
     * Is this device removable?
     * @return true if the storage device is removable
     */
    public abstract boolean isRemovable();
    /**
     * Reports whether files can be written to this device.
     */
    public abstract boolean isWriteable();
}
