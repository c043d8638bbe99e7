/*
 * Stand-in for Google Play services' GCM client (not served by any registry, and its service is
 * gone): registration answers a local token, and upstream messages are only logged. No message
 * leaves the device.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

public class GoogleCloudMessaging {

	private static GoogleCloudMessaging instance;

	private final String packageName;

	private GoogleCloudMessaging(Context context) {
		packageName = context.getPackageName();
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context);
		}
		return instance;
	}

	public String register(String... senderIds) throws IOException {
		return "local:" + packageName + ":" + String.join(",", senderIds);
	}

	public void send(String to, String msgId, long timeToLive, Bundle data) throws IOException {
		Log.i("GoogleCloudMessaging", "send " + msgId + " to " + to + " (ttl " + timeToLive + "): " + data);
	}
}
