package com.velterio.skynav.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.Gravity;
import android.support.v4.widget.DrawerLayout;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.MainActivity;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.ui.routes.ActiveRouteActivity;
import com.velterio.skynav.ui.routes.ActiveRouteFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The map screen's frame: its options menu, the intents it answers, back, the split panes.
 */
@RunWith(AppTestRunner.class)
public class MapFrameTest {

	@Test
	public void aGeoLinkOpensTheMapThere() throws Exception {
		TestHost.signedIn(true);
		Activity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("geo:47.4502,-122.3088?z=12"))).setup().get();
		TestHost.settle(1500);
		main.findViewById(R.id.btnAccept).performClick();
		MapActivity map = (MapActivity) TestHost.follow(main);
		MapScreen.elapse(3000);
		MapView2 view = ((MapFragment) map.getFragmentManager().findFragmentByTag("left")).mapView;
		view.computeScroll();
		assertEquals(47.4502, view.getMapPosition().y, 0.001);
		assertEquals(-122.3088, view.getMapPosition().x, 0.001);
		assertFalse(view.isFollowingGps());
	}

	@Test
	public void backClosesTheDrawerLeavesRouteEditingThenAsksOnceMoreThenExits() throws Exception {
		MapActivity map = MapScreen.phone().get();
		DrawerLayout drawer = (DrawerLayout) map.findViewById(R.id.drawer_layout);
		MapScreen.frames(map, 500);
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		map.onBackPressed();
		MapScreen.frames(map, 500);
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

		map.findViewById(R.id.btnEditRoute).performClick();
		MapView2 view = ((MapFragment) map.getFragmentManager().findFragmentByTag("left")).mapView;
		assertTrue(view.isRouteEditingEnabled());
		map.onBackPressed();
		assertFalse(view.isRouteEditingEnabled());
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

		map.onBackPressed();
		MapScreen.frames(map, 500);
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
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
		MapScreen.frames(map, 2500);
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		map.onBackPressed();
		assertFalse(map.isFinishing());
	}

	@Test
	public void optionsMenu() throws Exception {
		MapActivity map = MapScreen.phone().get();
		MapScreen.pick(map, R.id.mnuRotateScreen);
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
		assertTrue(map.isFullScreen());
		MapScreen.pick(map, R.id.mnuSplitScreen);
		assertFalse(map.isFullScreen());
		assertEquals("Full Screen", MapScreen.menu(map).findItem(R.id.mnuSplitScreen).getTitle());
		MapScreen.pick(map, R.id.mnuActiveRoute);
		assertTrue(map.getFragmentManager().findFragmentByTag("right") instanceof ActiveRouteFragment);
		c.pause().stop().destroy();

		MapActivity again = Robolectric.buildActivity(MapActivity.class).setup().get();
		MapScreen.elapse(1000);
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
		c.pause().newIntent(layers).resume();
		MapScreen.elapse(1000);
		assertTrue(map.getFragmentManager().findFragmentByTag("right") instanceof MapLayerFragment);
		assertFalse(map.isFullScreen());
	}
}
