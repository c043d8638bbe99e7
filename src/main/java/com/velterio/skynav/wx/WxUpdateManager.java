/*
 * Runs weather refreshes from one background thread, taking METARs and AIRMETs/SIGMETs either from
 * the ADDS gzip XML feeds or from XMManager and handing non-null results to WxData. getInstance
 * gives the single shared manager; init starts a WxUpdateTask thread, and that thread object also
 * serves as the monitor on which the task waits and which destroy and forceUpdate notify. The
 * volatile stopRequested and updateRequested flags are how callers on other threads steer the
 * task. forceUpdate needs init to have run first, since it locks on updateThread.
 */
package com.velterio.skynav.wx;

import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.data.WxData;
import com.velterio.skynav.entities.AirSigmet;
import com.velterio.skynav.entities.Metar;
import com.velterio.skynav.xm.XMManager;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class WxUpdateManager {
	private static WxUpdateManager instance;
	
	public enum WxDataSource { ADDS, XM };
	
	Thread updateThread;
	/**
	 * Both flags are read by the update thread; volatile so changes from other threads are seen.
	 */
	volatile boolean stopRequested;
	volatile boolean updateRequested;
	private WxDataSource metarSource;
	private WxDataSource airSigmetSource;
	private Runnable updateTask;
	
	private WxUpdateManager()
	{
		stopRequested = false;
		updateRequested = false;
		
		metarSource = WxDataSource.ADDS;
		airSigmetSource = WxDataSource.ADDS;

		updateTask = new WxUpdateTask(this);
	}
	
	public static WxUpdateManager getInstance() {
		if (instance == null)
			instance = new WxUpdateManager();
		
		return instance;
	}
	
	public void destroy()
	{
		if (updateThread != null)
		{
			// The thread object is the task's wait monitor, so notify under its lock wakes a
			// pending wait and the task sees stopRequested at once.
			synchronized(updateThread) {
				stopRequested = true;
				updateThread.notify();
			}
		}
	}

	public void forceUpdate()
	{
		synchronized(updateThread) {
			updateRequested = true;
			updateThread.notify();
		}
	}
	
	public WxDataSource getMetarSource() {
		return metarSource;
	}
	
	public void init()
	{
		destroy();

		// Cleared after destroy so the new thread runs; the old one still exits because it is no
		// longer updateThread.
		stopRequested = false;

		updateThread = new Thread(updateTask, "Wx Updater");
	    // NORM_PRIORITY - 2 gives priority 3 of 10 for the weather thread.
	    updateThread.setPriority(Thread.NORM_PRIORITY - 2);
	    updateThread.start();
	}
	
	public void updateAirSigmets()
	{
		List<AirSigmet> sigmets = new ArrayList<AirSigmet>();

		airSigmetSource = WxDataSource.XM;
		
		// ADDS is used only with network and no XM link; otherwise XM AIRMETs form the list and XM
		// SIGMETs are appended.
		if (Application.getInstance().isNetworkConnected() && !XMManager.getInstance().isConnected())
		{
			try {
				URL url = new URL("https://aviationweather.gov/adds/dataserver_current/current/airsigmets.cache.xml.gz");
				
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

				urlConnection.setRequestMethod("GET");
				urlConnection.setInstanceFollowRedirects(true);
				urlConnection.setDoOutput(false);
				urlConnection.setConnectTimeout(5000);
				urlConnection.setReadTimeout(30000);

				urlConnection.connect();
								
				// A non-200 reply leaves the list empty, and that empty list still reaches WxData
				// below.
				if (urlConnection.getResponseCode() == 200)
				{
					// The feed is gzip-compressed, so it is decompressed while being parsed.
					InputStream in = new GZIPInputStream(urlConnection.getInputStream());
					
					sigmets = ADDSAirSigmetFeedReader.readAirSigmets(in);

					in.close();
				}

				urlConnection.disconnect();
			}
			catch (Exception e)
			{
				Log.e("SkyNav", "Error getting ADDS AIRMETs/SIGMETs: " + e.toString());
				// Null marks a failed fetch, so WxData keeps its current AIRMETs/SIGMETs.
				sigmets = null;
			}
		}
		else
		{
			// Without network neither XM check passes, and WxData receives the empty list.
			if (Application.getInstance().isNetworkConnected() && XMManager.getInstance().isConnected() && XMManager.getInstance().getAvailableTextProducts().contains(XMManager.XMProductType.AIRMET))
			{
				sigmets = XMManager.getInstance().getAirmets();
			}
			
			if (Application.getInstance().isNetworkConnected() && XMManager.getInstance().isConnected() && XMManager.getInstance().getAvailableTextProducts().contains(XMManager.XMProductType.SIGMET))
			{
				List<AirSigmet> xmSigmets = XMManager.getInstance().getSigmets();
				if (xmSigmets != null)
					sigmets.addAll(xmSigmets);
			}
		}
		
		if (sigmets != null)
		{
			WxData.getInstance().updateAirSigmets(sigmets);
		}
	}
	
	public void updateMetars()
	{
		List<Metar> metars = null;

		// ADDS is used with network when XM is down or lacks the METAR product; XM METARs are used
		// otherwise.
		if (Application.getInstance().isNetworkConnected() && (!XMManager.getInstance().isConnected() || !XMManager.getInstance().getAvailableTextProducts().contains(XMManager.XMProductType.METAR))
      )
		{
			try {
				URL url = new URL("https://aviationweather.gov/adds/dataserver_current/current/metars.cache.xml.gz");
				
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

				urlConnection.setRequestMethod("GET");
        urlConnection.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.88 Safari/537.36");
				urlConnection.setInstanceFollowRedirects(true);
				urlConnection.setDoOutput(false);
				// 60 * 60 * 100 = 360000 ms, six minutes to connect; 30 s to read.
				urlConnection.setConnectTimeout(60 * 60 * 100);
				urlConnection.setReadTimeout(30000);

				urlConnection.connect();
								
				if (urlConnection.getResponseCode() == 200)
				{
					// A 32 KB buffer sits under the gzip decompression.
					InputStream in = new GZIPInputStream(new BufferedInputStream(urlConnection.getInputStream(), 32768));
					
					metars = ADDSMetarFeedReader.readMetars(in);

					in.close();
				}

				urlConnection.disconnect();
			}
			catch (Exception e)
			{
				Log.e("SkyNav", "Error getting ADDS METARs: " + e.toString());
			}
			
			// The source is set to ADDS whether or not the fetch succeeded.
			metarSource = WxDataSource.ADDS;
		}
		else
		{
			if (Application.getInstance().isNetworkConnected() && XMManager.getInstance().isConnected() && XMManager.getInstance().getAvailableTextProducts().contains(XMManager.XMProductType.METAR))
			{
				metars = XMManager.getInstance().getMetars();
			
				metarSource = WxDataSource.XM;
			}
		}

		// Null, after a failed or non-200 fetch or with no source at all, leaves WxData's METARs
		// unchanged.
		if (metars != null)
		{
			WxData.getInstance().updateMetars(metars);
		}
	}
}
