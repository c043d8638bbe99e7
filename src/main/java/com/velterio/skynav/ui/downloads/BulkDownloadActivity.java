/*
 * Lets the user choose a rectangle on a map, estimates how many tiles zoom levels 4 to 12 need for
 * it, and streams those tiles from a bulk download service into the local tile cache. onCreate
 * builds the map, the selection overlay and the buttons, and starts with a box around the last
 * known location. updateSizeLabel turns the tile estimate into megabytes and shows a warning above
 * 300 MB. startBaseMapDownload stops while that warning is showing; otherwise it opens a progress
 * dialog and starts TileDownloadThread. The thread writes each received tile to disk and posts
 * progress, error and completion back to the UI thread.
 */
package com.velterio.skynav.ui.downloads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velterio.skynav.Application;
import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.R;
import com.velterio.skynav.entities.RectD;
import com.velterio.skynav.tiles.TileUtility;
import com.velterio.skynav.ui.map.overlays.BulkDownloadAreaOverlay;
import com.velterio.skynav.ui.map.tileprovider.MapTileProviderNaviatorBasic;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;

public class BulkDownloadActivity extends Activity {

    /**
     * Assigned in onCreate; the size methods read its bounds, so they need onCreate to have run
     * first.
     */
    private BulkDownloadAreaOverlay selectionOverlay = null;

    final void updateSizeLabel() {
        // Roughly 50 KB per tile
        float sizeMB = estimateDownloadSize() * 0.0488281f;

        TextView lbl = (TextView) findViewById(R.id.lblDownloadSize);
        // The cast truncates, so any fraction of a megabyte is dropped.
        lbl.setText(String.format("Download size: approximately %d MB", (int) sizeMB));

        // Display "too large" warning if necessary.
        if (sizeMB > 300f)
            findViewById(R.id.lblTooLargeError).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.lblTooLargeError).setVisibility(View.GONE);
    }

    /**
     * Converts the latitude/longitude selection to Mercator meters. For each zoom from 4 to 12 it
     * projects the two corners to pixels and counts the 256-pixel tiles that cover the span. The
     * per-zoom counts are summed.
     */
    private long estimateDownloadSize() {

        // Get the map bounds
        RectD latLonBounds = selectionOverlay.getSelectionBounds();
        RectD bounds = new RectD(MercatorProjection.lonToX(latLonBounds.left), MercatorProjection.latToY(latLonBounds.top),
                MercatorProjection.lonToX(latLonBounds.right), MercatorProjection.latToY(latLonBounds.bottom));


        long tiles = 0;
        for (int n = 4; n <= 12; n++) {

            Point pTopLeft = TileUtility.metersToPixels(bounds.left, bounds.top, n);
            Point pBottomRight = TileUtility.metersToPixels(bounds.right, bounds.bottom, n);

            double pixelWidth = (double) (pBottomRight.x - pTopLeft.x);
            // Height is top minus bottom, which assumes pixel y grows northward in TileUtility's
            // output.
            double pixelHeight = (double) (pTopLeft.y - pBottomRight.y);

            // The ceiling plus one covers partial tiles at both edges; for example, a 600-pixel
            // span gives ceil(2.34) + 1 = 4 tiles.
            int wTiles = (int) Math.ceil(pixelWidth / 256.0) + 1;
            int hTiles = (int) Math.ceil(pixelHeight / 256.0) + 1;

            tiles += wTiles * hTiles;
        }

        return tiles;
    }

    final void startBaseMapDownload() {

        // Refreshes the label first so the warning check below matches the current selection; if
        // the area is too large the method returns with no message.
        updateSizeLabel();
        if (findViewById(R.id.lblTooLargeError).getVisibility() == View.VISIBLE)
            return;

        // The estimate becomes the thread's denominator for percent complete, so the bar is only
        // as accurate as the estimate.
        long tiles = estimateDownloadSize();

        // construct a new progress dialog
        final ProgressDialog dialog = new ProgressDialog(BulkDownloadActivity.this);
        dialog.setTitle("Downloading Base Map");
        dialog.setMessage("Please wait...");
        dialog.setIndeterminate(false);
        // A maximum of 100 matches the percentage values that the thread posts.
        dialog.setMax(100);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        // show it
        dialog.show();

        TileDownloadThread thread = new TileDownloadThread(dialog, tiles, selectionOverlay.getSelectionBounds());
        // Cancelling the dialog goes to the thread's listener, which holds a reference to this
        // thread.
        dialog.setOnCancelListener(thread.cancelListener);
        thread.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Construct our activity
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bulk_download);

        // Configure the map view
        MapView mapView = (MapView) findViewById(R.id.mapView);
        mapView.setBuiltInZoomControls(true);
        mapView.setMultiTouchControls(true);

        // Disable the default map layer, and use another.
        mapView.getOverlayManager().getTilesOverlay().setEnabled(false);
        // The custom provider replaces the default tile layer, and the completion handler lets the
        // map redraw as tiles arrive.
        MapTileProviderBase provider = new MapTileProviderNaviatorBasic(this);
        provider.setTileRequestCompleteHandler(mapView.getTileRequestCompleteHandler());

        TilesOverlay tilesOverlay = new TilesOverlay(provider, this);
        tilesOverlay.setEnabled(true);
        mapView.getOverlayManager().setTilesOverlay(tilesOverlay);

        // Try and get our current location for the map center
        Application app = Application.getInstance();
        // Uses the application's last recorded location directly to center the map and the first
        // selection.
        Location location = app.getLastLocation().location;

        // Set initial zoom and center
        mapView.setMaxZoomLevel(12);
        mapView.setMinZoomLevel(4);
        mapView.getController().setZoom(10);
        mapView.getController().setCenter(new GeoPoint(location));

        // Allow using the data connection for map downloads
        mapView.getOverlayManager().getTilesOverlay().setUseDataConnection(true);
        mapView.getOverlayManager().getTilesOverlay().setEnabled(true);

        // This overlay shows the selectable area portion
        BulkDownloadAreaOverlay bulkOverlay = new BulkDownloadAreaOverlay(this, new BulkDownloadSelectionListener(this));
        mapView.getOverlayManager().add(bulkOverlay);

        // Initially set the selected area around the current location
        double d = 0.3;
        bulkOverlay.setSelectionBounds(
                location.getLongitude() - d,
                location.getLatitude() + d,
                location.getLongitude() + d,
                location.getLatitude() - d);

        // This overlay tracks the currently selected area, and provides
        // methods for the activity to query or change it.
        selectionOverlay = bulkOverlay;

        // Assign button action handlers
        findViewById(R.id.btnDownload).setOnClickListener(new StartDownloadClickListener(this));
        findViewById(R.id.btnCancel).setOnClickListener(new CloseButtonClickListener(this));

        // Initialize the size label with an estimated size
        updateSizeLabel();
    }

    // Class to handle and track a download
    class TileDownloadThread extends Thread {

        final BulkDownloadActivity activity = BulkDownloadActivity.this;
        ProgressDialog progressDialog = null;
        private long totalTiles = 0;
        /**
         * Checked before each record is read; once it is true the loop stops and the finished
         * dialog is skipped.
         */
        boolean cancelled = false;
        private RectD bounds = null;
        public DialogInterface.OnCancelListener cancelListener = new DownloadCancelListener(this);

        public TileDownloadThread(ProgressDialog dialog, long tilesToDownload, RectD bounds) {
            progressDialog = dialog;
            totalTiles = tilesToDownload;
            this.bounds = bounds;
        }

        @Override
        public void run() {

            // The selection bounds go into the URL as degrees, formatted with the US locale so the
            // decimal separator is always a dot.
            try {

                // Connect to download
                String url = String.format(Locale.US, "http://bulkdl.tiles.example/BulkDownload.ashx?lat1=%f&lon1=%f&lat2=%f&lon2=%f",
                        bounds.top, bounds.left, bounds.bottom, bounds.right);

                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(false);
                // Allows up to 15 minutes to connect and between reads.
                c.setConnectTimeout(15 * 60 * 1000);
                c.setReadTimeout(15 * 60 * 1000);
                c.connect();

                DataInputStream input = new DataInputStream(new BufferedInputStream(c.getInputStream(), 256 * 1024));
                byte[] headerBuffer = new byte[16];
                // A tile larger than this 512 KB buffer is rejected by the length check below.
                byte[] data = new byte[512 * 1024];

                // Read tile data
                boolean end = false;
                long tilesDownloaded = 0;
                int x, y, n, length;

                // The response is a stream of records. Each record is a 16-byte little-endian
                // header (zoom, x, y, length) followed by that many bytes of image data. The
                // stream ends at end of file.
                while (!cancelled) {

                    if (end)
                        break;

                    try {

                        // Read in the tile header
                        input.readFully(headerBuffer, 0, 16);

                        // Extract the header into locally scoped vars (n is zoom)
                        ByteBuffer b = ByteBuffer.wrap(headerBuffer);
                        b.order(ByteOrder.LITTLE_ENDIAN);
                        n = b.getInt();
                        x = b.getInt();
                        y = b.getInt();
                        length = b.getInt();

                        // A bad length throws into the outer catch, which shows the error toast
                        // and then falls through to dismissing the dialog.
                        if (length < 0 || length > data.length)
                            throw new IOException("Invalid tile length: " + length);

                        // Read the image data
                        input.readFully(data, 0, length);

                        // Write the file data
                        String path = Application.getInstance().dataDir + "/.cache2/" + n + "/" + x + "/" + y + ".png";
                        File imageFile = new File(path);
                        imageFile.getParentFile().mkdirs();

                        FileOutputStream fileStream = new FileOutputStream(imageFile, false);
                        fileStream.write(data, 0, length);
                        fileStream.close();

                    } catch (EOFException e) {
                        // End of stream is the normal way this loop finishes; the flag is checked
                        // at the top of the next pass.
                        end = true;
                    }

                    // We have downloaded a new tile
                    tilesDownloaded++;

                    // Update progress periodically;
                    if (tilesDownloaded % 25 == 0) {
                        // For example, 250 tiles out of an estimated 1000 posts 25%; progress is
                        // sent only every 25 tiles.
                        float percentComplete = ((float) tilesDownloaded / (float) totalTiles) * 100f;
                        runOnUiThread(new ProgressUpdateRunnable(this, percentComplete));
                    }
                }

                input.close();
                c.disconnect();

            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(new DownloadErrorToastRunnable(this, e));
            }

            // Runs after success, error or cancel alike, so after an error the finished dialog
            // still follows the toast unless the user cancelled.
            progressDialog.dismiss();

            if (!cancelled)
                runOnUiThread(new DownloadFinishedDialogRunnable(this));
        }
    }
}
