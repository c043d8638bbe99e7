/*
 * Lazily opens one shared navaid spatial database and hands the same instance to every later
 * caller.
 */
package com.velterio.skynav.data;

import com.velterio.skynav.spatialite.SpatialDatabase;

import java.io.File;

public class NavaidDBConnectionFactory
{
    private static SpatialDatabase navaidDatabase;

	public static SpatialDatabase getDbConnection()
	{
        // Opening is tried again on later calls while the file is missing or opening returned
        // null.
        if (navaidDatabase == null)
        {
            File file = DownloadableData.getInstance().getActiveFile(162);
            if(file != null)
            {
                navaidDatabase = SpatialDatabase.openEncryptedDatabase(file.getPath());
                if (navaidDatabase != null)
                {
                    navaidDatabase.execNonQuery("PRAGMA cache_size = 5000;");
                    navaidDatabase.execNonQuery("PRAGMA synchronous = 'OFF';");
                    navaidDatabase.execNonQuery("PRAGMA temp_store = 2;");
                }
            }
        }
		return navaidDatabase;
    }
}
