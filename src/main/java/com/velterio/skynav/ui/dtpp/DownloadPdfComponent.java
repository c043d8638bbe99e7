/*
 * Downloads chart files into the app's data directory, either one at a time from a database query
 * or as whole per-state package files, while a progress dialog shows status. Each public method
 * checks connectivity, builds a horizontal ProgressDialog, stores the completion callback in a
 * shared field and starts an AsyncTask. The task fetches over HTTP on a background thread and
 * updates the dialog through publishProgress. When it finishes, it hides the dialog and passes its
 * path list to whichever callback the field then holds. When the current cycle differs from the
 * newest one on record, both cycles are fetched.
 */
package com.velterio.skynav.ui.dtpp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.data.DTPPData;
import com.velterio.skynav.data.DownloadableData;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DownloadPdfComponent {
	
	/**
	 * Filled by downloadAllPackages; its first entry is removed right after that state's download
	 * starts, so what remains are the states not yet started.
	 */
	List<String> stateCodes = null;
	boolean busy = false;
	/**
	 * Replaced on every download start; both task types update and hide whatever dialog this field
	 * holds when they publish or finish.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Set at the top of downloadFiles and downloadPackagedFiles, before the connectivity check, so
	 * even a call that aborts replaces it; read in each task's onPostExecute.
	 */
	private IDownloadTaskCallback callback;
	// The caller's callback for downloadAllPackages; ContinueDownloadCallback runs it once the queue is empty.
	IDownloadTaskCallback allPackagesCallback;
	/**
	 * Created once with this component and passed as the per-state callback for every package that
	 * downloadAllPackages starts.
	 */
	private IDownloadTaskCallback defaultCallback = new ContinueDownloadCallback(this);

	private Context context;
	
	private class StateProgress {
		public int percent;
		public String stateName;
		public String effectiveDate;
		
		public StateProgress(int percent, String stateName, String effectiveDate) {
			this.percent = percent;
			this.stateName = stateName;
			this.effectiveDate = effectiveDate;
		}
	}

	private class FileProgress {
		public int percent;
		public String title;
		public String subtitle;

		public FileProgress(int percent, String title, String subtitle) {
			this.percent = percent;
			this.title = subtitle;
			this.subtitle = title;
		}
	}

	/**
	 * Runs the SQL query given as its single parameter; each row supplies display text in columns
	 * 0 and 1, a file name in column 2 and a type code in column 3.
	 */
	class FileDownloadTask extends AsyncTask<String, FileProgress, Void> {
		
		List<String> downloadedPaths = new ArrayList<String>();

		private FileDownloadTask() {
		}

		private String getNewestCycle() {
			File newestF = DownloadableData.getInstance().getNewestFile(163);
			return newestF != null ? DTPPData.getCycle(newestF) : "";
		}

		private void downloadFile(String filename, String cycle, String eff)
				throws IOException {
			// Rows whose column-3 code is one of these four fetch the name as given; any other
			// code fetches it with ".PDF" swapped for ".png", so "A1.PDF" becomes "A1.png" (the
			// replace is case-sensitive).
			if (!eff.equals("AHS") && !eff.equals("MIN") && !eff.equals("HOT")
					&& !eff.equals("LAH")) {
				filename = filename.replace(".PDF", ".png");
			}
			// A file already in the cycle directory is reported as downloaded without any network
			// request.
			if (new File(Application.getInstance().dataDir
					+ "/dtpp/" + cycle + "/" + filename).exists()) {
				downloadedPaths
				.add(Application.getInstance().dataDir
						+ "/dtpp/"
						+ cycle
						+ "/"
						+ filename);
				return;
			}
			URL u = new URL(
					"http://dtpp.charts.example/" + cycle + "/" + filename);

			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setRequestMethod("GET");
			c.setDoOutput(false);
			c.connect();
			
			// The body is written under a ".temp" name and renamed only after it is fully read, so
			// a broken transfer never leaves a file under the final name that the existence check
			// above would accept.
			File file = new File(Application.getInstance().dataDir
					+ "/dtpp/" + cycle + "/", filename + ".temp");

			file.getParentFile().getParentFile().mkdirs();
			file.getParentFile().mkdirs();
			
			if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
				FileOutputStream fos = new FileOutputStream(file);
				InputStream is = c.getInputStream();

				byte[] buffer = new byte[0x10000];
				int len1 = 0;
				while ((len1 = is.read(buffer)) > 0) {
					fos.write(buffer, 0, len1);
				}

				is.close();
				fos.close();

				String path = Application.getInstance().dataDir
						+ "/dtpp/" + cycle + "/" + filename;

				file.renameTo(new File(path));

				downloadedPaths.add(path);

			} else {
				// No exception is thrown here, so the row loop goes on and this file's path is not
				// added to downloadedPaths.
				Log.e("SkyNav", "HTTP ERROR CODE " + c.getResponseCode()
						+ " FOR FILE " + filename);
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			String cycle = DTPPData.getInstance().getCycle();
			String newestCycle = getNewestCycle();

			SQLiteDatabase db = DTPPData.getReadableDatabase();
			// The caller's query must return at least four columns in the order described above.
			Cursor c = db.rawQuery(params[0], null);

			int totalFiles = c.getCount();
			int downloadedCount = 0;
			while (c.moveToNext()) {
				if (isCancelled())
					break;

				downloadedCount++;

				// The percentage is computed before the file is fetched: the 3rd of 12 rows shows
				// 25, and the last row shows 100 while it is still downloading. With the
				// constructor's assignments, the dialog shows column 0 above column 1.
				publishProgress(new FileProgress(
						(int) ((float) (downloadedCount) / totalFiles * 100),
						c.getString(1), c.getString(0)));

				// A failure is logged and the loop moves to the next row; if the current-cycle
				// fetch throws, that row's newest-cycle copy is skipped too.
				try {
					downloadFile(c.getString(2), cycle, c.getString(3));
					// A second copy is fetched only when a newest cycle is known and differs from
					// the current one.
					if (!cycle.equals(newestCycle) && !newestCycle.equals("")) {
						downloadFile(c.getString(2), newestCycle,
								c.getString(3));
					}
				} catch (Exception e) {
					Log.e("SkyNav", e.toString());
					e.printStackTrace();
				}
			}
			c.close();
			db.close();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			progressDialog.hide();
			if (callback != null)
				callback.onDownloadComplete(downloadedPaths);
		}

		@Override
		protected void onProgressUpdate(FileProgress... values) {
			progressDialog.setProgress(values[0].percent);
			progressDialog.setMessage(values[0].title + "\n\n"+values[0].subtitle);
		}
		
	}

	/**
	 * Takes a state code and unpacks the "<code>.tpp" package for the current cycle, and for the
	 * newest cycle when that differs.
	 */
	class StateDownloadTask extends AsyncTask<String, StateProgress, Void> {
		String stateName;
		List<String> downloadedPaths = new ArrayList<String>();
		
		/**
		 * Both counters span the current and newest packages, so the progress bar runs once across
		 * both.
		 */
		int totalFiles = 0;
		int downloadedCount = 0;

		private StateDownloadTask() {
		}
		
		private int getFileCount(String stateCode) {
			File newestF = DownloadableData.getInstance().getNewestFile(163);
			return newestF != null ? DTPPData.getFileCountForState(newestF, stateCode) : 0;
		}
		
		private String getNewestCycle() {
			File newestF = DownloadableData.getInstance().getNewestFile(163);
			return newestF != null ? DTPPData.getCycle(newestF) : "";
		}

		private void downloadStateFile(String stateCode, String cycle, String eff)
				throws IOException {
			URL u = new URL("http://dtpp.charts.example/" + cycle + "/" + stateCode + ".tpp");

			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setRequestMethod("GET");
			c.setDoOutput(false);
			c.connect();
			if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = c.getInputStream();
				DataInputStream fis = new DataInputStream(new BufferedInputStream(is, 8192));
				
				// create cycle directory if necessary
				(new File(Application.getInstance().dataDir + "/dtpp/" + cycle)).mkdirs();
				
				// Package layout as read here: a big-endian int entry count, then for each entry
				// an int name length that includes a trailing null byte, the name bytes, an int
				// data length and the data bytes.
				int numFiles = fis.readInt();
				
				// A name length above 256 makes readFully throw, which ends the package.
				byte[] filenameBuffer = new byte[256];
				
				publishProgress(new StateProgress(
						(int) ((float) (downloadedCount) / totalFiles * 100),
						stateName, eff));
				
				for (int i = 0; i < numFiles; i++) {
					int filenameLen = fis.readInt();
					fis.readFully(filenameBuffer, 0, filenameLen);
					String filename = new String(filenameBuffer , 0, filenameLen-1, "US-ASCII"); // strip off null byte
					
					int fileLen = fis.readInt();
					
					File f = new File(Application.getInstance().dataDir + "/dtpp/" + cycle + "/" + filename);
					// Rejects names that resolve outside the cycle directory, such as "../x"; the
					// IOException ends this package, and the catch in doInBackground then skips
					// any package not yet fetched.
					if (!isInsideDirectory(f, new File(Application.getInstance().dataDir + "/dtpp/" + cycle))) {
						throw new IOException("Invalid file name in package: " + filename);
					}
					if (f.exists()) f.delete();
					f.createNewFile();
					
					FileOutputStream fos = new FileOutputStream(f);
					
					// Each entry is held whole in memory before it is written.
					byte[] buffer = new byte[fileLen];
					fis.readFully(buffer, 0, fileLen);
					
					fos.write(buffer);
					fos.close();
					
					downloadedCount++;
					// Progress is published only every tenth entry, e.g. at 10, 20 and 30, which
					// limits UI-thread updates.
					if (downloadedCount % 10 == 0)
						publishProgress(new StateProgress(
								(int) ((float) (downloadedCount) / totalFiles * 100),
								stateName, eff));
				}
				
				fis.close();
			} else {
				Log.e("SkyNav", "HTTP ERROR CODE " + c.getResponseCode()
						+ " FOR STATE " + stateCode);
			}
		}

		private boolean isInsideDirectory(File f, File dir) throws IOException {
			String dirPath = dir.getCanonicalPath();
			// The trailing separator keeps a sibling such as ".../dtpp/2401x/f" from passing as
			// inside ".../dtpp/2401".
			if (!dirPath.endsWith(File.separator)) dirPath += File.separator;
			return f.getCanonicalPath().startsWith(dirPath);
		}

		private String getNewestCycleDateRange() {
			File newestF = DownloadableData.getInstance().getNewestFile(163);
			return newestF != null ? DTPPData.getCycleDateRange(newestF) : "";
		}

		@Override
		protected Void doInBackground(String... params) {
			DTPPData app = DTPPData.getInstance();
			String cycle = app.getCycle();
			String eff = app.getCycleDateRange();
			String newestCycle = getNewestCycle();
			String newestCycleDateRange = getNewestCycleDateRange();
			
			stateName = app.getStateName(params[0]);
			
			totalFiles = app.getFileCountForState(params[0]);
			
			// Adds the newest cycle's count for this state so the percentage covers both packages.
			if (!cycle.equals(newestCycle)) totalFiles += getFileCount(params[0]);

			
			// One try covers both packages, so any exception in the current-cycle package also
			// skips the newest-cycle one.
			try {
				downloadStateFile(params[0], cycle, eff);
				if (!cycle.equals(newestCycle)) {
					downloadStateFile(params[0], newestCycle, newestCycleDateRange);
				}
			} catch (Exception e) {
				Log.e("SkyNav", e.toString());
				e.printStackTrace();
			}
			
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			progressDialog.hide();
			if (callback != null)
				callback.onDownloadComplete(downloadedPaths);
		}

		@Override
		protected void onProgressUpdate(StateProgress... values) {
			progressDialog.setProgress(values[0].percent);
			progressDialog.setMessage("Downloading " + values[0].stateName + "\nEffective "
					+ values[0].effectiveDate);
		}
	}

	public DownloadPdfComponent(Context context) {
		this.context = context;
	}

	/**
	 * Starts the queued all-states download; later states are started through defaultCallback
	 * rather than by this method.
	 */
	public void downloadAllPackages(IDownloadTaskCallback onDownloadComplete) {
		allPackagesCallback = onDownloadComplete;
		
		if (!Application.getInstance().isNetworkConnected()) {
			Toast toast = Toast
					.makeText(
							context,
							"Error: Cannot download without an internet connection",
							Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		
		busy = false;
		// An empty list makes get(0) below throw IndexOutOfBoundsException.
		stateCodes = DTPPData.getInstance().getStateCodes();
		
		downloadPackagedFiles(stateCodes.get(0), defaultCallback);
		// Removed only after the first state's task has been started, so stateCodes holds just the
		// states still to start.
		stateCodes.remove(0);
	}

	public void downloadFiles(String query, IDownloadTaskCallback onDownloadComplete) {
		callback = onDownloadComplete;

		if (!Application.getInstance().isNetworkConnected()) {
			Toast toast = Toast
					.makeText(
							context,
							"Error: Cannot download file without an internet connection",
							Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		
		FileDownloadTask task = new FileDownloadTask();
		
		// A new dialog is built for every call; the Cancel button's listener receives this task.
		progressDialog = new ProgressDialog(this.context);
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		progressDialog.setTitle("Downloading File");
		progressDialog.setMessage("");
		progressDialog.setCancelable(false);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
				new CancelTaskDialogListener(this, task));
		progressDialog.show();

		task.execute(query);
		
	}

	public void downloadPackagedFiles(String state, IDownloadTaskCallback onDownloadComplete) {
		callback = onDownloadComplete;

		if (!Application.getInstance().isNetworkConnected()) {
			Toast toast = Toast
					.makeText(
							context,
							"Error: Cannot download without an internet connection",
							Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		StateDownloadTask task = new StateDownloadTask();
		
		progressDialog = new ProgressDialog(this.context);
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		progressDialog.setTitle("Downloading Files for " + DTPPData.getInstance().getStateName(state));
		progressDialog.setMessage("");
		progressDialog.setCancelable(false);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
				new CancelDownloadDialogListener(this, task));
		
		// The task reads progressDialog only in its progress and completion callbacks, which run
		// on the UI thread after this method returns, so the dialog is already shown by then.
		task.execute(state);

		progressDialog.show();

	}
}
