/*
 * Loads font files from the app's assets and caches one Typeface per asset path for the life of
 * the process. The two helpers return the bundled icon and ICAO fonts.
 */
package com.velterio.skynav;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

/**
 * Helper class for getting Typeface instances.
 */
public class Typefaces {

	private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

	public static Typeface get(Context c, String assetPath) {
		// Holding the lock across the check and the put means concurrent callers create each
		// typeface only once.
		synchronized (cache) {
			if (!cache.containsKey(assetPath)) {
				try {
					Typeface t = Typeface.createFromAsset(c.getAssets(), assetPath);
					cache.put(assetPath, t);
				} catch (Exception e) {
					Log.e("Typefaces", "Could not get typeface '" + assetPath + "' because " + e.getMessage());
					// A failed load returns null and caches nothing, so the next call tries again.
					return null;
				}
			}
			return cache.get(assetPath);
		}
	}
	
	public static Typeface getFontAwesome(Context c) {
		return get(c, "fontawesome-webfont.ttf");
	}
	
	public static Typeface getIcao(Context c) {
		return get(c, "ICAO-Regular.ttf");
	}
}
