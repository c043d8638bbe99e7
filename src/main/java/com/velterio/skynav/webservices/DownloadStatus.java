/*
 * Data holder for a download job's readiness, error details and download URL.
 */
package com.velterio.skynav.webservices;

public class DownloadStatus {

	public String UserID;
	public String JobID;
	public String DownloadUrl;
	public boolean IsReady;
	public boolean IsError;
	public String ErrorMessage;
	public int FileID;
	
}
