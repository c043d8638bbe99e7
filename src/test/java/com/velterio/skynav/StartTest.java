/*
 * Follows the app from the launcher through the sign-in screen and checks the licence gate that
 * the map screen applies. One test types a wrong password and expects the login screen to stay
 * with an error toast; the others start the map for an unpaid and a paid account and check whether
 * it redirects to the product screen or stays open.
 */
package com.velterio.skynav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.velterio.skynav.billing.SelectProductActivity;
import com.velterio.skynav.ui.map.MapActivity;
import com.velterio.skynav.ui.usermanagement.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.AccountService;

/**
 * From the launcher icon to the screen after sign-in, and the licence check behind it.
 */
@RunWith(AppTestRunner.class)
public class StartTest {

	/**
	 * Runs the real launch chain: the launcher finishes itself, follow starts whatever it asked
	 * for, and after settling the next request must be the login screen, which is filled in and
	 * submitted. The login screen is returned so the caller can check whether it stayed open.
	 */
	private static Activity signIn(String password) throws Exception {
		TestHost.prepare();
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		assertTrue(launcher.isFinishing());
		Activity main = TestHost.follow(launcher);
		// The next start request is read only after the main screen's work has had time to run.
		TestHost.settle(1000);
		Activity login = TestHost.follow(main);
		assertTrue(login instanceof LoginActivity);
		((EditText) login.findViewById(R.id.txtEmail)).setText(AccountService.EMAIL);
		((EditText) login.findViewById(R.id.txtPassword)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		TestHost.settle(2000);
		return login;
	}

	@Test
	public void aWrongPasswordIsRefused() throws Exception {
		Activity login = signIn("not-the-password");
		assertEquals("Incorrect email/password combination", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
	}

	@Test
	public void anUnpaidAccountIsSentToRenew() throws Exception {
		// An unpaid account: the map screen must finish itself and start the product selection
		// screen.
		TestHost.signedIn(false);
		Activity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		assertTrue(map.isFinishing());
		assertEquals(SelectProductActivity.class.getName(),
				org.robolectric.Shadows.shadowOf(map).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aPaidAccountKeepsTheMap() throws Exception {
		TestHost.signedIn(true);
		Activity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		// Any redirect the map could make has had time to happen before checking that it is still
		// open.
		TestHost.settle(500);
		assertFalse(map.isFinishing());
	}
}
