/*
 * Checks the base-map download screen. It takes an area as top-left and bottom-right latitude and
 * longitude, shows an estimated size, and downloads map tiles into the app's .cache2 folder. Each
 * test signs in, opens a fresh screen, fills the four fields and presses start. One area is small
 * enough to download, and the other is refused for its size.
 */
package com.velterio.skynav.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The base-map download screen: an area typed as corner coordinates, its size estimate and limit,
 * and the tiles written to the cache folder.
 */
@RunWith(AppTestRunner.class)
public class BaseMapDownloadTest {

	private Application app;
	private Activity screen;

	@Before
	public void open() throws Exception {
		app = TestHost.signedIn(true);
		screen = Robolectric.buildActivity(BaseMapDownloadActivity.class).setup().get();
	}

	/**
	 * The fields take top latitude, left longitude, bottom latitude and right longitude, and
	 * setting the text alone updates the size estimate.
	 */
	private void area(String top, String left, String bottom, String right) {
		((EditText) screen.findViewById(R.id.txtTopLeftLatitude)).setText(top);
		((EditText) screen.findViewById(R.id.txtTopLeftLongitude)).setText(left);
		((EditText) screen.findViewById(R.id.txtBottomRightLatitude)).setText(bottom);
		((EditText) screen.findViewById(R.id.txtBottomRightLongitude)).setText(right);
	}

	@Test
	public void theTilesOfTheTypedAreaAreStoredForTheMap() throws Exception {
		area("47.7", "-122.5", "47.4", "-122.1");
		assertEquals("Estimated Download Size: 4.4 MB",
				((TextView) screen.findViewById(R.id.lblEstimatedSize)).getText().toString());
		screen.findViewById(R.id.btnStartDownload).performClick();
		// The download runs in the background, and 2000 ms lets it finish before the toast is
		// read.
		TestHost.settle(2000);

		assertEquals("Download completed.", ShadowToast.getTextOfLatestToast());
		// Seattle at zoom 12: column 656, row 2663 counted from the south
		assertTrue(new File(app.dataDir, ".cache2/12/656/2663.png").exists());
	}

	@Test
	public void anAreaOverTheLimitIsRefused() throws Exception {
		// 40° of latitude by 70° of longitude is far above the 800,000 square-mile limit.
		area("60", "-130", "20", "-60");
		screen.findViewById(R.id.btnStartDownload).performClick();
		TestHost.settle(500);

		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Select an area less than 800,000 sq. miles."));
		// A refused area writes no tiles, and not even the cache folder is created.
		assertFalse(new File(app.dataDir, ".cache2").exists());
	}
}
