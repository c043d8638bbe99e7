/*
 * Starts the map screen for the tests as a paid, signed-in user reaches it, either with the
 * default layout or with the "large-land" qualifiers that give the right pane. It also follows the
 * screens the map asks Android to start, draws frames over time and picks items from the
 * action-bar toolbar menu. Every start goes through TestHost.open, so leave() can close them all
 * after each test.
 */
package com.velterio.skynav.ui.map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.widget.Toolbar;

import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The map screen as a paid, signed-in user reaches it, on a phone or on a large screen; its action
 * bar menu; its frames drawn.
 */
final class MapScreen {

	private MapScreen() {
	}

	/** The map screen on a phone-sized layout. */
	static ActivityController<MapActivity> phone() throws Exception {
		TestHost.signedIn(true);
		return start();
	}

	/** The map screen on a large landscape screen (the layout with a right pane). */
	static ActivityController<MapActivity> tablet() throws Exception {
		// The qualifiers must be set before the activity is built, because the layout resources
		// are chosen when it is created.
		RuntimeEnvironment.setQualifiers("large-land");
		TestHost.signedIn(true);
		return start();
	}

	/** The map screen as the app is now. */
	static ActivityController<MapActivity> start() throws Exception {
		ActivityController<MapActivity> map = open(MapActivity.class, null);
		// 1000 ms passes after the start, so work the screen posts while starting has run before
		// the test acts.
		TestHost.elapse(1000);
		return map;
	}

	/** Starts the screen as Android starts it for the intent (null: a plain start). */
	static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
		return TestHost.open(screen, intent);
	}

	/** Starts the screen the given one asked Android to start, as Android would. */
	@SuppressWarnings("unchecked")
	static Activity follow(Activity from) throws Exception {
		// Reads the next intent the activity started. If none was started, next is null and this
		// call throws.
		Intent next = Shadows.shadowOf(from).getNextStartedActivity();
		// The unchecked cast is needed because Class.forName returns Class<?>. The intent is
		// passed on, so the new screen sees its extras.
		return open((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).get();
	}

	/** The user leaves the screens started here (TestHost.leave). */
	static void leave() {
		TestHost.leave();
	}

	/**
	 * Like TestHost.elapse, with the screen's frames drawn as the display would draw them (scrolling
	 * views such as the drawer move on in their frames).
	 */
	static void frames(Activity activity, long millis) throws InterruptedException {
		View decor = activity.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		// The time runs in 20 ms steps, each idling the main looper and then drawing the whole
		// window. millis is rounded up to a multiple of 20: 50 gives three steps and 60 ms.
		for (long t = 0; t < millis; t += 20) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			decor.draw(canvas);
			Thread.sleep(5);
		}
	}

	/** The action bar's menu (the screen's toolbar), as the user sees it. */
	static Menu menu(MapActivity map) {
		// The menu belongs to the toolbar view, so items are picked on it and not on the
		// activity's options menu.
		return ((Toolbar) map.findViewById(R.id.actiontoolbar)).getMenu();
	}

	/** Picks an item of the action bar's menu. */
	static void pick(MapActivity map, int itemId) throws InterruptedException {
		// A flags value of 0 runs the item's action as a tap on it would. The 700 ms wait lets
		// whatever the item starts or shows appear.
		menu(map).performIdentifierAction(itemId, 0);
		TestHost.elapse(700);
	}
}
