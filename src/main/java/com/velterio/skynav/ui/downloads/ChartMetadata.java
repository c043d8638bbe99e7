/*
 * Parses a little-endian index of named files into a map keyed by file name. The index is a 4-byte
 * count, then for each entry a 4-byte name length, the ASCII name, a 4-byte size and a 4-byte
 * offset.
 */
package com.velterio.skynav.ui.downloads;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class ChartMetadata {

    public static class FileEntry {
        public String name;
        public int fileSize;
        public int fileOffset;
    }

    /**
     * A later entry with the same name replaces the earlier one.
     */
    public HashMap<String, FileEntry> fileEntries = new HashMap<String, FileEntry>(2048);

    public void readData(byte[] buffer) {

        try {

            // read file count
            ByteBuffer b = ByteBuffer.wrap(buffer, 0, 4);
            b.order(ByteOrder.LITTLE_ENDIAN);
            int fileCount = b.getInt();
            int ptr = 4;

            // process file entries
            for (int i = 0; i < fileCount; i++) {

                // ptr moves past each entry in turn; for example, a 5-character name advances it
                // by 4 + 5 + 8 = 17 bytes.
                b = ByteBuffer.wrap(buffer, ptr, 4);
                b.order(ByteOrder.LITTLE_ENDIAN);
                int length = b.getInt();
                ptr += 4;

                FileEntry entry = new FileEntry();

                // read in filename
                try {
                    entry.name = new String(buffer, ptr, length, "ASCII");
                    ptr += length;
                } catch (Exception e) {
                    Log.e("SkyNav", e.toString());
                }

                // get the rest of the fields
                b = ByteBuffer.wrap(buffer, ptr, 8);
                ptr += 8;

                b.order(ByteOrder.LITTLE_ENDIAN);
                entry.fileSize = b.getInt();
                entry.fileOffset = b.getInt();

                // cache the result
                fileEntries.put(entry.name, entry);
            }
        } catch (Exception e) {
            // A truncated or malformed buffer ends parsing here with a log line, and the entries
            // read so far stay in the map.
            Log.e("SkyNav", e.toString());
        }
    }
}
