/*
 * Prepares the app's storage and registers a prebuilt navigation database as if it had been
 * downloaded, then returns the application. The database file is copied from the build output into
 * externalDir. A Downloadable with one DownloadableFile naming that file is then added through
 * DownloadableData, so the data classes find both the file and its record. initApplication runs
 * before anything reads app.externalDir.
 */
package com.velterio.skynav.data;

import com.velterio.skynav.Application;
import com.velterio.skynav.webservices.Downloadable;
import com.velterio.skynav.webservices.DownloadableFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;

/**
 * Starts the app's storage as LauncherActivity does and installs the sample navigation database
 * (built from src/main/sql/downloads/navdata.sql) the way a finished download is installed: the
 * file under externalDir and its row in downloadables.db as downloadable 162.
 */
public final class NavigationSample {

	public static Application install() throws Exception {
		Application app = Application.getInstance();
		app.initApplication();

		File installed = new File(app.externalDir, "navdata.db");
		// REPLACE_EXISTING lets each test's install overwrite the copy left by the test before.
		Files.copy(new File("target/downloads/navdata.db").toPath(), installed.toPath(), StandardCopyOption.REPLACE_EXISTING);

		Downloadable download = new Downloadable();
		download.DownloadableID = 162;
		download.Title = "Navigation data";
		download.Description = "Sample navigation data";
		DownloadableFile file = new DownloadableFile();
		file.FileID = 1;
		file.DownloadableID = 162;
		file.Filename = "navdata.db";
		file.InstallLocation = "navdata.db";
		// The effective date is 86,400,000 ms (one day) before now, computed as a long.
		file.EffectiveDate = new Date(System.currentTimeMillis() - 24L * 3600 * 1000);
		download.Files = new DownloadableFile[] { file };
		// The file carries the same DownloadableID, 162, as the download it is recorded with.
		DownloadableData.getInstance().addRecord(download, file);
		return app;
	}
}
