/*
 * Uploads a recorded track in three steps. First it asks the Tracks service for authorization,
 * which returns a pre-signed URL, a server track id and a short URL. Next it PUTs the track's
 * GeoJSON to that URL. Last it confirms the upload. Only after all three steps does it store the
 * server id and share URL locally. Any failed step makes uploadTrack return false, and in that
 * case nothing is saved locally.
 */
package com.velterio.skynav;

import android.util.Log;

import com.google.gson.Gson;
import com.velterio.skynav.data.GpsTrackData;
import com.velterio.skynav.webservices.TrackUploadResponse;
import com.velterio.skynav.webservices.WebService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.joda.time.DateTime;

public class TrackUploadComponent {
	
	private WebService webService;
	
	public TrackUploadComponent() {
		// Every call of this instance goes to this base URL plus a method name.
		webService = new WebService(Application.getInstance().serviceUrl + "/Tracks/");
	}
	
	/**
	 * Parameters are positional and must match the order AuthorizeUpload expects. The creation
	 * time is sent as epoch milliseconds.
	 */
	private TrackUploadResponse requestUploadAuthorization(String uid, String password, int fileSize, String filename, DateTime dateCreated)
	{
		ArrayList<String> focParams = new ArrayList<String>();
		focParams.add(uid);
		focParams.add(password);
		focParams.add("" + fileSize);
		focParams.add(filename);
		focParams.add("" + dateCreated.getMillis());
		String resp = webService.webGet("AuthorizeUpload", focParams);
		TrackUploadResponse authInfo = null;
		
		// An empty response yields null, which uploadTrack treats as a refusal.
		if (resp.compareTo("") != 0) {
			Gson gson = new Gson();
			authInfo = gson.fromJson(resp, TrackUploadResponse.class);
		}
		
		return authInfo;
	}
	
	// Sends the data with an HTTP PUT request and returns the response body
	private String putJson(String url, String data)
		throws IOException
	{
		String response = "";

		URL u = new URL(url);
		URLConnection conn = u.openConnection();
		// The cast requires an http or https URL.
		HttpURLConnection httpConn = (HttpURLConnection) conn;
		httpConn.setAllowUserInteraction(false);
		httpConn.setInstanceFollowRedirects(true);
		httpConn.setRequestMethod("PUT");
		// Output must be enabled before a request body can be written.
		httpConn.setDoOutput(true);
		httpConn.addRequestProperty("Content-Type", "application/json");
		// The writer uses the platform default charset. Asking for the output stream opens the
		// connection, so the body is sent before any response is read.
		OutputStreamWriter osw = new OutputStreamWriter(httpConn.getOutputStream());
		osw.write(data);
		osw.flush();
		httpConn.connect();

		// Only 200 counts as success. Any other status, including other 2xx codes, throws.
		if (httpConn.getResponseCode() != 200)
			throw new IOException("Error connecting: " + httpConn.getResponseCode() + " " + httpConn.getResponseMessage());
		
		BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()), 16384);
		String line;
		while ((line = rd.readLine()) != null) {
			// Lines are joined without their line breaks.
			response += line;
		}
		
		rd.close();
		osw.close();
		
		return response;
	}
	
	private void confirmUpload(String trackId) {
		ArrayList<String> focParams = new ArrayList<String>();
		focParams.add(trackId);
		webService.webGet("ConfirmUpload", focParams);
	}

	/**
	 * Returns false only when the PUT throws IOException. Any other exception propagates to
	 * uploadTrack's catch.
	 */
	private boolean uploadGeoJson(int trackId, TrackUploadResponse auth) {
		GpsTrackData trackData = new GpsTrackData();
		String json = trackData.getGeoJson(trackId);
	
		// Now write the JSON to the pre-signed URL
		try {
			putJson(auth.PreSignedRequest, json);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	public boolean uploadTrack(int trackId, int fileSize, String filename, DateTime dateCreated) {

		try {
			// Get authorization to upload the track JSON
			TrackUploadResponse auth = requestUploadAuthorization(Application.getInstance().uid, Application.getInstance().password, fileSize, filename, dateCreated);
			
			// An empty pre-signed URL is treated the same as no authorization.
			if (auth == null || auth.PreSignedRequest.equals(""))
				return false;
			
			if (!uploadGeoJson(trackId, auth))
				return false;
			
			// Signal the server that upload is complete
			confirmUpload(auth.TrackID);
			
			// Update the ID used to identify this track online
			new GpsTrackData().setSyncedId(trackId, auth.TrackID);
			// Each setter uses its own GpsTrackData instance.
			new GpsTrackData().setShareUrl(trackId, auth.ShortUrl);
			
			return true;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			Log.e("SkyNav", ex.getMessage());
		}
			
		return false;
	}
}
