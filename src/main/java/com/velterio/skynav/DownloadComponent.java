/*
 * Client for the download web service at the application's service URL plus /Downloads/. It covers
 * country and product catalogues, download URLs, download jobs and auto-update settings, and also
 * checks what is installed locally. Each remote method builds a path or argument list, calls
 * webService.webGet and treats an empty reply as failure, returning an empty list, null or an
 * empty string instead. Replies are parsed with Gson, and the catalogue calls register
 * JsonDateDeserializer so Date fields parse. areUpdatesAvailable and getNextUpdateDate build on
 * getAutoUpdateProducts together with the DownloadableData singleton.
 */
package com.velterio.skynav;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velterio.skynav.data.DownloadableData;
import com.velterio.skynav.webservices.Country;
import com.velterio.skynav.webservices.DownloadInfo;
import com.velterio.skynav.webservices.DownloadStatus;
import com.velterio.skynav.webservices.Downloadable;
import com.velterio.skynav.webservices.DownloadableFile;
import com.velterio.skynav.webservices.JsonDateDeserializer;
import com.velterio.skynav.webservices.ProductType;
import com.velterio.skynav.webservices.WebService;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;

public class DownloadComponent
{
	/**
	 * Built once per instance, reading the service URL from the Application singleton at
	 * construction.
	 */
	private WebService webService = new WebService (Application.getInstance().serviceUrl + "/Downloads/");

	public ArrayList<Country> getCountries()
	{
		final String s = this.webService.webGet ("Countries");

		// compareTo("") != 0 means the reply is non-empty; a reply that parses to JSON null also
		// yields an empty list.
		if (s.compareTo ("") != 0)
		{
			final GsonBuilder gson = new GsonBuilder();

			gson.registerTypeAdapter (Date.class, new JsonDateDeserializer());

			final Country[] dirs = gson.create().fromJson (s, Country[].class);

			if (dirs != null)
				return new ArrayList<Country> (Arrays.asList (dirs));
		}

		return new ArrayList<Country>();
	}

	public ArrayList<ProductType> getProductTypes (int countryID)
	{
		final String url = "Country/" + countryID + "/ProductTypes2/" + Utility.appVersion();

		final String s = this.webService.webGet (url);

		if (s.compareTo ("") != 0)
		{
			final GsonBuilder gson = new GsonBuilder();

			gson.registerTypeAdapter (Date.class, new JsonDateDeserializer());

			final ProductType[] dirs = gson.create().fromJson (s, ProductType[].class);

			if (dirs != null)
			{
				final ArrayList<ProductType> output = new ArrayList<ProductType> (Arrays.asList (dirs));

				// Scans from the end and removes only the last entry whose ProductTypeID is 8,
				// then stops; for IDs [3, 8, 5, 8] the result is [3, 8, 5].
				for (int i = output.size() - 1; i >= 0; --i)
				{
					if (output.get (i).ProductTypeID == 8)
					{
						output.remove (i);
						break;
					}
				}

				return output;
			}
		}

		return new ArrayList<ProductType>();
	}

	public Downloadable getDownloadable (int downloadableId)
	{
		final String productUrl = String.format (Locale.US, "GetDownloadable/%s", downloadableId);

		final String response = this.webService.webGet (productUrl);

		if (response.compareTo ("") != 0)
		{
			final GsonBuilder gb = new GsonBuilder();

			gb.registerTypeAdapter (Date.class, new JsonDateDeserializer());

			Downloadable arr = gb.create().fromJson (response, Downloadable.class);

			if (arr != null)
				return arr;
		}

		return null;
	}

	public Downloadable getDownloadableFromFilename (String filename)
	{
		final String productUrl = String.format (Locale.US, "GetDownloadableFromFilename/%s", filename);

		final String response = this.webService.webGet (productUrl);

		if (response.compareTo ("") != 0)
		{
			final GsonBuilder gb = new GsonBuilder();

			gb.registerTypeAdapter (Date.class, new JsonDateDeserializer());

			Downloadable arr = gb.create().fromJson (response, Downloadable.class);

			if (arr != null)
				return arr;
		}

		return null;
	}

	public ArrayList<Downloadable> getAutoUpdateProducts()
	{
		// %s takes the user id and %d the app version; Locale.US keeps the digits ASCII whatever
		// the device locale.
		final String productUrl = String.format (Locale.US, "UpdatesForUser2/%s/%d", Application.getInstance().uid, Utility.appVersion());

		final String response = this.webService.webGet (productUrl);

		if (response.compareTo ("") != 0)
		{
			final GsonBuilder gb = new GsonBuilder();

			gb.registerTypeAdapter (Date.class, new JsonDateDeserializer());

			Downloadable[] arr = gb.create().fromJson (response, Downloadable[].class);

			if (arr != null)
			{
				ArrayList<Downloadable> list = new ArrayList<Downloadable> (Arrays.asList (arr));

				// Same last-match removal of ProductTypeID 8 as in getProductTypes.
				for (int i = list.size() - 1; i >= 0; --i)
				{
					if (list.get (i).ProductTypeID == 8)
					{
						list.remove (i);
						break;
					}
				}

				return list;
			}
		}

		return new ArrayList<Downloadable>();
	}

	public ArrayList<Downloadable> getProducts (final int branchId, final int productTypeID)
	{
		final String productUrl = String.format (Locale.US, "ListForUser2/%s/%d/%d/%d", Application.getInstance().uid, branchId, productTypeID, Utility.appVersion());

		final String response = this.webService.webGet (productUrl);

		if (response.compareTo ("") != 0)
		{
			final GsonBuilder gb = new GsonBuilder();

			gb.registerTypeAdapter (Date.class, new JsonDateDeserializer());

			Downloadable[] arr = gb.create().fromJson (response, Downloadable[].class);

			if (arr != null)
				return new ArrayList<Downloadable> (Arrays.asList (arr));
		}

		return new ArrayList<Downloadable>();
	}

	public ArrayList<DownloadInfo> getAvailableDownloads (String countryCode, String productType)
	{
		// The three values go to webGet as an ordered argument list for List2, with the version
		// turned into text.
		ArrayList<String> strings = new ArrayList<String>();

		strings.add (countryCode);
		strings.add (productType);
		strings.add (Utility.appVersion() + "");

		final String response = this.webService.webGet ("List2", strings);

		if (response.compareTo ("") != 0)
		{
			final GsonBuilder gb = new GsonBuilder();

			gb.registerTypeAdapter (Date.class, new JsonDateDeserializer());

			DownloadInfo[] arr = gb.create().fromJson (response, DownloadInfo[].class);

			if (arr != null)
				return new ArrayList<DownloadInfo> (Arrays.asList (arr));
		}

		return new ArrayList<DownloadInfo>();
	}

	public String getDownloadUrl (int fileID)
	{
		ArrayList<String> strings = new ArrayList<String>();

		// Argument order for GetDownloadUrl2: user id, password, unique id, file id, app version.
		strings.add (Application.getInstance().uid);
		strings.add (Application.getInstance().password);
		strings.add (Application.getInstance().getUniqueId());
		strings.add (fileID + "");
		strings.add (Utility.appVersion() + "");

		final String response = this.webService.webGet ("GetDownloadUrl2", strings);

		if (response.compareTo ("") != 0)
		{
			final Gson gson = new Gson();

			// The reply is a JSON string literal; Gson strips the quotes and escapes to give plain
			// text.
			final String data = gson.fromJson (response, String.class);

			return data;
		}

		return "";
	}

	public String triggerDownload (String uid, String password, String uniqueId, String mfwName, DownloadInfo downloadInfo)
	{
		ArrayList<String> strings = new ArrayList<String>();

		strings.add (uid);
		strings.add (password);
		strings.add (uniqueId);
		strings.add (mfwName);
		strings.add (downloadInfo.FileID + "");

		// Sends the caller's credentials, unique id, mfwName and file id, and returns the decoded
		// string reply, or "" when the reply is empty.
		final String response = this.webService.webGet ("Initialize", strings);

		if (response.compareTo ("") != 0)
		{
			final Gson gson = new Gson();

			final String data = gson.fromJson (response, String.class);

			return data;
		}

		return "";
	}

	public DownloadStatus queryDownloadJobStatus (String jobId)
	{
		ArrayList<String> strings = new ArrayList<String>();

		strings.add (jobId);

		final String response = this.webService.webGet ("Status", strings);

		if (response.compareTo ("") != 0)
		{
			final Gson gson = new Gson();

			// Null on an empty reply lets callers tell a missing status from a parsed one.
			final DownloadStatus data = gson.fromJson (response, DownloadStatus.class);

			return data;
		}

		return null;
	}

	public void setAutoUpdate (int downloadableId, boolean autoUpdate)
	{
		ArrayList<String> args = new ArrayList<String>();

		args.add (Application.getInstance().uid);
		args.add (downloadableId + "");
		args.add (autoUpdate ? "true" : "false");

		this.webService.webGet ("SetAutoUpdate", args);
	}

	public boolean isInstalled (DownloadInfo p)
	{
		if (p.InstallLocation.endsWith (".db")) // is a database file (special handling)
		{
			// A .db counts as installed only when its sidecar <location>.dat in externalDir holds
			// p.FileID as its first int and the database file itself exists; with FileID 17 and a
			// stored 17 but no .db file, the result is false.
			final File installInfo = new File (Application.getInstance().externalDir, p.InstallLocation + ".dat");
			final File installFile = new File (Application.getInstance().externalDir + "/" + p.InstallLocation);

			boolean found = false;

			if (installInfo.exists())
			{
				try
				{
					ObjectInputStream ois = new ObjectInputStream (new FileInputStream (installInfo));
					int fileId = ois.readInt();

					ois.close();

					found = p.FileID == fileId;
				}
				catch (Exception ex)
				{
					// An unreadable .dat is logged and leaves found false.
					Log.e ("SkyNav", "Error: " + ex.toString());
				}
			}

			found &= installFile.exists();

			return found;
		}
		else
		{
			// Other products count as installed as soon as their file exists under dataDir; no
			// file ID is compared.
			final File mentatFile = new File (Application.getInstance().dataDir + "/" + p.InstallLocation);

			return mentatFile.exists();
		}
	}

	public ArrayList<File> getInstalledFiles ()
	{
		final ChartDatabaseFilter cdf = new ChartDatabaseFilter (this);

		final File[] chartFiles = new File (Application.getInstance().dataDir, "/charts/").listFiles (cdf);
		final File[] databaseFiles = Application.getInstance().externalDir.listFiles (cdf);

		ArrayList<File> list = new ArrayList<File>();

		// listFiles returns null when a directory is missing or unreadable, so either source may
		// add nothing.
		if (chartFiles != null)
			for (File f : chartFiles)
				list.add (f);

		if (databaseFiles != null)
			for (File f : databaseFiles)
				list.add (f);

		// Files from two directories are merged, so sorting gives one ordered list.
		Collections.sort (list, new FileNameComparator (this));

		return list;
	}

	public boolean areUpdatesAvailable()
	{
		final DownloadableData data = DownloadableData.getInstance();
		final ArrayList<Downloadable> updateTypes = getAutoUpdateProducts();

		boolean status = false;

		// Returns true as soon as one product reports an update; products of type 8 are skipped,
		// and DownloadableID 62 never counts.
		for (final Downloadable product : updateTypes)
		{
			if (product.ProductTypeID == 8)
				continue;

			if (product.DownloadableID == 62)
			{
				status = false;
				continue;
			}

			status = data.isUpdateAvailable (product);

			if (status)
				break;
		}

		return status;
	}

	public DownloadableFile getLatestDownloadableFile (int productTypeId)
	{
		// Looked up by product type and app version; returns null on an empty reply or JSON null.
		final String response = this.webService.webGet (String.format (Locale.US, "GetLatestDownloadableFile2/%d/%d", productTypeId, Utility.appVersion()));

		if (response.compareTo ("") != 0)
		{
			final GsonBuilder gb = new GsonBuilder();

			gb.registerTypeAdapter (Date.class, new JsonDateDeserializer());

			final DownloadableFile d = gb.create().fromJson (response, DownloadableFile.class);

			if (d != null)
				return d;
		}

		return null;
	}

	public DateTime getNextUpdateDate()
	{
		// Fetches the auto-update list over the web service, then lets DownloadableData work out
		// the date from it.
		return DownloadableData.getInstance().getNextUpdateDate (this.getAutoUpdateProducts());
	}
}
