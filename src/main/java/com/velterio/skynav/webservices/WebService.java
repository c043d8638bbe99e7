/*
 * Thin HTTP client for a JSON web service whose base URL is given to the constructor. GET calls
 * append a service name and URL-encoded path segments to that base and return the body through
 * webGetInternal. webPost sends an object as Gson JSON and returns the reply text. The
 * string-returning calls check the application's network state first and return an empty string
 * when offline. getHttpStream opens a raw GET stream for any address.
 */
package com.velterio.skynav.webservices;

import android.util.Log;

import com.google.gson.Gson;
import com.velterio.skynav.Application;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WebService {

	/**
	 * The service name is appended to this with no separator, so the base must carry any trailing
	 * slash.
	 */
	String webServiceUrl;
	
	public WebService(String webServiceUrl) {
		this.webServiceUrl = webServiceUrl;
	}
	
	/**
	 * Returns the body only for status 200. Being offline, an IOException from execute, or any
	 * other status all yield an empty string. Failures while reading the body escape unchecked
	 * through sneakyThrow.
	 */
	private String webGetInternal(String url) {
		try {
			if (!Application.getInstance().isNetworkConnected()) {
				return "";
			}
			
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 30000);
			HttpConnectionParams.setSoTimeout(params, 30000);
			
			HttpClient httpClient = new DefaultHttpClient(params);
			
			HttpGet httpGet = new HttpGet(url);
			
			//build request
			httpGet.addHeader("Content-Type","application/json");
			
			//Make the request
			HttpResponse response = null;
			// An IOException here is only logged and leaves response null, so the method falls
			// through to an empty result.
			try {	
				response = httpClient.execute(httpGet);
			} catch (IOException ex) {
				Log.e("SkyNav", "Web services exception: " + ex.toString());
			} catch (Exception e2) {
				throw e2;
			}
			
			//Handle the response
			String responseBody = "";
			if (response != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					
					try {
						responseBody = EntityUtils.toString(response.getEntity());
					} catch (IOException ex) {
						throw ex;
					}
				}
			}
			
			return responseBody;
		} catch (Throwable t) {
			// rethrow checked exceptions without declaring them
			throw WebService.<RuntimeException>sneakyThrow(t);
		}
	}
	
	/**
	 * Returns the stream only for status 200 and null for any other status. Exceptions after the
	 * connection opens are rewrapped as a generic IOException.
	 */
	public InputStream getHttpStream(String addr) throws IOException {
		URL url = new URL(addr);
		
		URLConnection conn = url.openConnection();
        if (!(conn instanceof HttpURLConnection))
            throw new IOException("Not an HTTP connection");
        
        try{
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod("GET");
            httpConn.connect();
            int response = httpConn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                InputStream in = httpConn.getInputStream();
                return in;
            }
        }
        catch (Exception ex) {
            throw new IOException("Error connecting");
        }
        return null;
	}
	
	public String webGet(String serviceName) {
		return webGetInternal(webServiceUrl + serviceName);
	}
	
	public String webGet(String serviceName, List<String> params) {
		String url = webServiceUrl + serviceName;
		
		if (!Application.getInstance().isNetworkConnected()) {
			return "";
		}
		
		for (int i = 0; i < params.size(); i++) {
			try {
				url = url + "/" + URLEncoder.encode(params.get(i), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// URLEncoder encodes spaces as '+', which is a literal character in a path, so they are
		// swapped for %20. For example, params ["KSEA","a b"] become "/KSEA/a%20b". A literal plus
		// was already encoded as %2B.
		return webGetInternal(url.replace("+", "%20"));
	}

	/**
	 * Round-trips through a Gson JSON string. Returns null when org.json rejects the text, for
	 * example when the object serializes to a JSON array.
	 */
	public static JSONObject Object(Object o) {

	    try {
	        return new JSONObject(new Gson().toJson(o));
	    } catch (JSONException e) {
	        e.printStackTrace();
	        return null;
	    }
	}
	
	/**
	 * obj must be non-null because its runtime class drives serialization. Path params are encoded
	 * as in webGet, but no '+' to %20 swap is done here. Any status other than 200 throws
	 * IOException.
	 */
	public String webPost(String data, List<String> params, Object obj) throws IOException {

        if (!Application.getInstance().isNetworkConnected()) 
            return "";
        
        String encUrl = webServiceUrl + data;
        for (int i = 0; i < params.size(); i++) {
			try {
				encUrl = encUrl + "/" + URLEncoder.encode(params.get(i), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
        
        Gson gson = new Gson();
        String json = gson.toJson(obj, obj.getClass());

        URL url = new URL(encUrl);
        URLConnection conn = url.openConnection();
        HttpURLConnection httpConn = (HttpURLConnection) conn;

        httpConn.setAllowUserInteraction(false);
        httpConn.setInstanceFollowRedirects(true);
        httpConn.setRequestMethod("POST");
        // setDoOutput must come before getOutputStream, which opens the connection itself, so the
        // later connect call does nothing further.
        httpConn.setDoOutput(true);

        httpConn.addRequestProperty("Content-Type", "application/json");

        OutputStreamWriter osWriter = new OutputStreamWriter(httpConn.getOutputStream());
        osWriter.write(json);
        osWriter.flush();

        httpConn.connect();

        if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            // Lines are joined without separators, so newlines in the reply are dropped.
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()), 16384);
            String inputLine;
            String resultData = "";
            while ((inputLine = br.readLine()) != null)
                resultData = resultData + inputLine;
            br.close();
            osWriter.close();
            return resultData;
        } else
            throw new IOException("Error connecting: " + httpConn.getResponseCode() + " " + httpConn.getResponseMessage());
    }

	/**
	 * Because of generic erasure the cast to T is unchecked, so any Throwable is thrown unchanged
	 * while the compiler sees only RuntimeException. The return type lets callers write "throw
	 * sneakyThrow(t)" so that the branch ends.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
