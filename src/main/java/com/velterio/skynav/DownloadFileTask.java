/*
 * Downloads a URL to a local file on an AsyncTask worker thread, then reports success or failure
 * to an optional handler on the UI thread. doInBackground records the outcome in succeeded, and
 * onPostExecute passes it to OnDownloadCompleted after the copy has ended.
 */
package com.velterio.skynav;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFileTask extends AsyncTask<Object, Object, Object>
{
	private String destinationPath;
	private OnDownloadCompletedHandler completionHandler;
	private boolean succeeded;
	private String url;

	public DownloadFileTask (String url, String targetPath, OnDownloadCompletedHandler completionHandler)
	{
		this.destinationPath = targetPath;
		this.url = url;
		this.completionHandler = completionHandler;
	}

	@Override
	protected Object doInBackground (Object[] params)
	{
		try
		{
			System.out.println ("Downloading");
			URL url = new URL (this.url);

			URLConnection connection = url.openConnection();
			connection.connect();

			// The content length is read but not used; the body is then fetched again through
			// url.openStream.
			connection.getContentLength();

			InputStream input = new BufferedInputStream (url.openStream(), 8192);

			// Missing parent directories are created so FileOutputStream can open the target.
			new File (this.destinationPath).getParentFile().mkdirs();

			OutputStream output = new FileOutputStream (this.destinationPath);

			byte[] data = new byte[1024];

			int count;

			while ((count = input.read (data)) != -1)
			{
				output.write (data, 0, count);
			}

			output.flush();
			output.close();
			input.close();

			this.succeeded = true;
		}
		catch (Exception ex)
		{
			// Any failure, whether network or file, is logged and reported as false rather than
			// thrown.
			Log.e ("SkyNav", String.valueOf (ex.getMessage()), ex);
			this.succeeded = false;
		}

		return null;
	}

	@Override
	protected void onPostExecute (Object result)
	{
		System.out.println ("Download completed");

		if (this.completionHandler != null)
			this.completionHandler.OnDownloadCompleted (succeeded);
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();

		System.out.println ("Starting download");
	}

	/**
	 * Implemented by callers; it runs on the UI thread once the task ends.
	 */
	public interface OnDownloadCompletedHandler
	{
		public void OnDownloadCompleted (boolean succeeded);
	}
}
