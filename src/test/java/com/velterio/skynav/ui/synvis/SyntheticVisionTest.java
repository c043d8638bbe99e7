/*
 * Exercises synthetic vision as opened from the map. A terrain download is installed, the
 * simulator link is switched on in settings and fed a position and attitude, and the toolbar
 * button opens SVFragment once the disclaimer is accepted. No GL thread runs, so draw calls the
 * renderer's surface and frame callbacks directly. field reads private renderer state by
 * reflection, so the camera, obstacles, runways, labels and terrain tiles computed for each frame
 * can be checked. drawnText draws 2D views onto a bitmap canvas and collects the text that
 * Robolectric recorded.
 */
package com.velterio.skynav.ui.synvis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.Matrix;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.FsxConnector;
import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.PreferencesActivity;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.ahrs.AHRSManager;
import com.velterio.skynav.entities.Obstacle;
import com.velterio.skynav.entities.PointD;
import com.velterio.skynav.tiles.TerrainTileServer;
import com.velterio.skynav.ui.downloads.Downloads;
import com.velterio.skynav.ui.map.MapActivity;
import com.velterio.skynav.ui.synvis.terrain.TerrainRenderer;
import com.velterio.skynav.ui.synvis.terrain.TerrainTile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.SimulatorPlugin;

/**
 * Synthetic vision as the map's toolbar opens it, over the sample terrain download, with the
 * aircraft's position and attitude from the simulator link. The GL thread's part (surface created,
 * resized, frames drawn) runs on Robolectric's GLES shadows, which draw nothing: what is checked
 * is what the app computes for each frame.
 */
@RunWith(AppTestRunner.class)
public class SyntheticVisionTest {

	/** The terrain download of the stand-in's catalogue (around Seattle). */
	private static final int TERRAIN = 321;

	@SuppressWarnings("unchecked")
	private static <T> T field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own runtime class, not its superclasses, so
		// the named field must be declared there. A wrong type shows up only where the caller uses
		// the result.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	private static String drawnText(View view) {
		// Layout is forced at the bitmap's size so that the view has bounds to draw into.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		view.layout(0, 0, 480, 800);
		view.draw(canvas);
		StringBuilder s = new StringBuilder();
		// Robolectric's canvas shadow records each drawText call. Joining them with newlines lets
		// tests look for a label followed by its value.
		for (int i = 0; i < Shadows.shadowOf(canvas).getTextHistoryCount(); i++) {
			s.append(Shadows.shadowOf(canvas).getDrawnTextEvent(i).text).append('\n');
		}
		return s.toString();
	}

	/** The map with synthetic vision opened from its toolbar and the disclaimer accepted. */
	private static SVFragment open(Activity map) throws Exception {
		map.findViewById(R.id.btnSynVis).performClick();
		TestHost.settle(300);
		// The disclaimer may not show, so it is accepted only when present. Accepting it sets
		// 3d_HideDisclaimer, which the first test checks.
		AlertDialog disclaimer = (AlertDialog) ShadowDialog.getLatestDialog();
		if (disclaimer != null && disclaimer.isShowing()) {
			disclaimer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			TestHost.settle(100);
		}
		// SVFragment is looked up under the tag left in the map's fragment manager.
		return (SVFragment) map.getFragmentManager().findFragmentByTag("left");
	}

	/** What the GL thread does with the view's renderer: the surface made, then frames. */
	private static SynVisRenderer draw(SVFragment sv, int frames) throws Exception {
		// renderer is the GL view's private field that the GL thread would otherwise call.
		SynVisRenderer renderer = field(sv.mGLView, "renderer");
		// The calls follow the GL thread's order: surface created, size set to 480 by 800, then
		// frames. Settling between frames lets work posted by one frame run before the next.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 800);
		for (int i = 0; i < frames; i++) {
			renderer.onDrawFrame(null);
			TestHost.settle(100);
		}
		return renderer;
	}

	/**
	 * The simulator link switched on in the settings (its row, as the user taps it), and the
	 * simulator that then feeds the app; the AHRS starts as in a new process.
	 */
	private static SimulatorPlugin link() throws Exception {
		// AHRSManager's singleton is rebuilt so that it starts as it would in a new process.
		TestHost.freshSingletons(AHRSManager.class);
		PreferenceActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		TestHost.click(settings, "fsxConnector");
		return new SimulatorPlugin();
	}

	@Test
	public void theViewShowsTheSceneAroundTheAircraft() throws Exception {
		Application app = TestHost.signedIn(true);
		Downloads.install(TERRAIN);
		try (SimulatorPlugin sim = link()) {
			// 900 m over Boeing Field's south end, tracking 340, nose 5 degrees up, banked 20 right
			sim.position(47.40, -122.31, 900, 340, 60);
			sim.flightData(900, 60, 340, 5, 20, 0, 1);
			TestHost.settle(300);
			Activity map = Robolectric.buildActivity(MapActivity.class).setup().get();
			TestHost.settle(300);

			SVFragment sv = open(map);
			// Accepting the disclaimer stored the flag that hides it.
			assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("3d_HideDisclaimer", false));
			// The position moves 0.01 degrees north after opening, so the camera check below shows
			// that the view follows the latest fix, 47.41.
			sim.position(47.41, -122.31, 900, 340, 60);
			TestHost.settle(300);
			SynVisRenderer renderer = draw(sv, 15);

			// The camera: at the last fix, heading along the track, pitched and banked as the AHRS
			double[] at = sv.mGLView.getViewPosition();
			// The view position is Mercator x and y, with altitude in metres third, each checked
			// to within 1.
			assertEquals(MercatorProjection.lonToX(-122.31), at[0], 1);
			assertEquals(MercatorProjection.latToY(47.41), at[1], 1);
			assertEquals(900, at[2], 1);
			float[] camera = new float[16];
			// Inverting the view matrix gives the camera's world transform. The negated third
			// column is the look direction, and atan2 of its x and y gives the heading. For 340 it
			// returns -20, and adding 360 gives 340. The vertical parts of the look and right axes
			// give pitch 5 and bank 20.
			Matrix.invertM(camera, 0, sv.mGLView.getViewMatrix(), 0);
			assertEquals(340, Math.toDegrees(Math.atan2(-camera[8], -camera[9])) + 360, 0.5);
			assertEquals(5, Math.toDegrees(Math.asin(-camera[10])), 0.5);
			assertEquals(20, Math.toDegrees(Math.asin(-camera[2])), 0.5);

			// Obstacles of the navigation data over 200 ft, each standing on the terrain
			List<Obstacle> obstacles = field(field(renderer, "obstacleRenderer"), "obstacles");
			// Three obstacles pass the filter; 61 m is about 200 ft. Each obstacle's ground
			// elevation equals the terrain sampled at its own position.
			assertEquals(3, obstacles.size());
			String dir = app.dataDir.getPath() + "/";
			for (Obstacle o : obstacles) {
				assertTrue(o.heightAGL >= 61);
				assertEquals(TerrainTileServer.getElevation(dir, o.coordinate.y, o.coordinate.x), o.groundElevation, 0.01);
			}

			// Runways of the airports around, Seattle-Tacoma's three among them, 150 ft wide
			List<String> runways = new ArrayList<String>();
			for (Object r : (List<?>) field(field(renderer, "runwayRenderer"), "runways")) {
				// Runways are collected as baseId/width, where 45.72 m is 150 ft, and each must
				// have an elevation above 60.
				runways.add(field(r, "baseId") + "/" + field(r, "width"));
				assertTrue((float) field(r, "elevation") > 60);
			}
			assertTrue(runways.toString(), runways.containsAll(java.util.Arrays.asList("16L/45.72", "16C/45.72", "16R/45.72")));

			// Airports ahead get a label and a line up from the ground, the nearest first
			AirportLabelsView labels = (AirportLabelsView) sv.getView().findViewById(R.id.aptLabels);
			String labelText = drawnText(labels);
			// Labels are drawn nearest first, so the text starts with KSEA and its distance from
			// the fix.
			assertTrue(labelText, labelText.startsWith("KSEA - 2.3nm"));
			// One more frame is drawn before the waypoint renderer's list is read, and that list
			// also starts with KSEA.
			renderer.onDrawFrame(null);
			List<?> lines = field(field(renderer, "waypointRenderer"), "waypoints");
			assertEquals("KSEA", lines.get(0).toString());

			// The overlay: attitude, ground speed, GPS altitude and the height over the terrain
			String overlay = drawnText(sv.getView().findViewById(R.id.pfd));
			// Height above terrain is the altitude minus the terrain under the fix, in metres,
			// converted to feet and truncated. The overlay prints it with grouping, so 2713 would
			// show as 2,713 AGL.
			int agl = (int) ((900 - TerrainTileServer.getElevation(dir, 47.41, -122.31)) * 3.28084f);
			assertTrue(overlay, overlay.contains(String.format(java.util.Locale.US, "%,d AGL", agl)));
			assertTrue(overlay, overlay.contains("G/S\n"));
			assertTrue(overlay, overlay.contains("GPS ALT\n"));
			// The link's attitude reaches the overlay, so the missing-attitude warning is not
			// drawn.
			assertFalse(overlay, overlay.contains("NO ATTITUDE"));
		} finally {
			// Disconnecting the singleton connector in finally stops the link from staying open
			// for later tests, even when an assertion fails.
			FsxConnector.getInstance().disconnect();
		}
	}

	@Test
	public void theMenuAndTheSwitchesChangeWhatIsShown() throws Exception {
		Application app = TestHost.signedIn(true);
		Downloads.install(TERRAIN);
		try (SimulatorPlugin sim = link()) {
			sim.position(47.40, -122.31, 900, 340, 60);
			sim.flightData(1000, 50, 340, 0, 0, 0, 1);
			TestHost.settle(300);
			Activity map = Robolectric.buildActivity(MapActivity.class).setup().get();
			TestHost.settle(300);
			SVFragment sv = open(map);

			// Both menu items switch the overlay's readouts and are stored as preferences with the
			// same names.
			Shadows.shadowOf(map).clickMenuItem(R.id.mnuIAS);
			Shadows.shadowOf(map).clickMenuItem(R.id.mnuPressureAlt);
			draw(sv, 2);
			String overlay = drawnText(sv.getView().findViewById(R.id.pfd));
			// 50 m/s is 97 kt
			assertTrue(overlay, overlay.contains("IAS\n"));
			// 50 m/s × 3600 / 1852 = 97.19 kt, which the overlay shows as 97 on a line of its own.
			assertTrue(overlay, overlay.contains("\n97\n"));
			assertFalse(overlay, overlay.contains("GPS ALT"));
			assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("mnuIAS", false));
			assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("mnuPressureAlt", false));

			// The obstacles switch, on by default, takes them out of the scene
			sv.getView().findViewById(R.id.switchObstacles).performClick();
			// The switch changes the renderer's flag at once and stores 3d_enableObstacles as
			// false.
			assertFalse((boolean) field(field(sv.mGLView, "renderer"), "showObstacles"));
			assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("3d_enableObstacles", true));
		} finally {
			FsxConnector.getInstance().disconnect();
		}
	}

	@Test
	public void theDrawDistanceSettingIsHowFarTheViewReaches() throws Exception {
		Application app = TestHost.signedIn(true);
		Downloads.install(TERRAIN);
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		TestHost.click(settings, "Synthetic Vision");
		PreferenceActivity synvis = (PreferenceActivity) TestHost.follow(settings);
		TestHost.click(synvis, "svDrawDistance");
		AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 1 of the draw-distance choices stores 30, which is read back below as an int.
		Shadows.shadowOf(choices).clickOnItem(1);
		// The choice closes its dialog from a task posted to the dialog's window, which
		// Robolectric doesn't attach; the host closes it.
		choices.dismiss();
		TestHost.settle(100);
		assertEquals(30, PreferenceManager.getDefaultSharedPreferences(app).getInt("svDrawDistance", 0));

		Activity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		TestHost.settle(300);
		SynVisRenderer renderer = draw(open(map), 1);
		// The far clipping plane of the projection is the draw distance, 30 NM
		float[] p = renderer.getProjectionMatrix();
		// In a perspective matrix, p[10] = (f+n)/(n-f) and p[14] = 2fn/(n-f). So p[14]/(p[10]+1) =
		// 2fn/(2n) = f, the far plane in metres. 30 NM is 55,560 m, checked to within 10.
		assertEquals(30 * 1852, p[14] / (p[10] + 1), 10);
	}

	@Test
	public void theTerrainTilesInViewLoadTheirHeights() throws Exception {
		Application app = TestHost.signedIn(true);
		Downloads.install(TERRAIN);
		// Over Boeing Field, northbound: the download's northern tile (row 83 from the south)
		// under and ahead, its southern one behind
		Activity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		TestHost.settle(300);
		TestHost.gpsFix(47.52, -122.30, 900, 60, 0);
		SynVisRenderer renderer = draw(open(map), 15);

		// What the terrain renderer (a stand-in here) does with the download's two tiles each
		// frame, with the camera that SynVisRenderer computed. (From the root of the quadtree the
		// tiles are reached only through coarser levels 4 to 6, which real terrain data has and
		// the sample download doesn't.)
		TerrainRenderer terrain = field(renderer, "terrainRenderer");
		// Level 7, column 20, rows 83 and 82, built with no parent tile. The assertion shows that
		// both tiles have data in the download and that ahead's children lack data.
		TerrainTile ahead = new TerrainTile(terrain, null, 7, 20, 83);
		TerrainTile behind = new TerrainTile(terrain, null, 7, 20, 82);
		assertTrue(ahead.hasOwnData && ahead.childrenMissingData && behind.hasOwnData);
		float[] proj = renderer.getProjectionMatrix();
		float[] view = renderer.getViewMatrix();
		float[] viewProj = new float[16];
		Matrix.multiplyMM(viewProj, 0, proj, 0, view, 0);
		double[] at = renderer.getViewPosition();
		// loadedTileCount is a static total across tests, so the test takes a baseline first and
		// checks only the increase.
		int loaded = TerrainTile.loadedTileCount;
		for (int frame = 0; frame < 20; frame++) {
			for (TerrainTile t : new TerrainTile[] { ahead, behind }) {
				// Each frame renders both tiles with the renderer's camera position, an 80 NM
				// range in metres, and a frustum built from projection times view. Settling lets
				// any load run between frames.
				t.Render(false, 0, new PointD(at[0], at[1]), (float) at[2], 80 * 1852, proj, view, new Frustum(viewProj, true));
			}
			TestHost.settle(100);
		}

		// The tile under and ahead of the aircraft got its heights from the terrain file, once,
		// and its mesh rises to the file's highest sample; the one behind was never asked for
		assertEquals(2, ahead.loadState.get());
		// Over 20 frames the count rose by exactly one, so the ahead tile was loaded only once.
		assertEquals(loaded + 1, TerrainTile.loadedTileCount);
		short[] heights = TerrainTileServer.getTileData(app.dataDir.getPath() + "/", 7, 20, 83);
		short highest = Short.MIN_VALUE;
		for (short h : heights) {
			// The tile file's highest sample must equal the tile's maxHeight.
			highest = (short) Math.max(highest, h);
		}
		assertEquals(highest, (float) field(ahead, "maxHeight"), 0);
		assertEquals(0, behind.loadState.get());
	}

	@Test
	public void withoutTerrainTheMapStays() throws Exception {
		TestHost.signedIn(true);
		Activity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		TestHost.settle(300);
		map.findViewById(R.id.btnSynVis).performClick();
		TestHost.settle(300);
		// With no terrain installed, the button only shows a toast: no SVFragment is placed and no
		// disclaimer AlertDialog appears.
		assertEquals("No terrain data has been downloaded", ShadowToast.getTextOfLatestToast());
		assertFalse(map.getFragmentManager().findFragmentByTag("left") instanceof SVFragment);
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d instanceof AlertDialog);
		}
	}
}
