/*
 * Gathers static helpers for a navigation app: upkeep of downloaded data files (cleanup, importing
 * files already on disk, unpacking terrain zips and packed procedure bundles), geodesic math
 * (great-circle interpolation, haversine distance, radial projection, coordinate parsing and
 * formatting), device and screen checks, and builders for settings and warning dialogs. Most
 * methods reach global state through Application.getInstance() for the context, dataDir and
 * externalDir, and through the DownloadableData singleton for install records. The import and
 * cleanup routines keep those records in step with the files on disk, and every extraction routine
 * checks each output path with ensureInsideDir before writing. The geographic helpers treat
 * Coordinate.x as longitude and Coordinate.y as latitude, both in degrees.
 */
package com.velterio.skynav;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velterio.skynav.billing.Base64;
import com.velterio.skynav.data.DCSData;
import com.velterio.skynav.data.DTPPData;
import com.velterio.skynav.data.DownloadableData;
import com.velterio.skynav.entities.Chart;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Metar;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.spatialite.SpatialCursor;
import com.velterio.skynav.spatialite.SpatialDatabase;
import com.velterio.skynav.ui.downloads.DownloadService;
import com.velterio.skynav.webservices.Downloadable;
import com.velterio.skynav.webservices.DownloadableFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class Utility {

	/**
	 * Lowest db_version value that checkDatabaseVersion accepts. It is public and not final, so
	 * other code can change the threshold at runtime.
	 */
	public static int minimumDatabaseVersion = 5;

    /**
     * Scales the input by a fixed factor to get radians. radialDistance passes its distance
     * through here, so for example 60 becomes about 0.017453 radians.
     */
    private static double arcsecToRadians(double arcsec) {  
        return arcsec * 0.0002908882086657216;  
    }
    
    /**
     * Maps any angle into [0, period) using floor, which also handles negative input. With angle
     * -1 and period 2π, floor(-0.159) is -1, so the result is -1 + 2π ≈ 5.283.
     */
    private static double wrapAngle(double angle, double period) {
    	return angle - (period * Math.floor(angle / period));
    }
	
	/**
	 * Retrieve the version code of the currently installed application. 
	 * @return The version code of the currently installed application, or zero if unable to retrieve the version code
	 */
	public static int appVersion() {
		int version = 0;
		Context context = Application.getInstance().getBaseContext();
		try {
			// Flags 0 asks for no extra package details, because only versionCode is read.
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e) {
			Log.e("SkyNav", "Error getting app version code: " + e.toString());
		}
		return version;
	}

	/**
	 * Casts the context to Activity, so callers must pass an Activity; any other context throws
	 * ClassCastException. The dialog is marked not cancelable and has no reject button, so the
	 * user proceeds only through OverlayPermissionListener, which receives both references.
	 */
	static void showDrawOverlaysWarning(Context context) {

		Activity activity = (Activity)context;

		ConfirmDialogFragment frag = new ConfirmDialogFragment();
		frag.setHasRejectButton(false);
		frag.setIsCancelable(false);
		frag.setMessage("Night mode requires the 'Draw Overlays' permission in order to function properly. To continue, please enable this permission on the next screen or contact our support team if you have any questions or concerns.");
		frag.setTitle("Permission Required");
		frag.setOnDialogResultListener(new OverlayPermissionListener(context, activity));

		frag.show(activity.getFragmentManager(), "DRAW_OVERLAYS_WARNING");
	}

	@SuppressLint("NewApi")
	public static boolean canDrawOverlayViews(Context context) {
		// Below API level 23 the overlay permission is granted at install time, so it is reported
		// as available.
		if(Build.VERSION.SDK_INT < 23) {
			return true;
		}
		try {
			return Settings.canDrawOverlays(context);
		}
		catch(NoSuchMethodError e) {
			return true;
		}
	}
	
	/**
	 * Opens the active database file for downloadable 162 and reads the db_version row. It returns
	 * true only when the file exists, the database opens, the query succeeds and the version is at
	 * least minimumDatabaseVersion. An empty table leaves version at 0, which fails any positive
	 * threshold.
	 */
	public static boolean checkDatabaseVersion() {
		
		DownloadableData data = DownloadableData.getInstance();
		File database = data.getActiveFile(162);
		if(database == null || !database.exists())
			return false;

		SpatialDatabase db = SpatialDatabase.openEncryptedDatabase(database.getPath());
		if(db == null) {
			return false;
		}
		
		int version = 0;
		try {
			SpatialCursor cursor = db.query("SELECT version FROM db_version LIMIT 1;");
			if(cursor != null && cursor.moveToNext()) {
				version = cursor.getInt(0);
			}
			if(cursor != null)
				cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			new Exception("Error checking database version", e);
			return false;
		}
		
		if(version >= minimumDatabaseVersion)
			return true;
		
		return false;
	}

	/**
	 * Perform all required download cleanup on the application data directory
	 */
	public static void cleanupDownloads() {

		// Do download cleanup tasks
		DownloadableData data = DownloadableData.getInstance();

		// Cleanup old, folder based base map chart files
		try {
			// listFiles returns null when the charts directory is missing. The loop then throws
			// NullPointerException, and the catch below absorbs it so the rest of the cleanup
			// still runs.
			File dir = new File(Application.getInstance().dataDir + "/charts");
			File[] charts = dir.listFiles();
			for(File chart : charts) {
				if(chart.getName().endsWith(".chart") || chart.getName().endsWith(".bounds")) {
					// The record is keyed by its relative install path, so it is removed together
					// with the file.
					data.deleteRecord("charts/" + chart.getName());
					chart.delete();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// One try wraps the whole loop, so the first exception abandons every remaining old file.
		// Their records stay, and those files are handled again on the next call.
		List<Integer> fileIds = data.getOldFileIds();
		try {
			for(Integer fileID : fileIds) {
				File file = data.getDownloadableFile(fileID);
				int downloadableID = data.getDownloadableId(fileID);
				String installLocation = file.getPath();

				// A .chart file may have a sibling .bounds file with the same stem. For example,
				// charts/x.chart pairs with charts/x.bounds.
				if(installLocation.endsWith(".chart")) {
					File bounds = new File(installLocation.replace(".chart", ".bounds"));
					if(bounds.exists())
						bounds.delete();
				}

				// For downloadable 163, the expired file's cycle names a directory under dtpp/
				// that unpackDTPPFile fills. The directory is emptied first because File.delete
				// removes only empty directories.
				if(downloadableID == 163) {
					String cycle = DTPPData.getCycle(file);
					Log.i("SkyNav", "d-TPP Cycle: " + cycle);

					File dir = new File(Application.getInstance().dataDir + "/dtpp/" + cycle);
					if(dir.exists()) {
						Log.i("SkyNav", "Deleting expired files for cycle " + cycle);
						deleteDirContents(dir);
						dir.delete();
					}
				}

				// Downloadable 266 gets the same treatment for dcs/<cycle>, which unpackDCSFile
				// writes. If deleteDirContents kept a route.rte file, the directory delete quietly
				// fails.
				if(downloadableID == 266) {
					String cycle = DCSData.getCycle(file);
					Log.i("SkyNav", "d-CS Cycle: " + cycle);

					File dir = new File(Application.getInstance().dataDir + "/dcs/" + cycle);
					if(dir.exists()) {
						Log.i("SkyNav", "Deleting expired files for d-CS cycle " + cycle);
						deleteDirContents(dir);
						dir.delete();
					}
				}

				// Delete all old files except tfrs.db
				if(file.exists() && !file.getName().equals("tfrs.db")) {
					file.delete();
					Log.i("SkyNav", "Deleted old file: " + file.getName());
				}

				// The record is dropped whether the file was deleted, already missing or spared. A
				// kept tfrs.db therefore stays on disk without a record.
				data.deleteRecord(fileID);
			}
		}
		catch(Exception e) {
			Log.e("SkyNav", "Error cleaning up old downloads: " + e.toString());
			e.printStackTrace();
		}

		// Delete records for any installed charts that don't exist on disk
		List<Chart> charts = data.getCharts();
		// Each chart has its own try, so one bad record does not stop the sweep. installLocation
		// is resolved relative to dataDir.
		for(Chart chart : charts) {
			try {
				if (!(new File(Application.getInstance().dataDir + "/", chart.installLocation)).exists()) {
					data.deleteRecord(chart.fileId);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The progress dialog is indeterminate and not cancelable. The deletion runs on a new plain
	 * thread so the UI thread stays responsive, and CacheClearRunnable receives both the activity
	 * and the dialog.
	 */
	public static void clearBaseMapCache(Activity activity) {
		
		ProgressDialog progressDialog = ProgressDialog.show(activity, "Please Wait", "Deleting files...", true, false);
		Thread backgroundThread = new Thread(new CacheClearRunnable(activity, progressDialog));
		backgroundThread.start();
	}
	
	/**
	 * Copies into externalDir. The other overload joins directory and filename by plain
	 * concatenation, so the trailing slash added here is required.
	 */
	public static void copyAsset(String filename) {
		copyAsset(filename, Application.getInstance().externalDir + "/");
	}
	
	/**
	 * filename may include subfolders such as "data/x.db", because the destination's parent
	 * directories are created. Any failure is only logged, so callers get no signal that the copy
	 * did not happen.
	 */
	public static void copyAsset(String filename, String directory) {
		
		AssetManager assets = Application.getInstance().getApplicationContext().getAssets(); 

		try {
			InputStream in = assets.open(filename);

			File sdData = new File(directory + filename);

			// The old copy is removed so the write always starts from an empty file.
			if(sdData.exists()) {
				sdData.delete();
			}

			sdData.getParentFile().mkdirs();
			boolean created = sdData.createNewFile();
			// A false result is only logged. FileOutputStream still creates or truncates the file,
			// so the copy goes ahead.
			if(!created) Log.e("SkyNav", "Error creating asset file on SD card (" + filename + ")");

			FileOutputStream fos = new FileOutputStream(sdData, false);

			byte[] buffer = new byte[1024];
			int read = 0;
			while((read = in.read(buffer)) != -1) {
				fos.write(buffer, 0, read);
			}

			in.close();
			fos.flush();
			fos.close();
		}
		catch (Exception e) {
			Log.e("SkyNav", e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies to end of stream with the caller's buffer, whose length sets the chunk size. Nothing
	 * is flushed or closed here; the caller owns both streams.
	 */
	public static void copyStream(InputStream in, OutputStream out, byte[] buffer) throws IOException {
		int read = 0;
		while((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);

			// Pause briefly between chunks
			try {
				// Each chunk adds a 15 ms pause, so 1 MB copied with a 4 KB buffer takes about 256
				// × 15 ms ≈ 3.8 s longer. An interrupt is only printed and the loop continues, and
				// the thread's interrupt flag stays cleared.
				Thread.sleep(15);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Inflating with a null parent means the root layout params of tabs_bg are not applied until
	 * the caller attaches the view.
	 */
	public static View createTabView(Context context, String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}
	
	/**
	 * Formats decimal degrees as a hemisphere letter, whole degrees and decimal minutes; sec holds
	 * the fractional part times 60. For -122.5 with isLat false, deg is -122 and sec is -30, both
	 * are flipped, and the result is "W122° 30.000'".
	 */
	public static String dd2dms(double coordinate, boolean isLat) {
		
		String sign = "";
		// The int cast truncates toward zero, so for -0.5 deg is 0 and sec is -30. The sign test
		// reads coordinate itself, so the output is still "S00° 30.000'".
		int deg = (int)coordinate;
		double sec = (coordinate - deg) * 60;
		
		if(isLat) {
			sign = "N";
			if(coordinate < 0) {
				deg *= -1;
				sec *= -1;
				sign = "S";
			}
			// Latitude degrees are padded to two digits and longitude degrees to three. The
			// minutes width of 2 is shorter than the printed text, so minutes under 10 show as,
			// for example, 5.500 with no leading zero.
			return (sign + String.format(Locale.US, "%02d° %02.3f'", deg, sec));
		}
		else {
			sign = "E";
			if(coordinate < 0) {
				deg *= -1;
				sec *= -1;
				sign = "W";
			}
			return (sign + String.format(Locale.US, "%03d° %02.3f'", deg, sec));
		}		
	}

	/**
	 * Recursively deletes everything under dir but keeps dir itself. Any file named route.rte is
	 * kept at every depth, and its parent directories stay too, because File.delete fails on a
	 * directory that is not empty.
	 */
	public static void deleteDirContents(File dir) {
		if(dir.exists()) {
			if(dir.isDirectory()) {
				// list() returns null if dir cannot be read at this point, and the loop would then
				// throw.
				String[] children = dir.list();
				for(int i = 0; i < children.length; i++) {
					File child = new File(dir, children[i]);
					if(child.isDirectory())
						deleteDirContents(child);
					if(!child.getName().equals("route.rte"))
						child.delete();
				}
			}
		}
	}

	/**
	 * Deletes only files ending in .iter anywhere below dir; directories are walked but kept. The
	 * method is synchronized on the Utility class, so two of these sweeps never overlap.
	 */
	public static synchronized void deleteInterpolatedTerrainTiles(File dir) {
		if (dir.exists()) {
			if(dir.isDirectory()) {
				String[] children = dir.list();
				for(int i = 0; i < children.length; i++) {
					File child = new File(dir, children[i]);
					if(child.isDirectory())
						deleteInterpolatedTerrainTiles(child);
					if(child.getName().endsWith(".iter"))
						child.delete();
				}
			}
		}
	}
	
	/**
	 * Determines the file name of the passed in URI.
	 * @param resolver A content resolver to query the URI
	 * @param uri The URI of the file
	 * @return The file name
	 */
	public static String getContentName(ContentResolver resolver, Uri uri){
		// Expects the resolver to return a non-null cursor with at least one row. The cursor is
		// not closed here, and a missing DISPLAY_NAME column gives null.
		Cursor cursor = resolver.query(uri, null, null, null, null);
		cursor.moveToFirst();
		int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
		if (nameIndex >= 0) {
			return cursor.getString(nameIndex);
		} else {
			return null;
		}
	}

    /**
     * Interpolates along the great circle with the spherical slerp formula. Δ is the central angle
     * in haversine form, A and B weight the two endpoints' unit vectors, and the blended vector is
     * converted back to latitude and longitude. fraction 0 gives from, 1 gives to and 0.5 the
     * midpoint. When from and to coincide, sin Δ is 0 and A and B become NaN.
     */
    public static Coordinate getGreatCirclePoint(Coordinate from, Coordinate to, double fraction) {

        // Coordinate.y holds latitude and Coordinate.x holds longitude, both in degrees.
        double φ1 = Math.toRadians(from.y);
        double λ1 = Math.toRadians(from.x);
        double φ2 = Math.toRadians(to.y);
        double λ2 = Math.toRadians(to.x);

        double Δ = 2 * Math.asin(
                Math.sqrt(
                        Math.pow(Math.sin((φ1 - φ2) / 2), 2) +
                        (Math.cos(φ1) * Math.cos(φ2) * Math.pow(Math.sin((λ1 - λ2) / 2), 2))
                )
        );

        double A = Math.sin((1 - fraction) * Δ) / Math.sin(Δ);
        double B = Math.sin(fraction * Δ) / Math.sin(Δ);
        double x = A * Math.cos(φ1) * Math.cos(λ1) + B * Math.cos(φ2) * Math.cos(λ2);
        double y = A * Math.cos(φ1) * Math.sin(λ1) + B * Math.cos(φ2) * Math.sin(λ2);
        double z = A * Math.sin(φ1) + B * Math.sin(φ2);
        // atan2 keeps latitude within [-90, 90] and longitude within [-180, 180] after conversion
        // to degrees.
        double φi = Math.atan2(z, Math.sqrt(x * x + y * y));
        double λi = Math.atan2(y, x);
        return new Coordinate(Math.toDegrees(λi), Math.toDegrees(φi));
    }

    public static Coordinate getGreatCirclePoint(Waypoint from, Waypoint to, double fraction) {
        return getGreatCirclePoint(from.getCoordinates(), to.getCoordinates(), fraction);
    }
	
	/**
	 * Returns the per-app heap limit in megabytes that ActivityManager reports for this device.
	 */
	public static int getMemoryClass() {
		
		Context context = Application.getInstance().getApplicationContext();
		ActivityManager systemService = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    return systemService.getMemoryClass();
    }
	
	/**
	 * Estimates how many 256-pixel tiles must stay cached. It takes the screen's bounding extent
	 * when rotated 45 degrees, adds three tiles, squares the count and never returns less than
	 * multiplier. On a 1080×1920 display the extent is (1920 + 1080) × 0.7071 ≈ 2121, and 2121 /
	 * 256 + 3 ≈ 11.29, squared ≈ 127. With multiplier 100 the result is 127.
	 */
	public static int getMinTileCacheRequired(int multiplier) {
		
		WindowManager wManager = (WindowManager) Application.getInstance().getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wManager.getDefaultDisplay();

		DisplayMetrics dMetrics = new DisplayMetrics();
		display.getMetrics(dMetrics);

		int width = dMetrics.widthPixels;
		int height = dMetrics.heightPixels;
		// sin and cos of 0.785398163 rad (45 degrees) are equal, so both bracketed sums are the
		// same and Math.max may pick either.
		int longestDiag = (int) Math.max(
				(int) (
					Math.abs(height * Math.cos(0.785398163)) + 
					Math.abs(width * Math.sin(0.785398163))
				),
				(int) (
					Math.abs(height * Math.sin(0.785398163)) + 
					Math.abs(width * Math.cos(0.785398163))
				)
			);
		
		float minTilesCache = ((longestDiag / 256f) + 3);
		
		int minTiles = (int) Math.max((minTilesCache * minTilesCache), multiplier);
		return minTiles;
	}
	
	/**
	 * Infers the device's natural orientation. If the rotation is 0 or 180 degrees and the screen
	 * is wider than tall, or the rotation is 90 or 270 degrees and the screen is taller than wide,
	 * the unrotated device must be landscape.
	 */
	public static int getNaturalScreenOrientation(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics(); 
	    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

	    int width = dm.widthPixels; 
	    int height = dm.heightPixels;
	    WindowManager windowService = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE); // getting window
		Display mDisplay = windowService.getDefaultDisplay();
		
		// getOrientation returns the rotation constants 0 to 3, matching Surface.ROTATION_0
		// through ROTATION_270.
		int rotation = mDisplay.getOrientation();
		boolean isLandscape = ((rotation == 0 || rotation == 2) && width > height) || ((rotation == 1 || rotation == 3) && height > width);
		return isLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}
	
	/**
	 * Below API 19 the paths come from StorageOptions, which is told to refresh first. From API 19
	 * on, the method lists the app-specific directory on each external storage volume.
	 */
	@SuppressLint("NewApi")
	public static String[] getStorageDirectories2() {
		if(Build.VERSION.SDK_INT < 19) {
			StorageOptions.determineStorageOptions(Application.getInstance().getApplicationContext());
			return StorageOptions.paths;
		}
		else {
			Context appContext = Application.getInstance().getApplicationContext();
			File[] files = appContext.getExternalFilesDirs(null);
			String[] dirs = new String[files.length];
			for(int i = 0; i < files.length; i++)
				dirs[i] = files[i].getPath();

			return dirs;
		}
	}

    /**
     * Computes haversine great-circle distance on a sphere of radius 6378.137 km;
     * 0.017453292519943295 is π/180 and turns degrees into radians. From (0,0) to (1,0), a =
     * sin²(0.008727) ≈ 7.6e-5, c ≈ 0.017453 and the distance is ≈ 111.32 km.
     */
    public static double haversineInKM(double startLatitude, double startLongitude, double destLatitude, double destLongitude) {

        double earthRadius = 6378.137; // radius of earth in km

        double latDistance = (destLatitude - startLatitude) * 0.017453292519943295;
        double lonDistance = (destLongitude - startLongitude) * 0.017453292519943295;
        double a = Math.pow(Math.sin(latDistance / 2), 2) +
                Math.cos(startLatitude * 0.017453292519943295) * Math.cos(destLatitude * 0.017453292519943295) *
                        Math.pow(Math.sin(lonDistance / 2), 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return earthRadius * c;
    }

    /**
     * Scales the kilometre result, so it carries the same spherical-earth approximation.
     */
    public static double haversineInM(double startLatitude, double startLongitude,
                                      double destLatitude, double destLongitude) {

        return haversineInKM(startLatitude, startLongitude, destLatitude, destLongitude) * 1000;
    }
	
	/**
	 * Registers chart files in dataDir/charts that have no install record. Each file name is
	 * Base64-encoded for getDownloadableFromFilename, and a failed or null lookup skips the file.
	 * If the latest server file has the same byte size as the file on disk, its FileID and dates
	 * are reused. Otherwise the record gets a FileID one below getMinFileID(), today's date and no
	 * end date.
	 */
	public static void importExistingCharts() {

		DownloadComponent downloadComponent = new DownloadComponent();
		DownloadableData data = DownloadableData.getInstance();

		File chartDir = new File(Application.getInstance().dataDir + "/charts");
		// A missing or unreadable directory makes listFiles return null, which is logged and ends
		// the import.
		File[] charts = chartDir.listFiles(new ChartFileFilter());
		if(charts == null) {
			Log.e("SkyNav", "Charts list is null");
			return;
		}
		for(File chart : charts) {

			String filename = chart.getName();
			Downloadable downloadable = null;
			try {
                //noinspection CharsetObjectCanBeUsed
                downloadable = downloadComponent.getDownloadableFromFilename(Base64.encode(filename.getBytes("UTF-8")));
			} catch (Exception e) {
				Log.e("SkyNav", "Error importing existing chart " + chart.getName() + ": " + e.toString());
			}

            if(downloadable != null) {
                DownloadableFile downloadableFile = null;
                try {
                    downloadableFile = downloadComponent.getLatestDownloadableFile(downloadable.DownloadableID);
                } catch (Exception e) {
                    Log.e("SkyNav", "Error get latest DownloadableFile " + chart.getName() + ": " + e.toString());
                    e.printStackTrace();
                }

                // determine if size on disk matches server file size
                boolean validChartFile = downloadableFile != null && chart.length() == downloadableFile.FileSize;

                DownloadableFile df = new DownloadableFile();

                df.DownloadableID = downloadable.DownloadableID;
                // Size alone decides validity, so a different file of the same length is still
                // adopted as the server's version.
                df.FileID = validChartFile ? downloadableFile.FileID : data.getMinFileID() - 1;
                df.EffectiveDate = validChartFile ? downloadableFile.EffectiveDate : new Date();
                df.EndDate = validChartFile ? downloadableFile.EndDate : null;
                df.Filename = filename;
                df.InstallLocation = "charts/" + filename;

				// The installed check runs after the record is built, so charts that are already
				// installed cost only the lookups. addRecord and setAutoUpdate share one try, so a
				// failing addRecord also skips auto update.
				if (!data.isDownloadableInstalled(downloadable.DownloadableID)) {
					Log.i("SkyNav", "Importing existing chart: " + downloadable.Title);
					try {
						data.addRecord(downloadable, df);
						downloadComponent.setAutoUpdate(downloadable.DownloadableID, true);
					} catch (Exception e) {
						Log.e("SkyNav", "Error setting auto update for chart: " + e.toString());
					}
				} else {
					Log.i("SkyNav", "Skipping import. Chart already installed: " + downloadable.Title);
				}
            }
		}
	}

	/**
	 * Works like importExistingCharts on externalDir/files, but accepts only three file names,
	 * each mapped to a fixed title. The title, not the file name, is Base64-encoded for the
	 * lookup, and the record stores the bare file name as its install location.
	 */
	public static void importExistingDatabases() {
		
		DownloadComponent downloadComponent = new DownloadComponent();
		DownloadableData data = DownloadableData.getInstance();

		File databaseDir = new File(Application.getInstance().externalDir + "/files");
		File[] databases = databaseDir.listFiles(new DatabaseFileFilter());
		if(databases == null) {
			Log.e("SkyNav", "Database list is null");
			return;
		}
		for(File db : databases) {

			Downloadable downloadable = null;
			String filename = db.getName();
			String title = filename;
			if(filename.equals("navdata.db")) {
				title = "Naviator Database";
			}
			else if(filename.equals("basemap.db")) {
				title = "Low Detail Base Map";
			}
			else if(filename.equals("dtpp.db")){
				title = "FAA Terminal Procedures";
			}
			else{
				Log.i("SkyNav", "Skipping import of databases: " + filename);
				continue;
			}

			try {
                //noinspection CharsetObjectCanBeUsed
                downloadable = downloadComponent.getDownloadableFromFilename(Base64.encode(title.getBytes("UTF-8")));
			} catch (Exception e) {
				Log.e("SkyNav", "Error importing existing databases: " + e.toString());
			}

            if(downloadable != null) {

                DownloadableFile downloadableFile = null;
                // dtpp.db never fetches the latest server file, so it always gets the local FileID
                // and today's date.
                if(!filename.equals("dtpp.db")) {
                    try {
                        downloadableFile = downloadComponent.getLatestDownloadableFile(downloadable.DownloadableID);
                    } catch (Exception e) {
                        Log.e("SkyNav", "Error get latest DownloadableFile " + db.getName() + ": " + e.toString());
                        e.printStackTrace();
                    }
                }

                // determine if size on disk matches server file size
                boolean validDatabaseFile = downloadableFile != null && db.length() == downloadableFile.FileSize;

                DownloadableFile df = new DownloadableFile();

                df.DownloadableID = downloadable.DownloadableID;
                df.FileID = validDatabaseFile ? downloadableFile.FileID : data.getMinFileID() - 1;
                df.EffectiveDate = validDatabaseFile ? downloadableFile.EffectiveDate : new Date();
                df.EndDate = validDatabaseFile ? downloadableFile.EndDate : null;
                df.Filename = filename;
                df.InstallLocation = filename;

                if (!data.isDownloadableInstalled(downloadable.DownloadableID)) {
                    Log.i("SkyNav", "Importing existing database: " + downloadable.Title);
                    // Unlike the chart import, addRecord is outside any try here, so an exception
                    // from it ends the whole import.
                    data.addRecord(downloadable, df);
                    try {
                        downloadComponent.setAutoUpdate(downloadable.DownloadableID, true);
                    } catch (Exception e) {
                        Log.e("SkyNav", "Error setting auto update for database: " + e.toString());
                    }
                } else {
                    Log.i("SkyNav", "Skipping import. Database already installed: " + downloadable.Title);
                }
            }
            else {
                Log.i("SkyNav", "Downloadable is null");
            }
		}
	}
	
	/**
	 * Compares canonical paths, which resolve ".." segments and symbolic links, so an entry such
	 * as "../x" that lands outside dir is rejected. A separator is appended before the prefix test
	 * so a sibling like /data/app2 does not pass for /data/app. dir itself is accepted.
	 */
	private static void ensureInsideDir(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		if (!filePath.equals(dirPath) && !filePath.startsWith(prefix)) {
			throw new IOException("Entry is outside of the target directory: " + file.getPath());
		}
	}

	/**
	 * Empties the terrain cache, counts the archive's entries for progress, then streams each
	 * entry into dataDir under its relative zip path. The ZipFile is opened only to read size()
	 * and is closed before the streaming pass.
	 */
	public static void installTerrain(File f, IUnzipProgressHandler progressHandler) throws IOException {
	    
		// Clear existing terrain cache
	    File cacheDir = new File(Application.getInstance().dataDir + "/.terraincache");
	    Utility.deleteDirContents(cacheDir);
	    
		ZipFile zipFile = new ZipFile(f);
	    int totalFiles = zipFile.size();
	    zipFile.close();
		
        FileInputStream fis = new FileInputStream(f);
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
      
        ZipEntry ze;
        int size; 
        byte[] buffer = new byte[8192];
        int progressCount = 0;
        while ((ze = zis.getNextEntry()) != null)  {
        	
        	// The leading slash does no harm: the two-argument File constructor places it under
        	// dataDir, and ensureInsideDir then rejects names that climb out.
        	File entryFile = new File(Application.getInstance().dataDir, "/" + ze.getName());
        	ensureInsideDir(new File(Application.getInstance().dataDir + "/"), entryFile);
        	
        	// A file entry needs its parent directory to exist already, for example from an
        	// earlier directory entry. Otherwise FileOutputStream throws and extraction stops with
        	// that exception.
        	if (!ze.isDirectory())  {            
        		FileOutputStream fos = new FileOutputStream(entryFile);
        		BufferedOutputStream bos = new BufferedOutputStream(fos, buffer.length);

        		// ZipInputStream.read returns -1 at the end of the current entry, not of the whole
        		// archive, so this loop copies exactly one entry.
        		while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
        			bos.write(buffer, 0, size);
        		}

        		bos.flush();
        		bos.close();
        	}
        	else if(!entryFile.exists()) {
        		entryFile.mkdirs();
        	}
        	
        	progressCount++;
        	// Reports on every 50th entry, directories included. With 120 entries the handler sees
        	// 50 and 100 but never 120.
        	if(progressHandler != null && progressCount % 50 == 0) {
        		progressHandler.onProgress(totalFiles, progressCount);
        	}
        }
        zis.close();
        fis.close();
	}
	
	/**
	 * Checks only that a default sensor of this type exists; it does not register for readings.
	 * The other sensor checks below work the same way.
	 */
	public static boolean isAccelerometerAvailable(Context context) {

		SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

		// check if accelerometer is available
		return sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
	}

	public static boolean isAndroidR() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
	}

	public static boolean isBarometerAvailable(Context context) {

		SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

		// check if barometer is available
		return sm.getDefaultSensor(Sensor.TYPE_PRESSURE) != null;
	}

	/**
	 * Masks screenLayout down to its size bits before comparing, because the field also carries
	 * other layout flags.
	 */
	public static boolean isExtraLargeScreen() {
		return ((Application.getInstance().getApplicationContext()
				.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
				== Configuration.SCREENLAYOUT_SIZE_XLARGE);	
	}
	
	/**
	 * Looks up the package by name. A NameNotFoundException, or any other failure, counts as not
	 * installed.
	 */
	public static boolean isGooglePlayServiceInstalled() {
		boolean app_installed = false;
		try {
		    Application.getInstance().getPackageManager().getApplicationInfo("com.google.android.gms", 0);
		    app_installed = true;
		}
		catch (Exception e) {
		    app_installed = false;
		}
		return app_installed;	
	}
	
	public static boolean isGyroAvailable(Context context) {
		
		SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

		// check if gyro is available
		return sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
	}
	
	public static boolean isHoneycomb() {
		return Build.VERSION.SDK_INT >= 11;	
	}

	public static boolean isICS() {
		return Build.VERSION.SDK_INT >= 15;
	}
	
	/**
	 * Counts both the LARGE and XLARGE size classes as large. With checkFullScreen, a large screen
	 * is reported as not large while the MapActivity preferences have isFullScreen set.
	 */
	public static boolean isLargeScreen(boolean checkFullScreen) {
 
		Context context = Application.getInstance().getApplicationContext();
		boolean isLarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
				== Configuration.SCREENLAYOUT_SIZE_LARGE || (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
				== Configuration.SCREENLAYOUT_SIZE_XLARGE);
 
		if (isLarge && checkFullScreen) {
			SharedPreferences settings = context.getSharedPreferences("MapActivity", 0);
			isLarge = !settings.getBoolean("isFullScreen", false);
		}
		
		return isLarge;
	}
	
	public static boolean isLightSensorAvailable(Context context) {
		
		SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

		// check if light sensor is available
		return sm.getDefaultSensor(Sensor.TYPE_LIGHT) != null;
	}
	
	public static boolean isMagnetometerAvailable(Context context) {

		SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

		// check if magnetic field sensor is available
		return sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;
	}
	
	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}
	
	/**
	 * Only MEDIA_MOUNTED counts as writable. MEDIA_MOUNTED_READ_ONLY and every other state return
	 * false.
	 */
	public static boolean isStorageWritable() {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets the viewer start from a context that is not an Activity. When no
	 * app handles application/pdf, a dialog offers to download a reader, and showing that
	 * AlertDialog needs a context that can display windows.
	 */
	public static void launchPdfIntent(Context context, File pdfFile) {
	
		Uri pdf = Uri.fromFile(pdfFile);
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(pdf, "application/pdf");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			context.startActivity(intent);
		} catch(ActivityNotFoundException e) {
			new AlertDialog.Builder(context)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle("No PDF Reader Found")
			.setMessage("Viewing this document requires a PDF reader. Would you like to download Adobe Reader now?")
			.setPositiveButton("OK", new DownloadAdobeReaderListener(context))
			.setNegativeButton("No", new NoOpDialogClickListener())
			.show();
		}
	}
	
	/**
	 * Returns the MD5 of the string's UTF-8 bytes as 32 lowercase hex digits. On failure it logs
	 * and returns an empty string.
	 */
	public static String md5(String s) {
		try 
		{
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes("UTF-8"));
			byte[] messageDigest = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i=0; i<messageDigest.length; i++)
			{
				// Masking with 0xFF maps a negative byte to 0–255, so -1 prints as "ff" rather
				// than "ffffffff". A single digit gets a leading zero, so 0x0A becomes "0a".
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				if(h.length() == 1)
					hexString.append('0');
				hexString.append(h);
			}
			return hexString.toString();

		}
		catch(Exception ex) {
			Log.e("SkyNav", ex.toString());
		}
		return "";
	}

	// Necessary to properly handle conversion between devices that use a comma 
	// as a decimal separator instead of a decimal
	public static float parseFloat(String str) {
		// Uses the device's default locale, so "1,5" parses to 1.5 where the comma is the decimal
		// separator. parse reads from the start and ignores trailing text, so "12abc" gives 12.
		// Text that does not start with a number returns 0.
		DecimalFormat format = (DecimalFormat) NumberFormat.getInstance();
		float retVal = 0;
		try {
			retVal = format.parse(str).floatValue();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Tries four patterns in order and returns null if none matches. Format 1 is decimal degrees
	 * with hemisphere letters: 37.5N/122.25W gives lat 37.5 and lon -122.25. Format 2 is signed
	 * DDMMSS/DDDMMSS. Format 3 is the same but with three or more trailing digits. Format 4 is
	 * degrees plus decimal minutes.
	 */
	public static Coordinate parseLatLon(String llString) {
		
		String str1 = "^(\\d{1,2}\\.\\d+)(N|S)/(\\d{1,3}\\.\\d+)(E|W)$";
		String str2 = "^(-?\\d{2})(\\d{2})(\\d{2})/(-?\\d{3})(\\d{2})(\\d{2})$";
		String str3 = "^(-?\\d{2})(\\d{2})(\\d{3,})/(-?\\d{3})(\\d{2})(\\d{3,})$";
		String str4 = "^(-?\\d{2})(\\d{2}\\.\\d+)/(-?\\d{3})(\\d{2}\\.\\d+)$";
		
		Pattern r1 = Pattern.compile(str1);
		Pattern r2 = Pattern.compile(str2);
		Pattern r3 = Pattern.compile(str3);
		Pattern r4 = Pattern.compile(str4);
		
		// Trimming and upper-casing with Locale.US let input such as " 37.5n/122.25w " match
		// format 1.
		String in = llString.trim().toUpperCase(Locale.US);
		
		Matcher m1 = r1.matcher(in);
		Matcher m2 = r2.matcher(in);
		Matcher m3 = r3.matcher(in);
		Matcher m4 = r4.matcher(in);
		
		Coordinate result = null;
		
		if(m1.matches()) {
			
			double lat = Double.parseDouble(m1.group(1));
			double lon = Double.parseDouble(m1.group(3));

			if(m1.group(2).equals("S")) {
				lat *= -1;
			}
			if(m1.group(4).equals("W")) {
				lon *= -1;
			}

			result = new Coordinate(lon, lat);
			Log.e("SkyNav", "format 1 matched");
		}
		else if(m2.matches()) {

			// "373000/-1221500" gives 37 + 0.5 = 37.5 and -122 - 0.25 = -122.25.
			// Double.parseDouble("-00") is -0.0 and copySign keeps that sign, so "-003000" gives
			// -0.5.
			double lat1 = Double.parseDouble(m2.group(1));
			double lat2 = Double.parseDouble(m2.group(2));
			double lat3 = Double.parseDouble(m2.group(3));

			double lon1 = Double.parseDouble(m2.group(4));
			double lon2 = Double.parseDouble(m2.group(5));
			double lon3 = Double.parseDouble(m2.group(6));

			// minutes and seconds take the sign of the degrees
			double lat = lat1 + Math.copySign(lat2 / 60, lat1) + Math.copySign(lat3 / 3600, lat1);
			double lon = lon1 + Math.copySign(lon2 / 60, lon1) + Math.copySign(lon3 / 3600, lon1);

			result = new Coordinate(lon, lat);
			Log.e("SkyNav", "format 2 matched");
		}
		else if(m3.matches()) {

			double lat1 = Double.parseDouble(m3.group(1));
			double lat2 = Double.parseDouble(m3.group(2));
			double lat3 = Double.parseDouble(m3.group(3));

			double lon1 = Double.parseDouble(m3.group(4));
			double lon2 = Double.parseDouble(m3.group(5));
			double lon3 = Double.parseDouble(m3.group(6));

			// The seconds group has at least three digits and is divided by 36000, so in 3730125
			// the 125 counts as 12.5 seconds: 37 + 0.5 + 0.00347 ≈ 37.50347. Input with exactly
			// two seconds digits has already matched format 2.
			double lat = lat1 + Math.copySign(lat2 / 60, lat1) + Math.copySign(lat3 / 36000, lat1);
			double lon = lon1 + Math.copySign(lon2 / 60, lon1) + Math.copySign(lon3 / 36000, lon1);

			result = new Coordinate(lon, lat);
			Log.e("SkyNav", "format 3 matched");
		}
		else if(m4.matches()) {

			double lat1 = Double.parseDouble(m4.group(1));
			double lat2 = Double.parseDouble(m4.group(2));

			double lon1 = Double.parseDouble(m4.group(3));
			double lon2 = Double.parseDouble(m4.group(4));

			// "3730.5/-12215.25" gives 37 + 30.5/60 ≈ 37.5083 and -122 - 15.25/60 ≈ -122.2542.
			double lat = lat1 + Math.copySign(lat2 / 60, lat1);
			double lon = lon1 + Math.copySign(lon2 / 60, lon1);

			result = new Coordinate(lon, lat);
			Log.e("SkyNav", "format 4 matched");
		}
		
		if(result != null) Log.e("SkyNav", "Parsed lat/lon coordinate: " + result.toLongString());
		
		return result;
	}

    /**
     * Projects a point from the start along a bearing using the spherical direct formula. The
     * distance goes through arcsecToRadians to become an angle. With isMagBearing, the bearing
     * first goes through LocationData.getMagneticTrack at the start position, with 0 as its third
     * argument.
     */
    public static Coordinate radialDistance(double latitude, double longitude, double bearing, double distance, boolean isMagBearing) {

        Coordinate endpoint = new Coordinate();

        if(isMagBearing) {
            bearing = LocationData.getMagneticTrack(latitude, longitude, 0, (float) bearing);
        }

        distance = arcsecToRadians(distance);
        longitude = Math.toRadians(longitude);
        latitude = Math.toRadians(latitude);
        bearing = Math.toRadians(bearing);

        endpoint.y = Math.asin(Math.sin(latitude) * Math.cos(distance) +
                Math.cos(latitude) * Math.sin(distance) * Math.cos(bearing));

        // At a pole cos(lat) is 0 and the longitude term would divide by zero, so the start
        // longitude is kept.
        if (Math.cos(endpoint.y)==0) {
            endpoint.x=longitude;      // endpoint a pole
        } else {
            // Adding π, wrapping into [0, 2π) and subtracting π brings the longitude into [-π, π).
            endpoint.x=wrapAngle(longitude-Math.asin(Math.sin(bearing)*Math.sin(distance)/Math.cos(endpoint.y))+Math.PI,2.0*Math.PI)-Math.PI;
        }

        return new Coordinate(Math.toDegrees(endpoint.x), Math.toDegrees(endpoint.y));
    }
	
	/**
	 * Builds the altimeter dialog. The stored setting is shown in inches or as a whole number,
	 * depending on altimeterUseInches. The unit radio buttons rewrite the text through their
	 * listeners, and the calibrate button saves through AltimeterSettingSaveListener.
	 * NearestMetarLoadTask starts only after show() and receives the dialog.
	 */
	public static void setAltimeter(Context context) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean altimeterUseInches = prefs.getBoolean("altimeterUseInches", true);

		Dialog d = new Dialog(context);
		d.setContentView(R.layout.baro_settings);
		d.setTitle("Altimeter Setting");
		d.setCancelable(true);
		d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

	    RadioButton rdoMBar = (RadioButton) d.findViewById(R.id.rdoMillibars);
		RadioButton rdoInches = (RadioButton) d.findViewById(R.id.rdoInchesHg);
				
		final EditText txtQNH = (EditText) d.findViewById(R.id.txtQNH);
		Button btnCal = (Button) d.findViewById(R.id.btnCalibrate);
		
		(d.findViewById(R.id.rdgrp)).requestFocus();
		// The saved unit is checked before the listeners are attached, so restoring it does not
		// convert the text field.
		rdoInches.setChecked(altimeterUseInches);
		rdoInches.setOnCheckedChangeListener(new PressureUnitToInchesListener(txtQNH));
		rdoMBar.setOnCheckedChangeListener(new PressureUnitToHectopascalsListener((txtQNH)));
		
		float value = Application.getInstance().altimeterSetting;
		
		// In inches mode the stored value is multiplied by 0.029529981 and printed to two
		// decimals, so 1013 shows as 29.91. Otherwise it is truncated to an integer. String.format
		// uses the default locale, so the decimal separator may be a comma.
		txtQNH.setText(altimeterUseInches ? String.format("%.2f", value * 0.029529981f) : String.format("%d", (int)value));
        txtQNH.selectAll();
		txtQNH.requestFocus();
		
		btnCal.setOnClickListener(new AltimeterSettingSaveListener(txtQNH, rdoInches, prefs, d));
		d.show();
		
		NearestMetarLoadTask metarLoadTask = new NearestMetarLoadTask(d, context, prefs);
		metarLoadTask.execute();
	}

	/**
	 * Shows the night mode settings in a ConfirmDialogFragment whose body is inflated here, so the
	 * views can be found and wired even after show() is called. Each control writes its own
	 * preference through its listener. The context must be an Activity.
	 */
	public static void setNightMode(Context context) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean usePersistentNightTheme = prefs.getBoolean("enableNightMode", false);
		boolean autoNightTheme = prefs.getBoolean("autoNightMode", false);
		boolean enableRedFilter = prefs.getBoolean("redFilter", false);
		boolean invertApproachPlates = prefs.getBoolean("invertApproachPlates", false);

		View body = LayoutInflater.from(context).inflate(R.layout.brightness, null);
		ConfirmDialogFragment frag = new ConfirmDialogFragment();
		frag.setView(body);
		frag.setTitle("Night Mode Settings");
		frag.setHasRejectButton(false);
		frag.show(((Activity) context).getFragmentManager(), null);

		RadioButton rdoOn = (RadioButton) body.findViewById(R.id.rdoOn);
		RadioButton rdoOff = (RadioButton) body.findViewById(R.id.rdoOff);
		RadioButton rdoAuto = (RadioButton) body.findViewById(R.id.rdoAuto);
		CheckBox chkRedFilter = (CheckBox) body.findViewById(R.id.chkEnableRedFilter);
		CheckBox chkInvert = (CheckBox) body.findViewById(R.id.chkInvert);

		SeekBar sBar = (SeekBar) body.findViewById(R.id.sbBrightness);
		// State is restored before the listeners are attached, so these setChecked calls do not
		// write preferences back. Off is checked only when neither persistent nor automatic mode
		// is on, and screenBrightness defaults to 25.
		rdoOn.setChecked(usePersistentNightTheme);
		rdoAuto.setChecked(autoNightTheme);
		rdoOff.setChecked(!usePersistentNightTheme && !autoNightTheme);
		chkRedFilter.setChecked(enableRedFilter);
		chkInvert.setChecked(invertApproachPlates);
		sBar.setProgress(prefs.getInt("screenBrightness", 25));

		rdoOn.setOnCheckedChangeListener(new NightModeSwitchListener(prefs, context));
		rdoAuto.setOnCheckedChangeListener(new AutoNightModeListener(prefs));
		rdoOff.setOnCheckedChangeListener(new DayModeListener(prefs));
		chkRedFilter.setOnCheckedChangeListener(new RedFilterListener(prefs));
		chkInvert.setOnCheckedChangeListener(new InvertApproachPlatesListener(prefs));
		sBar.setOnSeekBarChangeListener(new ScreenBrightnessListener(prefs, sBar));
	}
	
	/**
	 * Not cancelable, so the dialog closes only through OK, which goes to
	 * UpdateContinueClickListener, or Cancel Download, which goes to UpdateCancelClickListener.
	 */
	public static void showCancelUpdateDialog(Context context, CancelUpdateResultListener listener) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle("Download in Progress");
		b.setCancelable(false);
		b.setPositiveButton("OK", new UpdateContinueClickListener(listener, context));
		b.setNegativeButton("Cancel Download", new UpdateCancelClickListener(listener));
		b.setMessage("Please wait for the download to finish...");
		
		AlertDialog a = b.create();
		a.show();
	}
	
	/**
	 * Single-button, non-cancelable warning. Its text comes from a string resource, and the
	 * acknowledgement goes to UpdateCancelNotificationListener.
	 */
	public static void showDtppFailureWarning(Context context, CancelUpdateResultListener listener) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle("Update(s) Failed");
		b.setCancelable(false);
		b.setPositiveButton("I Aknowledge", new UpdateCancelNotificationListener(context, listener));
		b.setMessage(R.string.dtppFailureWarning);

		AlertDialog a = b.create();
		a.show();
	}
	
	/**
	 * Copies the entries into a list, sorts it with EntryValueComparator and inserts the entries
	 * into a LinkedHashMap, whose iteration keeps that sorted order. The input map is not changed,
	 * and Collections.sort is stable, so equal values keep their original relative order.
	 */
	public static<T, Y> Map<T, Y> sortByValue(Map<T, Y> map) {
		List<Map.Entry<T, Y>> list = new ArrayList<Map.Entry<T, Y>>(map.entrySet());
		Collections.sort(list, new EntryValueComparator());
		
		Map<T, Y> result = new LinkedHashMap<T, Y>();
		for (Map.Entry<T, Y> entry : list) {
			result.put(entry.getKey(), entry.getValue());
		}
		return result;
	}

    /**
     * Shows each METAR as one text row with its altimeter value, station code and distance from
     * the last known location.
     */
    static class MetarAdapter extends ArrayAdapter<Metar> {

        public MetarAdapter(Context context, List<Metar> metars) {
            // Resource id 0 is never inflated, because getView supplies its own layout.
            super(context, 0, metars);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            if (convertView == null) {
                // A row view passed back by the list is reused, so only its text and background
                // are set for each row.
                convertView = View.inflate(getContext(), android.R.layout.simple_list_item_1, null);
            }
            // Lookup view for data population
            Metar metar = getItem(position);
            Location tempLoc = new Location("null");
            tempLoc.setLatitude(metar.coords.y);
            tempLoc.setLongitude(metar.coords.x);
            // distanceTo returns metres, and dividing by 1852 gives nautical miles for the nm
            // label. getLastLocation() and its location must be non-null here.
            float dist = tempLoc.distanceTo(Application.getInstance().getLastLocation().location) / 1852;
            String title = String.format(Locale.US, "%.2f    (%s - %.1fnm)", metar.altimeter, metar.stationCode, dist);
            TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
            tv.setText(title);

            // Return the completed view to render on screen
            convertView.setBackgroundResource(R.drawable.content_table_background);
            return convertView;
        }
    }
	
	/**
	 * Callback for the update dialogs: one method for continuing the download and one for
	 * cancelling it.
	 */
	public interface CancelUpdateResultListener {
		void onUpdateContinued();
		void onUpdateCanceled();
	}
	
	/**
	 * Receives the entry total and the count processed so far from installTerrain.
	 */
	public static interface IUnzipProgressHandler {
		void onProgress(int totalFiles, int files);
	}

	/**
	 * Unpacks a packed archive into dataDir/dcs/<cycle>. The cycle is the text after the first dot
	 * once ".dcs" is removed, so pack.x1.dcs gives x1; a name with no dot uses the whole name. The
	 * layout is a big-endian int file count, then for each file an int name length, the name
	 * bytes, an int byte count and the bytes.
	 */
	public static void unpackDCSFile(DownloadService context, File resource) throws IOException {

		String cycleExtension = resource.getName().replace(".dcs", "");
		int cycleID = cycleExtension.indexOf('.');
		String cycle = cycleExtension.substring(cycleID + 1);

		BufferedInputStream bis;
		DataInputStream dis;
		FileInputStream datFis;

		datFis = new FileInputStream(resource);
		bis = new BufferedInputStream(datFis, 8192);
		dis = new DataInputStream(bis);

		File untarDir = new File(Application.getInstance().dataDir + "/dcs/" + cycle);
		untarDir.mkdirs();
		int fileCount = dis.readInt();

		// FIXME: not sure what to set index size to make safe
		byte[] ascii = new byte[256];
		for (int i = 0; i < fileCount; i++) {

			int nDigits = dis.readInt();
			// A name longer than 256 bytes overflows the buffer, and readFully throws
			// IndexOutOfBoundsException.
			dis.readFully(ascii, 0, nDigits);

			// The last byte of each stored name is dropped, so a stored length of 6 gives a
			// five-character name.
			String name = new String(ascii, 0, nDigits - 1, "US-ASCII");

			int numBytes = dis.readInt();
			File currentFile = new File(Application.getInstance().dataDir + "/dcs/" + cycle + "/" + name);
			// Each name is checked against the cycle directory, so an entry that resolves outside
			// it throws before anything is written.
			ensureInsideDir(untarDir, currentFile);
			FileOutputStream fos = new FileOutputStream(currentFile);
			// Each file is read fully into memory at its stated size before being written.
			byte[] b = new byte[numBytes];
			dis.readFully(b, 0, numBytes);
			fos.write(b);
			fos.close();
		}

		// Closing the DataInputStream also closes the buffered and file streams beneath it.
		dis.close();
	}

	/**
	 * Uses the same format and steps as unpackDCSFile, with ".tpp" stripped and output under
	 * dataDir/dtpp/<cycle>. cleanupDownloads removes that directory once its file expires.
	 */
	public static void unpackDTPPFile(DownloadService context, File resource) throws IOException {
		
		String airacExt = resource.getName().replace(".tpp", "");
		int id = airacExt.indexOf('.');
		String airacCycle = airacExt.substring(id+1);

		BufferedInputStream bis;
        DataInputStream dis;
        FileInputStream datFis;

        datFis = new FileInputStream(resource);
        bis = new BufferedInputStream(datFis, 8192);
        dis = new DataInputStream(bis);

        File untarDir = new File(Application.getInstance().dataDir + "/dtpp/" + airacCycle);
        untarDir.mkdirs();
        int fileCount = dis.readInt();

        //FIXME: not sure what to set index size to make safe
        byte[] ascii = new byte[256];
        for(int i = 0; i < fileCount; i++) {

            int nDigits = dis.readInt();
            dis.readFully(ascii, 0, nDigits);

            // As in unpackDCSFile, the last byte of the name is discarded.
            String name = new String(ascii, 0, nDigits - 1, "US-ASCII");

            int numBytes = dis.readInt();
            File currentFile = new File(Application.getInstance().dataDir + "/dtpp/" + airacCycle + "/" + name);
            ensureInsideDir(untarDir, currentFile);
            FileOutputStream fos = new FileOutputStream(currentFile);
            byte[] b = new byte[numBytes];
            dis.readFully(b, 0, numBytes);
            fos.write(b);
            fos.close();
        }

        dis.close();
	}

}
