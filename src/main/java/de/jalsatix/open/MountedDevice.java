package de.jalsatix.open;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

/**
 * A device described by a source and a mount point.
 *
 */
class MountedDevice extends Device {
    private boolean available, writeable;
    private String name, source;

    /**
     * Reads the source and the mount point from the next two fields
     */
    MountedDevice(TextUtils.SimpleStringSplitter data)
    {
        // Order matters: the source is read first, then the mount point.
        source = data.next().trim();
        mountPoint = data.next().trim();
        refresh();
    }

    /**
     * Getting out an AppDirName, optionally with leading '/' in User Storage
     */
    private File getAppDirectory(Context context, String str)
    {
        if(str==null) str=""; else if(!str.startsWith("/")) str="/"+str;
        File dir=new File(getMountPoint()+"/Android/data/"+context.getPackageName()+str);
        // The directory is created only when the device is writeable; otherwise the returned File
        // may not exist.
        if((!dir.isDirectory())&&(isWriteable())) dir.mkdirs();
        return dir;
    }

    /**
     * Get back the current status and disk usage of this device
     */
    private final void refresh()
    {
        File f = new File(mountPoint);
        setName(f.getName());
        // Size and writeable are updated only when the mount point is a readable directory;
        // otherwise size keeps its last value.
        if ((available=(f.isDirectory() && f.canRead()))) {
            size = Size.getSpace(f);
            writeable = f.canWrite();
            // Same storage as the primary device: treat as unavailable
            if ((mountPoint.startsWith(Environment2.primaryDevice.mountPoint))&&(size.equals(Environment2.primaryDevice.size))) {
                writeable = available = false;
            }
        } else {
            writeable = false;
        }
    }

    protected final void setName(String name) { this.name = name; }

    @Override
    public File getCacheDir(Context context) {
        return getAppDirectory(context,"/cache");
    }

    @Override
    public File getFilesDir(Context context) {
        return getAppDirectory(context,"/files");
    }

    @Override
    public File getFilesDir(Context context, String str) {
        return getAppDirectory(context,str);
    }

    @Override
    public String getName() { return name; }

    @Override
    public File getPublicDirectory(String str) {
        if(str!=null&&!str.startsWith("/")) str="/"+str;
        return new File(getMountPoint()+str);
    }

    @Override
    public String getState() {
        // Returns one of "mounted", "mounted_ro" or "removed"; both checks rescan the file system.
        if (isAvailable()) return (isWriteable())?"mounted":"mounted_ro";
        else return "removed";
    }

    @Override
    public boolean isAvailable() { refresh(); return available; }

    @Override
    public boolean isRemovable() { return true; }
    @Override
    public boolean isWriteable() { refresh(); return writeable; }
}
