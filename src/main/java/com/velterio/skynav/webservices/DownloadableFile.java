/*
 * Data holder for one file of a downloadable item, with its size, install location and validity
 * dates.
 */
package com.velterio.skynav.webservices;

import java.util.Date;

public class DownloadableFile {

	public int FileID;
	public int DownloadableID;
	public String Filename;
	public String InstallLocation;
	public int FileSize;
	public Date EffectiveDate;
	public Date EndDate;
	
}
