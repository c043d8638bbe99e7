/*
 * Lets the user enter a latitude/longitude rectangle, checks it, estimates how many tiles and
 * megabytes it covers over zoom levels 4 to 12, and then fetches all those tiles as one streamed
 * HTTP response on a background thread. The four text inputs are the only source of the rectangle:
 * validateInput and estimateTileCount both parse them and overwrite the shared topLeft and
 * bottomRight fields, and DownloadThread reads those fields to build its request. startDownload
 * shows a progress dialog. Cancelling that dialog sets a flag that the thread checks between
 * tiles. Each received tile is written to dataDir/.cache2/z/x/y.png, the same layout
 * BaseMapTileServer reads from disk.
 */
package com.velterio.skynav.tiles;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.CustomTitleActivity;
import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.R;
import com.velterio.skynav.entities.Coordinate;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class BaseMapDownloadActivity extends CustomTitleActivity {

	/**
	 * Runs the bulk download off the UI thread, and routes every dialog and toast update through
	 * runOnUiThread because Android views may only be touched on the main thread.
	 */
	class DownloadThread extends Thread {
		final BaseMapDownloadActivity activity = BaseMapDownloadActivity.this;
		ProgressDialog progressDialog = null;
		private long totalTiles = 0;
		/**
		 * Set by the dialog's cancel listener or by the loop itself at end of stream; it is only
		 * checked between tiles, so a tile already being read is finished first.
		 */
		boolean cancelled = false;
		public DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelled = true;
			}
		};

		public DownloadThread(ProgressDialog pd, long totalTiles) {
			this.progressDialog = pd;
			this.totalTiles = totalTiles;
		}

		public void run() {

			try {

				// The query gives the top-left corner as lat1/lon1 and the bottom-right as
				// lat2/lon2, with y as latitude and x as longitude; Locale.US keeps the decimal
				// separator a dot.
				URL url = new URL(
						String.format(Locale.US,
								"http://bulkdl.maps.example/BulkDownload.ashx?lat1=%f&lon1=%f&lat2=%f&lon2=%f",
								topLeft.y, topLeft.x, bottomRight.y,
								bottomRight.x));
				HttpURLConnection cnn = (HttpURLConnection) url
						.openConnection();
				cnn.setRequestMethod("GET");
				cnn.setDoOutput(false);
				// Both timeouts are 15 minutes (15*60*1000 ms), which gives a large area's single
				// long stream time to arrive.
				cnn.setConnectTimeout(15 * 60 * 1000);
				cnn.setReadTimeout(15 * 60 * 1000);
				cnn.connect();

				// DataInputStream is used for readFully, and the 256KB buffer cuts down on small
				// socket reads.
				DataInputStream inputStream = new DataInputStream(
						new BufferedInputStream(cnn.getInputStream(),
								256 * 1024));

				// buffer for the header
				byte[] headerBuffer = new byte[16];

				// buffer for the received data, 512KB
				byte[] imgData = new byte[512 * 1024];

				File file = null;
				FileOutputStream fileStream = null;
				long tilesCompleted = 0;

				while (!cancelled) {

					try {
						// Each record is a 16-byte header of four little-endian ints (z, x, y,
						// payload size) followed by size bytes of image data; readFully blocks
						// until every byte arrives or throws EOFException when the server ends the
						// stream.
						inputStream.readFully(headerBuffer, 0, 16);

						ByteBuffer buffer = ByteBuffer.wrap(headerBuffer);
						buffer.order(ByteOrder.LITTLE_ENDIAN);

						int z = buffer.getInt();
						int x = buffer.getInt();
						int y = buffer.getInt();
						int size = buffer.getInt();

						// size must be at most 512*1024; a larger value throws, lands in the outer
						// catch, and ends the whole download with an error toast.
						inputStream.readFully(imgData, 0, size);

						file = new File(Application.getInstance().dataDir
								+ "/.cache2/" + z + "/" + x + "/" + y + ".png");
						// Creates the z/x directories on the first tile of each column.
						file.getParentFile().mkdirs();

						// false means overwrite, so re-downloading an area replaces existing
						// tiles.
						fileStream = new FileOutputStream(file, false);
						fileStream.write(imgData, 0, size);
						fileStream.close();

					} catch (EOFException ex) {
						// The server has closed the stream, no more tiles
						cancelled = true;
					}

					tilesCompleted++;

					// Progress is posted every 25 tiles as a percentage of the estimate; for
					// example, 250 tiles out of an estimated 1000 sets the bar to 25.
					if (tilesCompleted % 25 == 0) {
						final float progress = (float) tilesCompleted
								/ totalTiles * 100.0f;

						runOnUiThread(new Runnable() {
							public void run() {
								progressDialog.setProgress((int) progress);
							}
						});
					}

				}

				inputStream.close();
				cnn.disconnect();

			} catch (final Exception ex) {
				ex.printStackTrace();
				runOnUiThread(new Runnable() {
					public void run() {
						String msg = ex.toString();
						Toast.makeText(BaseMapDownloadActivity.this, msg,
								Toast.LENGTH_LONG).show();
					}
				});
			}

			// Runs after both normal completion and a caught exception, so the dialog is always
			// dismissed.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog.dismiss();
					Toast.makeText(BaseMapDownloadActivity.this,
							"Download completed.", Toast.LENGTH_SHORT).show();
				}
			});

		}
	}

	// UI Components
	private EditText topLeftLatitudeInput;
	private EditText topLeftLongitudeInput;
	private EditText bottomRightLatitudeInput;
	private EditText bottomRightLongitudeInput;

	// The lat/long coordinate pairs
	private Coordinate topLeft;
	private Coordinate bottomRight;

	// Validates the entered lat/lng when focus switches
	private View.OnFocusChangeListener focusListener = new DownloadFocusListener(
			this);

	// Listens for changes in input and updates the size estimate label
	private TextWatcher textWatcher = new DownloadTextWatcher(this);

	// Recalculates the size estimate & updates the label
	final void updateEstimatedSize() {

		// Determine total tiles based on the selected area
		long totalTiles = estimateTileCount();

		// Each tile is approximately 50KB (50/1024 MB)
		float totalMB = totalTiles * 0.0488281f;

		// Update the label
		((TextView) findViewById(R.id.lblEstimatedSize)).setText(String.format(
				"Estimated Download Size: %.1f MB", totalMB));
	}

	/**
	 * Rejects, in this order: unparsable numbers, longitudes outside ±180, latitudes outside ±85,
	 * a rectangle whose left is not west of its right or whose top is not north of its bottom, and
	 * an area over 800,000 sq. miles. toast decides whether the first failure is shown. The fields
	 * may be overwritten even when false is returned.
	 */
	final boolean validateInput(boolean toast) {

		try {
			topLeft = new Coordinate(Double.parseDouble(topLeftLongitudeInput
					.getText().toString()), Double.parseDouble(topLeftLatitudeInput
					.getText().toString()));
			bottomRight = new Coordinate(
					Double.parseDouble(bottomRightLongitudeInput.getText()
							.toString()),
					Double.parseDouble(bottomRightLatitudeInput
							.getText().toString()));
		} catch (Exception ex) {
			if (toast)
				Toast.makeText(this, "An invalid number was entered.",
						Toast.LENGTH_LONG).show();
			return false;
		}

		if (topLeft.x > 180 || topLeft.x < -180 || bottomRight.x > 180
				|| bottomRight.x < -180) {
			if (toast)
				Toast.makeText(
						this,
						"Invalid longitude specified. Value must be between -180 and 180 degrees.",
						Toast.LENGTH_LONG).show();
			return false;
		}

		if (topLeft.y > 85 || topLeft.y < -85 || bottomRight.y > 85
				|| bottomRight.y < -85) {
			if (toast)
				Toast.makeText(
						this,
						"Invalid latitude specified. Value must be between -85 and 85 degrees.",
						Toast.LENGTH_LONG).show();
			return false;
		}

		// Example: top-left (lon 10, lat 50) with bottom-right (lon 20, lat 40) passes; swapping
		// the latitudes fails because topLeft.y must be strictly greater.
		if (topLeft.x >= bottomRight.x || topLeft.y <= bottomRight.y) {
			if (toast)
				Toast.makeText(
						this,
						"Invalid rectangle specified. Check the entered coordinates.",
						Toast.LENGTH_LONG).show();
			return false;
		}

		// The area is the product of the projected height and width, which the threshold below
		// treats as square meters.
		double realDistanceVertical = MercatorProjection.latToY(topLeft.y)
				- MercatorProjection.latToY(bottomRight.y);
		double realDistanceHorizontal = MercatorProjection
				.lonToX(bottomRight.x) - MercatorProjection.lonToX(topLeft.x);

		double area = realDistanceVertical * realDistanceHorizontal;

		// 2.58999E6 = square meters in one sq. mile
		double squareMiles = area / 2.58999E6;

		// Reject areas larger than 800,000 sq. miles
		if (area > 2.07199E12) {
			// The limit 2.07199E12 equals 800,000 × 2.58999E6; squareMiles is used only in the
			// message.
			if (toast)
				Toast.makeText(
						this,
						String.format(
								"Select an area less than 800,000 sq. miles. (You selected %d sq. miles)",
								(int) squareMiles), Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}

	// Downloads the tiles contained within the area
	final void startDownload() {

		// Parses the inputs again without validating them, so validateInput should already have
		// passed or a NumberFormatException is thrown here on the UI thread.
		long totalTiles = estimateTileCount();

		ProgressDialog pd = new ProgressDialog(this);

		pd.setTitle("Downloading Base Map");
		pd.setMessage("Please wait...");
		pd.setIndeterminate(false);
		// A maximum of 100 matches the percentage the thread posts.
		pd.setMax(100);
		// Touching outside does not cancel; only the back key fires the cancel listener.
		pd.setCanceledOnTouchOutside(false);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.show();

		DownloadThread thread = new DownloadThread(pd, totalTiles);
		// After a cancel, the thread stops at its next tile boundary and still dismisses the
		// dialog and shows the completion toast.
		pd.setOnCancelListener(thread.cancelListener);
		thread.start();
	}

	// Calculates the number of tiles contained within the area
	private long estimateTileCount() {

		// Throws on unparsable text and overwrites the shared corner fields, just as validateInput
		// does.
		topLeft = new Coordinate(Double.parseDouble(topLeftLongitudeInput
				.getText().toString()), Double.parseDouble(topLeftLatitudeInput
				.getText().toString()));
		bottomRight = new Coordinate(
				Double.parseDouble(bottomRightLongitudeInput.getText()
						.toString()), Double.parseDouble(bottomRightLatitudeInput
						.getText().toString()));

		Coordinate topLeftMeters = new Coordinate(
				MercatorProjection.lonToX(topLeft.x),
				MercatorProjection.latToY(topLeft.y));

		Coordinate bottomRightMeters = new Coordinate(
				MercatorProjection.lonToX(bottomRight.x),
				MercatorProjection.latToY(bottomRight.y));

		long totalTiles = 0;
		// Covers zoom 4 through 12 inclusive, which is nine levels.
		int startZoom = 4;
		int endZoom = 12;

		// Iterate each zoom level
		for (int zoom = startZoom; zoom <= endZoom; zoom++) {

			// Convert lat/long to pixel (mercator) coordinates
			Point topLeftPixel = TileUtility.metersToPixels(topLeftMeters.x,
					topLeftMeters.y, zoom);
			Point bottomRightPixel = TileUtility.metersToPixels(
					bottomRightMeters.x, bottomRightMeters.y, zoom);

			double pixelWidth = bottomRightPixel.x - topLeftPixel.x;
			double pixelHeight = topLeftPixel.y - bottomRightPixel.y;

			// 256 pixels = width/height of a tile
			// Always add an extra row and column to the count
			int tileCountX = (int) Math.ceil(pixelWidth / 256) + 1;
			int tileCountY = (int) Math.ceil(pixelHeight / 256) + 1;

			totalTiles += (tileCountX * tileCountY);

		}

		return totalTiles;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must contain the four input ids, lblEstimatedSize and btnStartDownload, or
		// the findViewById casts and calls fail.
		setContentView(R.layout.basemap_download_activity);

		// Cache the UI components
		topLeftLatitudeInput = (EditText) findViewById(R.id.txtTopLeftLatitude);
		topLeftLongitudeInput = (EditText) findViewById(R.id.txtTopLeftLongitude);
		bottomRightLatitudeInput = (EditText) findViewById(R.id.txtBottomRightLatitude);
		bottomRightLongitudeInput = (EditText) findViewById(R.id.txtBottomRightLongitude);

		// Hook up the listeners
		topLeftLatitudeInput.setOnFocusChangeListener(focusListener);
		topLeftLongitudeInput.setOnFocusChangeListener(focusListener);
		bottomRightLatitudeInput.setOnFocusChangeListener(focusListener);
		bottomRightLongitudeInput.setOnFocusChangeListener(focusListener);

		topLeftLatitudeInput.addTextChangedListener(textWatcher);
		topLeftLongitudeInput.addTextChangedListener(textWatcher);
		bottomRightLatitudeInput.addTextChangedListener(textWatcher);
		bottomRightLongitudeInput.addTextChangedListener(textWatcher);

		// Hook up the event listener for the download button
		findViewById(R.id.btnStartDownload).setOnClickListener(
				new DownloadClickListener(this));

	}

}
