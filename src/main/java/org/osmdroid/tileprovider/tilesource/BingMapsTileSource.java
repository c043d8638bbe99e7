/*
 * Produces aerial tile URLs from a URL template obtained from an imagery metadata service. On the
 * first tile request, a JSON metadata document is downloaded and parsed with Gson into the nested
 * Metadata, ResourceSet and Resource classes. The first resource's image URL, with its first
 * subdomain filled in, becomes the template. Each tile URL is that template with the tile's
 * quadkey inserted. Threads share the volatile flag and the template, and double-checked locking
 * lets only one thread load at a time.
 */
package org.osmdroid.tileprovider.tilesource;

import android.util.Log;

import com.google.gson.Gson;
import com.velterio.skynav.Application;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;

public class BingMapsTileSource extends OnlineTileSourceBase {

	private volatile boolean initialized = false;
	private String imageUrlTemplate;
	
	public BingMapsTileSource(String name, ResourceProxy.string resourceId) {
		// Zoom runs from 4 to 18 with 256-pixel ".jpeg" tiles; the single empty base URL goes
		// unused because URLs come from the template.
		super(name, resourceId, 4, 18, 256, ".jpeg", new String[] { "" });
	}

	// Interleaves the x and y bits into one base-4 digit per zoom level
	private String buildQuadKey(int tileX, int tileY, int zoom) {
		StringBuilder key = new StringBuilder();
		// Bits are read from the most significant down, so the key has one digit per zoom level,
		// for example x=3, y=5, zoom=3 gives '2', '1', '3', so "213"; zoom 0 gives an empty key.
		for (int i = zoom; i > 0; i--) {
		  char digit = '0';
		  int mask = 1 << (i - 1);
		  if ((tileX & mask) != 0) digit++;
		  if ((tileY & mask) != 0) digit += 2;
		  key.append(digit);
		}
		return key.toString();
	}
	
	/**
	 * Returns an empty string when offline, when the request fails with a logged IOException, or
	 * when the status is not 200; otherwise it returns the response body.
	 */
	private static String fetchUrlContent(String url) throws IOException {
		Application app = Application.getInstance();
		if (!app.isNetworkConnected()) {
			return "";
		}
		
		HttpParams httpParams = new BasicHttpParams();
	    HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
	    HttpConnectionParams.setSoTimeout(httpParams, 30000);
	    
	    HttpClient client = new DefaultHttpClient(httpParams);
	    HttpGet get = new HttpGet(url);
	    get.addHeader("Content-Type", "application/json");
	    HttpResponse response = null;
	    try {
	        response = client.execute(get);
	    } catch (IOException exception) {
	        Log.e("SkyNav", "Web services exception: " + exception.toString());
	    } catch (Exception e) {
	        throw e;
	    }
	    String result = "";
	    if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	        try {
	            result = EntityUtils.toString(response.getEntity());
	        } catch (IOException e) {
	            // An IOException while reading the body reaches the caller, where loadMetadata
	            // catches it.
	            throw e;
	        }
	    }
	    
	    return result;
	   
	}	
	
	
	private static class Resource {
		
		public String imageUrl;
		public String[] imageUrlSubdomains;
		
	}

	private static class ResourceSet {
		
		public int estimatedTotal;
		public Resource[] resources;
		
	}
	
	private static class Metadata {
		
		public String copyright;
		public ResourceSet[] resourceSets;
		
	}
	
	/**
	 * An empty response makes Gson return null, and that, a missing array entry or a parse error
	 * all throw inside the try and leave the template empty.
	 */
	private void loadMetadata() {
		try {
			Gson gson = new Gson();
			Metadata metadata = gson.fromJson(fetchUrlContent("http://dev.virtualearth.net/REST/V1/Imagery/Metadata/Aerial?mapVersion=v1&output=json&key=YOUR_BING_MAPS_KEY"), Metadata.class);
			imageUrlTemplate = metadata.resourceSets[0].resources[0].imageUrl;
			imageUrlTemplate = imageUrlTemplate.replace("{subdomain}", metadata.resourceSets[0].resources[0].imageUrlSubdomains[0]);
		} catch (Exception e) {
			e.printStackTrace();
			imageUrlTemplate = "";
		}
	}

	@Override
	public String getTileURLString(MapTile tile) {
		
		// The metadata is fetched once. A failed load leaves the flag unset and is retried on the next request.
		if (!initialized) {
			synchronized(this) {
				if (!initialized) {
					loadMetadata();
					initialized = !imageUrlTemplate.equals("");
					Log.e("SkyNav", "Initializing aerial tiles");
				}
			}
		}
		
		// This runs outside the lock; after a failed load the template is empty, so the tile gets
		// an empty URL.
		if (imageUrlTemplate.equals("")) {
			return "";
		}
		
		String quadKey = buildQuadKey(tile.getX(), tile.getY(), tile.getZoomLevel());
		return imageUrlTemplate.replace("{quadkey}", quadKey);
	}

}
