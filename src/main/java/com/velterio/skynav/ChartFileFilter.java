/*
 * Accepts a file only when its name ends in ".chart", matched case-sensitively; the directory is
 * ignored.
 */
package com.velterio.skynav;

import java.io.File;
import java.io.FilenameFilter;

// Filter for chart files
final class ChartFileFilter implements FilenameFilter {

    public boolean accept(File dir, String name) {
        return name.endsWith(".chart");
    }

}
