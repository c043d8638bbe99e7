/*
 * Accepts a directory entry only when its name ends with .chart, matched case-sensitively, and
 * ignores the directory argument.
 */
package com.velterio.skynav.ui.map;

import java.io.File;
import java.io.FilenameFilter;

final class ChartFileFilter implements FilenameFilter {
    @Override
    public boolean accept(File file, String filename) {
        return filename.endsWith(".chart");
    }
}
