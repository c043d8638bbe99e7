/*
 * Accepts chart database files by their name alone; the stored component is never read by the
 * filter.
 */
package com.velterio.skynav;

import java.io.File;
import java.io.FileFilter;

// Filters for chart database files

class ChartDatabaseFilter implements FileFilter {

	final DownloadComponent component;
	
	ChartDatabaseFilter(DownloadComponent component) {
		this.component = component;
	}
	
	public boolean accept(File candidate) {
		// Keeps .chart2 or .db names except exactly tracks.db, userwp.db and routes.db; matching
		// is case-sensitive, so ROUTES.DB passes.
		return (candidate.getName().endsWith(".chart2") || candidate.getName().endsWith(".db")) &&
				!candidate.getName().equals("tracks.db") && !candidate.getName().equals("userwp.db") && !candidate.getName().equals("routes.db");
	}

}
