/*
 * Data holder for a downloadable item and its files, displayed by its title.
 */
package com.velterio.skynav.webservices;

public class Downloadable {

	public int DownloadableID;
	public int ProductTypeID;
	public String Title;
	public String Description;
	public DownloadableFile[] Files;
	
	public String toString () {
		return Title;
	}
	
	/**
	 * Compares the IDs, title and description, but only the number of files and not their
	 * contents. A null Title, Description or Files here throws NullPointerException.
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof Downloadable))
			return false;

		Downloadable p = (Downloadable) obj;

		return (DownloadableID == p.DownloadableID &&
				ProductTypeID == p.ProductTypeID &&
				Title.equals(p.Title) &&
				Description.equals(p.Description) &&
				Files.length == p.Files.length);
	}
}
