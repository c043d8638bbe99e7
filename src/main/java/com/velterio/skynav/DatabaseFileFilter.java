/*
 * Accepts a file only when its name ends in ".db", matched case-sensitively; the dir argument
 * plays no part.
 */
package com.velterio.skynav;

import java.io.File;
import java.io.FilenameFilter;

// Filter for database files (.db)
public final class DatabaseFileFilter implements FilenameFilter {

    public boolean accept(File dir, String name) {
        return name.endsWith(".db");
    }

}
