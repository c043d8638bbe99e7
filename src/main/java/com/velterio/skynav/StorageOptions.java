package com.velterio.skynav;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * The storage drives of a device before KitKat: the primary external storage and every other
 * writable vfat or fuse mount that /proc/mounts lists under /mnt or /storage.
 */
class StorageOptions {

	static String[] paths = new String[0];

	static void determineStorageOptions(Context context) {
		ArrayList<String> found = new ArrayList<String>();
		found.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] parts = line.split(" ");
				if (parts.length > 2 && (parts[2].equals("vfat") || parts[2].equals("fuse"))
						&& (parts[1].startsWith("/mnt/") || parts[1].startsWith("/storage/"))
						&& !found.contains(parts[1]) && new File(parts[1]).canWrite()) {
					found.add(parts[1]);
				}
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		paths = found.toArray(new String[found.size()]);
	}
}
