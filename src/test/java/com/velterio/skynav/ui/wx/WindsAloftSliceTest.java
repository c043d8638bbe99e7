package com.velterio.skynav.ui.wx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListAdapter;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * Winds aloft at a point by altitude, from the winds service.
 */
@RunWith(AppTestRunner.class)
public class WindsAloftSliceTest {

	@Test
	public void windsAloftAtSeattleByAltitude() throws Exception {
		TestHost.signedIn(true);
		// As the airport's quick info asks for them: Seattle-Tacoma.
		Intent intent = new Intent(Application.getInstance(), WindsAloftSlice.class).putExtra("lat", 47.4490).putExtra("lon", -122.3093);
		WindsAloftSlice screen = Robolectric.buildActivity(WindsAloftSlice.class, intent).setup().get();

		assertTrue(TestHost.settleUntil(() -> screen.getListAdapter() != null, 10000));
		ListAdapter rows = screen.getListAdapter();
		// 3000 to 24000 ft by 3000.
		assertEquals(8, rows.getCount());
		assertEquals(" 3000 ft   219° at 18 kt   7°C", rows.getItem(0));
		assertTrue(((String) rows.getItem(7)).startsWith("24000 ft   2"));
	}
}
