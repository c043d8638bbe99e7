/*
 * Starts the map activity through MapScreen in phone or tablet form and checks its frame: a geo
 * link routed through the launcher activity, the back sequence across drawer, route editing and
 * exit, the options-menu toggles, search, the split panes with their draggable separator, and the
 * prompts for a disabled GPS and an outdated navigation database. Split mode and the pane ratio
 * are checked across a new instance or a configuration change, so they must persist beyond one
 * activity instance. The screens are left after each test.
 */
package com.velterio.skynav.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.Gravity;
import android.support.v4.widget.DrawerLayout;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.MainActivity;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.Utility;
import com.velterio.skynav.data.DownloadableData;
import com.velterio.skynav.spatialite.SpatialDatabase;
import com.velterio.skynav.ui.routes.ActiveRouteActivity;
import com.velterio.skynav.ui.routes.ActiveRouteFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The map screen's frame: its options menu, the intents it answers, back, the split panes.
 */
@RunWith(AppTestRunner.class)
public class MapFrameTest {

	@After
	public void leaveTheScreens() {
		MapScreen.leave();
	}

	@Test
	public void aGeoLinkOpensTheMapThere() throws Exception {
		TestHost.signedIn(true);
		// A geo URI with latitude, longitude and a zoom parameter; the manifest must route it to
		// MainActivity, not straight to the map.
		Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:47.4502,-122.3088?z=12"));
		assertEquals(MainActivity.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(geo, 0).activityInfo.name);
		Activity main = MapScreen.open(MainActivity.class, geo).get();
		TestHost.settle(1500);
		// Accepting the prompt shown by MainActivity lets it go on to the map, which follow then
		// picks up.
		main.findViewById(R.id.btnAccept).performClick();
		MapActivity map = (MapActivity) MapScreen.follow(main);
		TestHost.elapse(3000);
		MapView2 view = ((MapFragment) map.getFragmentManager().findFragmentByTag("left")).mapView;
		// computeScroll finishes any pending scroll, so getMapPosition reads the final centre.
		view.computeScroll();
		assertEquals(47.4502, view.getMapPosition().y, 0.001);
		assertEquals(-122.3088, view.getMapPosition().x, 0.001);
		// Opening at a linked point turns off GPS following, so later positions do not pull the
		// map back to the aircraft.
		assertFalse(view.isFollowingGps());
	}

	@Test
	public void backClosesTheDrawerLeavesRouteEditingThenAsksOnceMoreThenExits() throws Exception {
		MapActivity map = MapScreen.phone().get();
		DrawerLayout drawer = (DrawerLayout) map.findViewById(R.id.drawer_layout);
		MapScreen.frames(map, 500);
		// On a phone, the drawer is open once the screen has started.
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		map.onBackPressed();
		MapScreen.frames(map, 500);
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

		map.findViewById(R.id.btnEditRoute).performClick();
		MapView2 view = ((MapFragment) map.getFragmentManager().findFragmentByTag("left")).mapView;
		assertTrue(view.isRouteEditingEnabled());
		// While a route is being edited, back only ends editing and leaves the drawer shut.
		map.onBackPressed();
		assertFalse(view.isRouteEditingEnabled());
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

		map.onBackPressed();
		MapScreen.frames(map, 500);
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		// The third back reopens the drawer and warns; the fourth, inside the time allowed,
		// finishes the activity.
		assertEquals("Press BACK once more to exit Naviator", ShadowToast.getTextOfLatestToast());
		map.onBackPressed();
		assertTrue(map.isFinishing());
	}

	@Test
	public void aSecondBackAfterTwoSecondsAsksAgain() throws Exception {
		MapActivity map = MapScreen.phone().get();
		DrawerLayout drawer = (DrawerLayout) map.findViewById(R.id.drawer_layout);
		MapScreen.frames(map, 500);
		map.onBackPressed();
		MapScreen.frames(map, 500);
		map.onBackPressed();
		// 2500 ms is past the two-second window, so the next back counts as a first press again
		// and the screen stays.
		MapScreen.frames(map, 2500);
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		map.onBackPressed();
		assertFalse(map.isFinishing());
	}

	@Test
	public void optionsMenu() throws Exception {
		MapActivity map = MapScreen.phone().get();
		MapScreen.pick(map, R.id.mnuRotateScreen);
		// Each pick toggles between sensor and portrait, and the title then names the next action:
		// Lock while rotation is free, Unlock once it is locked.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, map.getRequestedOrientation());
		assertEquals("Lock Screen", MapScreen.menu(map).findItem(R.id.mnuRotateScreen).getTitle());
		MapScreen.pick(map, R.id.mnuRotateScreen);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, map.getRequestedOrientation());
		assertEquals("Unlock Screen", MapScreen.menu(map).findItem(R.id.mnuRotateScreen).getTitle());

		MapScreen.pick(map, R.id.mnuActiveRoute);
		assertEquals(ActiveRouteActivity.class.getName(), Shadows.shadowOf(map).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void splitScreenIsRemembered() throws Exception {
		ActivityController<MapActivity> c = MapScreen.tablet();
		MapActivity map = c.get();
		// The tablet layout starts full screen; split mode is a menu toggle.
		assertTrue(map.isFullScreen());
		MapScreen.pick(map, R.id.mnuSplitScreen);
		assertFalse(map.isFullScreen());
		assertEquals("Full Screen", MapScreen.menu(map).findItem(R.id.mnuSplitScreen).getTitle());
		MapScreen.pick(map, R.id.mnuActiveRoute);
		assertTrue(map.getFragmentManager().findFragmentByTag("right") instanceof ActiveRouteFragment);
		// The first instance is destroyed before a new one opens, so split mode must come from
		// stored state.
		c.pause().stop().destroy();

		MapActivity again = MapScreen.open(MapActivity.class, null).get();
		TestHost.elapse(1000);
		assertFalse(again.isFullScreen());
	}

	@Test
	public void showFragmentIntentFillsTheRightPane() throws Exception {
		ActivityController<MapActivity> c = MapScreen.tablet();
		MapActivity map = c.get();
		MapScreen.pick(map, R.id.mnuSplitScreen);
		MapScreen.pick(map, R.id.mnuXMLayers);
		Intent layers = Shadows.shadowOf(map).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), layers.getComponent().getClassName());
		// The layers item starts the map activity itself; pausing, delivering the intent with
		// newIntent and resuming puts the layers fragment in the right pane.
		c.pause().newIntent(layers).resume();
		TestHost.elapse(1000);
		assertTrue(map.getFragmentManager().findFragmentByTag("right") instanceof MapLayerFragment);
		assertFalse(map.isFullScreen());
	}

	@Test
	public void searchOpensTheSearchFieldOfTheMapsSearchableConfig() throws Exception {
		MapActivity map = MapScreen.phone().get();
		MapScreen.pick(map, R.id.mnuSearch);
		assertTrue(MapScreen.menu(map).findItem(R.id.mnuSearch).isActionViewExpanded());

		// The package's ACTION_SEARCH handler must be the map activity, resolved with its
		// meta-data so the searchable config can be parsed.
		ActivityInfo searchable = map.getPackageManager().resolveActivity(new Intent(Intent.ACTION_SEARCH)
				.setPackage(map.getPackageName()), PackageManager.GET_META_DATA).activityInfo;
		assertEquals(MapActivity.class.getName(), searchable.name);
		// SearchableInfo.getActivityMetaData is a hidden platform method, so reflection calls it
		// to parse the config and confirm the map is its own search target.
		SearchableInfo info = ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
				ClassParameter.from(Context.class, map), ClassParameter.from(ActivityInfo.class, searchable),
				ClassParameter.from(int.class, 0));
		assertEquals(map.getComponentName(), info.getSearchActivity());
	}

	@Test
	public void theSplitterResizesThePanesAndTheRatioIsKept() throws Exception {
		ActivityController<MapActivity> c = MapScreen.tablet();
		MapActivity map = c.get();
		MapScreen.pick(map, R.id.mnuSplitScreen);
		View separator = map.findViewById(R.id.separator);
		View container = map.findViewById(R.id.frameContainer);
		// Drops the separator at 30 % of the container width.
		float x = container.getWidth() * 0.3f;
		long down = SystemClock.uptimeMillis();
		// Down, move and up share one down time and one x, so they form a single drag that ends at
		// that x.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, 10, 0);
			separator.dispatchTouchEvent(e);
			e.recycle();
		}
		TestHost.elapse(500);
		View left = map.findViewById(R.id.leftFrame);
		// The left pane takes the drop x in pixels, cut to an int; on a 1000 px container that
		// would be 300.
		assertEquals((int) x, left.getWidth());

		// A configuration change rebuilds the activity's views, so the same width afterwards must
		// come from a kept ratio; one pixel of slack covers rounding.
		c.configurationChange(map.getResources().getConfiguration());
		TestHost.elapse(1500);
		assertNotSame(left, map.findViewById(R.id.leftFrame));
		assertEquals((int) x, map.findViewById(R.id.leftFrame).getWidth(), 1);
	}

	@Test
	public void withTheGpsOffTheMapOffersItsSettings() throws Exception {
		TestHost.signedIn(true);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MapActivity map = MapScreen.open(MapActivity.class, null).get();
		TestHost.elapse(500);
		Dialog prompt = null;
		// Keeps the last shown dialog titled GPS Disabled; if none matches, prompt stays null and
		// the click below throws NullPointerException.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView title = (TextView) d.findViewById(R.id.txtTitle);
			if (title != null && title.getText().toString().equals("GPS Disabled")) {
				prompt = d;
			}
		}
		prompt.findViewById(R.id.btnAccept).performClick();
		// Accepting opens the system location source settings and leaves the map running.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Shadows.shadowOf(map).getNextStartedActivity().getAction());
		assertFalse(map.isFinishing());
	}

	@Test
	public void anOlderNavigationDatabaseStopsTheMapAtTheUpdatePrompt() throws Exception {
		TestHost.signedIn(true);
		SpatialDatabase nav = SpatialDatabase.openEncryptedDatabase(DownloadableData.getInstance().getActiveFile(162).getPath());
		// One below Utility.minimumDatabaseVersion is the nearest version that counts as too old.
		nav.execNonQuery("UPDATE db_version SET version = " + (Utility.minimumDatabaseVersion - 1));
		nav.close();
		MapActivity map = MapScreen.open(MapActivity.class, null).get();
		TestHost.elapse(300);
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals("Database Update Available", ((TextView) prompt.findViewById(R.id.txtTitle)).getText().toString());
		// no way around it: no reject button, not cancelled by back
		assertEquals(View.GONE, prompt.findViewById(R.id.btnReject).getVisibility());
		assertFalse(Shadows.shadowOf(prompt).isCancelable());
		// No map fragment was added under left, so the map did not load past the prompt.
		assertNull(map.getFragmentManager().findFragmentByTag("left"));
	}
}
