/*
 * Downloads the TFR list from a fixed public HTTP query and hands the response stream to
 * TfrJeppFeedReader.readTFRs for parsing. It returns null, not an empty list, when the server
 * answers with anything but 200 or when any step throws, so callers must check for null.
 */
package com.velterio.skynav.tfr;

import android.util.Log;

import com.velterio.skynav.entities.Tfr;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class JeppesenTfrFeed {

    public JeppesenTfrFeed() {

    }

    public List<Tfr> getTFRs() {

        List<Tfr> tfrs = null;

        try {
            URL url = new URL("https://www.jepptech.com/tfr/Query.asp?UserID=Public");

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            // Gives up after 3 s if the host cannot be reached, but allows up to 30 s between
            // reads for a slow response.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(30000);
            conn.connect();

            // Response
            if (conn.getResponseCode() == 200) {

                InputStream in = new BufferedInputStream(conn.getInputStream(), 8192);
                tfrs = TfrJeppFeedReader.readTFRs(in);
            }

            conn.disconnect();

        } catch (Exception e) {

            Log.e("SkyNav", e.toString());
        }
        return tfrs;
    }
}
