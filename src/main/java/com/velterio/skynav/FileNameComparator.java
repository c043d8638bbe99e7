/*
 * Orders files by name alone, ignoring case; the component field plays no part in the comparison.
 */
package com.velterio.skynav;

import java.io.File;
import java.util.Comparator;

// A comparator for file names

class FileNameComparator implements Comparator<File> {

	final DownloadComponent component;
	
	FileNameComparator(DownloadComponent component) {
		this.component = component;
	}
	
	public int compare(File o1, File o2) {
		// Example: apple.db sorts before Beta.db.
		return o1.getName().compareToIgnoreCase(o2.getName());
	}
}
