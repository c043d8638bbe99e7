/*
 * Data holder for one downloadable product file, pairing server fields with client-side progress
 * state that starts as false and zero.
 */
package com.velterio.skynav.webservices;

import java.util.Date;

public class DownloadInfo {

	public int ProductTypeID;
	public String ProductDescription;
	public String ProductName;
	public String ProductType;
	public String ProductID;
	public String Title;
	public int FileID;
	public String Description;
	public Date CreatedDate;
	public String InstallLocation;
	public int FileSize;
	
	public boolean IsDownloading = false;
	public boolean IsInstalling = false;
	public int bytesDownloaded;
	public int installProgress;
	
}
