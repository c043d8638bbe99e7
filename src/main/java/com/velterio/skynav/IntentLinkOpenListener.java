/*
 * On click, acts on the intent that launched the host's activity and chooses a path by URI scheme.
 * Geo coordinates open the map moved to that point. Gpx or air files from file, http or https
 * URIs, and gpx content URIs, are imported. Anything else just opens the map. The geo and fallback
 * paths finish the activity after starting the map, while the import paths leave it open. Every
 * failure in the click path is caught and only printed.
 */
package com.velterio.skynav;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.velterio.skynav.ui.map.MapActivity;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

class IntentLinkOpenListener implements View.OnClickListener {
    final PostLoginRunnable host;

    IntentLinkOpenListener(PostLoginRunnable host) {
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        Intent launchIntent = host.parent.activity.getIntent();
        Intent mapIntent = new Intent(host.parent.activity, MapActivity.class);
        try {
            if (launchIntent.getScheme() != null && launchIntent.getScheme().equals("geo")) {
                // For example, "geo:37.5,-122.3?z=10" becomes "37.5,-122.3?z=10" and splits into
                // "37.5" and "-122.3?z=10"; the checks below then cut the longitude to "-122.3".
                String googleMapsIntentData = launchIntent.getDataString().replace("geo:", "");
                String [] coords = googleMapsIntentData.split(",");
                // A URI with no comma throws on coords[1], the outer catch swallows it, and
                // nothing opens.
                String latitude = coords[0];
                String longitude = coords[1];
                // The ';' cut runs before the '?' cut, so parameters in either style are removed
                // from the longitude.
                if (longitude.contains(";")) {
                    longitude = longitude.substring(0, longitude.indexOf(";"));
                }
                if (longitude.contains("?")) {
                    longitude = longitude.substring(0, longitude.indexOf("?"));
                }
                mapIntent.putExtra("latitude", Double.parseDouble(latitude));
                mapIntent.putExtra("longitude", Double.parseDouble(longitude));
                mapIntent.setAction("com.velterio.skynav.ACTION_MOVE_TO");
                host.parent.activity.startActivity(mapIntent);
                host.parent.activity.finish();
            }
            else if (launchIntent.getScheme() != null && launchIntent.getScheme().equals("file")) {
                Uri uri = launchIntent.getData();
                String fileName = uri.getLastPathSegment();
                InputStream inputStream = host.parent.activity.getContentResolver().openInputStream(uri);
                // The extension check ignores case under a fixed US locale; a name ending in
                // neither suffix opens a stream but imports nothing, and the activity stays open.
                if (fileName.toLowerCase(Locale.US).endsWith(".gpx")) {
                    host.parent.activity.importFile(inputStream, fileName);
                }
                else if (fileName.toLowerCase(Locale.US).endsWith(".air")) {
                    host.parent.activity.importFileAsync(inputStream, fileName);
                }
            }
            else if (launchIntent.getScheme() != null && (launchIntent.getScheme().equals("http") || launchIntent.getScheme().equals("https"))) {
                Uri uri = launchIntent.getData();
                // fileName and connection are final because the anonymous runnables below read
                // them.
                final String fileName = uri.getLastPathSegment();
                URL url = new URL(uri.toString());
                final HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("GET");
                connection.setDoOutput(false);
                // Both timeouts are 15 × 60 × 1000 = 900000 ms, fifteen minutes.
                connection.setConnectTimeout(15 * 60 * 1000);
                connection.setReadTimeout(15*60*1000);
                // Connecting and waiting for the response block, so they run on a thread of their
                // own; the import then starts on the UI thread. Failures on either are only printed.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            connection.connect();
                            // The response stream is wrapped in a 32768-byte buffer and handed on
                            // unread to the import calls below.
                            final BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream(), 32768);
                            // The imports go back to the UI thread, where the file and content
                            // branches also call them from this click handler.
                            host.parent.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (fileName.toLowerCase(Locale.US).endsWith(".gpx")) {
                                            host.parent.activity.importFile(inputStream, fileName);
                                        }
                                        else if (fileName.toLowerCase(Locale.US).endsWith(".air")) {
                                            host.parent.activity.importFileAsync(inputStream, fileName);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
            else if (launchIntent.getScheme() != null && launchIntent.getScheme().equals("content") && launchIntent.getType() != null && launchIntent.getType().equals("application/gpx+xml")) {
                Uri uri = launchIntent.getData();
                // The name comes from the content resolver rather than the URI, and importFile is
                // used whatever that name ends with.
                String fileName = Utility.getContentName(host.parent.activity.getContentResolver(), uri);
                InputStream inputStream = host.parent.activity.getContentResolver().openInputStream(uri);
                host.parent.activity.importFile(inputStream, fileName);
            }
            else {
                // Intents with no scheme, or an unmatched one, just open the map and finish.
                host.parent.activity.startActivity(mapIntent);
                host.parent.activity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
