/*
 * Drives the account screens under Robolectric, each test starting from the bare sign-in screen
 * built by login() or from a signed-in app built by TestHost. The tests check toasts, whether
 * screens finish, the intents they start and the saved preferences. The registration test posts
 * the web form itself with submit(), pulls the bridge call out of the returned page and invokes it
 * by reflection. It then hands the register screen's result back to the sign-in screen. The
 * password-change test alters the shared account and restores its password in a finally block, so
 * later tests can still sign in with AccountService.PASSWORD.
 */
package com.velterio.skynav.ui.usermanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.MainActivity;
import com.velterio.skynav.OtherPreferencesActivity;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.UserComponent;
import com.velterio.skynav.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.AccountService;

/**
 * The account screens: registration, password reset and change, the device id.
 */
@RunWith(AppTestRunner.class)
public class AccountTest {

	/** The sign-in screen of an app that nobody has signed in to yet. */
	static Activity login() throws Exception {
		// A fresh process and a prepared host come before initApplication, so the sign-in screen
		// sees an app with no saved credentials; setup() then takes it through create, start and
		// resume.
		TestHost.newProcess();
		TestHost.prepare();
		Application.getInstance().initApplication();
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** What the browser sends when the form of the page is submitted; the page it gets back. */
	static String submit(String url, String form) throws Exception {
		// Setting doOutput makes HttpURLConnection send a POST with the encoded form as its body.
		// The status is checked before the body is read, so an error answer fails here rather than
		// in the caller's pattern match.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(form.getBytes(StandardCharsets.UTF_8));
		out.close();
		assertEquals(200, c.getResponseCode());
		String page = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		c.disconnect();
		return page;
	}

	@Test
	public void registeringSignsTheNewAccountIn() throws Exception {
		Activity login = login();
		login.findViewById(R.id.btnRegister).performClick();
		// The register screen is started for a result, so its intent is taken from that queue. The
		// same intent is used to build the screen and later to deliver its result back.
		ShadowActivity.IntentForResult asked = Shadows.shadowOf(login).getNextStartedActivityForResult();
		Activity register = Robolectric.buildActivity(RegisterActivity.class, asked.intent).setup().get();
		// The web page is the first child of the content view; its last loaded URL is both
		// asserted and used as the form's target.
		WebView page = (WebView) ((ViewGroup) register.findViewById(android.R.id.content)).getChildAt(0);
		String url = Shadows.shadowOf(page).getLastLoadedUrl();
		assertEquals("https://www.registration.example/register.aspx", url);

		// The user fills in the page's form; the answer's script hands the account to the app.
		String email = "new.pilot@example.com";
		// URLEncoder turns the @ into %40 so the address survives form encoding; the password and
		// its confirmation are the same, so the page accepts them.
		String answer = submit(url, "email=" + URLEncoder.encode(email, "UTF-8") + "&password=tailwind9&confirm=tailwind9");
		// The pattern captures the three double-quoted arguments of interface.userRegistered(...)
		// in the returned script; the third is later compared with the saved uid.
		Matcher call = Pattern.compile("interface\\.userRegistered\\(\"([^\"]*)\", \"([^\"]*)\", \"([^\"]*)\"\\)").matcher(answer);
		assertTrue(answer, call.find());
		Object bridge = Shadows.shadowOf(page).getJavascriptInterface("interface");
		// getDeclaredMethod with setAccessible lets the test call the bridge method whatever its
		// access, in the way the page's script would reach it through the JavaScript interface.
		Method registered = bridge.getClass().getDeclaredMethod("userRegistered", String.class, String.class, String.class);
		registered.setAccessible(true);
		registered.invoke(bridge, call.group(1), call.group(2), call.group(3));
		assertTrue(register.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(register).getResultCode());

		// Delivering RESULT_OK with the register screen's result intent makes the sign-in screen
		// fill in the email and then sign in by itself. That sign-in is awaited for up to 5000
		// before MainActivity is expected.
		Shadows.shadowOf(login).receiveResult(asked.intent, Activity.RESULT_OK, Shadows.shadowOf(register).getResultIntent());
		assertEquals(email, ((TextView) login.findViewById(R.id.txtEmail)).getText().toString());
		assertTrue(TestHost.settleUntil(() -> login.isFinishing(), 5000));
		assertEquals(MainActivity.class.getName(), Shadows.shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		SharedPreferences saved = login.getSharedPreferences("Authentication", Context.MODE_PRIVATE);
		assertEquals(email, saved.getString("email", null));
		assertEquals(call.group(3), saved.getString("uid", null));
		// The stored password is the MD5 of the typed one, not the typed text.
		assertEquals(Utility.md5("tailwind9"), saved.getString("password", null));
	}

	@Test
	public void passwordResetIsAskedForByEmail() throws Exception {
		Activity login = login();
		login.findViewById(R.id.btnForgotPassword).performClick();
		Activity reset = TestHost.follow(login);
		// Checks run in order: an empty field gives a prompt, an unknown address gives an error
		// and keeps the screen open, and a known address gives a confirmation and finishes it.
		reset.findViewById(R.id.btnSubmit).performClick();
		assertEquals("Enter your email address", ShadowToast.getTextOfLatestToast());
		type(reset, R.id.txtEmail, "nobody@example.com");
		reset.findViewById(R.id.btnSubmit).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The email address was not found"));
		assertFalse(reset.isFinishing());
		type(reset, R.id.txtEmail, AccountService.EMAIL);
		reset.findViewById(R.id.btnSubmit).performClick();
		assertEquals("Reset request sent. Please check your email for further instructions.", ShadowToast.getTextOfLatestToast());
		assertTrue(reset.isFinishing());
	}

	@Test
	public void passwordIsChangedWithTheOldOne() throws Exception {
		// Signs in before opening settings, because the change screen checks the old password
		// against the signed-in account.
		Application app = TestHost.signedIn(true);
		PreferenceActivity settings = Robolectric.buildActivity(OtherPreferencesActivity.class).setup().get();
		TestHost.click(settings, "changePassword");
		Activity change = TestHost.follow(settings);
		String newPassword = "crosswind7";
		try {
			// The two new passwords match here, so the first toast shows that the old password is
			// checked before the new ones.
			type(change, R.id.txtOldPassword, "guess");
			type(change, R.id.txtNewPassword, newPassword);
			type(change, R.id.txtConfirmPassword, newPassword);
			change.findViewById(R.id.btnSubmit).performClick();
			assertEquals("The old password is incorrect.", ShadowToast.getTextOfLatestToast());
			type(change, R.id.txtOldPassword, AccountService.PASSWORD);
			type(change, R.id.txtConfirmPassword, "crosswind8");
			change.findViewById(R.id.btnSubmit).performClick();
			assertEquals("The new passwords do not match. Please re-type them.", ShadowToast.getTextOfLatestToast());
			// "abcd" has 4 characters, one under the minimum of 5. The old password and the
			// confirmation are both right, so only the length rule rejects it.
			type(change, R.id.txtNewPassword, "abcd");
			type(change, R.id.txtConfirmPassword, "abcd");
			change.findViewById(R.id.btnSubmit).performClick();
			assertEquals("The new password must be at least 5 characters long.", ShadowToast.getTextOfLatestToast());
			assertFalse(change.isFinishing());

			type(change, R.id.txtNewPassword, newPassword);
			type(change, R.id.txtConfirmPassword, newPassword);
			change.findViewById(R.id.btnSubmit).performClick();
			assertEquals("The password has been changed successfully.", ShadowToast.getTextOfLatestToast());
			assertTrue(change.isFinishing());
			// After the change the app holds the MD5 of the new password, and the service returns
			// the uid only for the new password. The stored credentials still verify.
			assertEquals(Utility.md5(newPassword), app.password);
			assertEquals(app.uid, new UserComponent().authenticate(AccountService.EMAIL, newPassword));
			assertEquals("", new UserComponent().authenticate(AccountService.EMAIL, AccountService.PASSWORD));
			assertTrue(app.verifyLoginCredentials());
		} finally {
			// The account keeps its password for the other tests.
			new UserComponent().changePassword(app.uid, Utility.md5(newPassword), Utility.md5(AccountService.PASSWORD));
		}
	}

	@Test
	public void theMenuShowsTheDeviceId() throws Exception {
		Activity login = login();
		RoboMenu menu = new RoboMenu(login);
		// The options menu is inflated into a RoboMenu so findItem can confirm the device-id item
		// exists before it is clicked through the shadow.
		login.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.mnuDeviceId));
		Shadows.shadowOf(login).clickMenuItem(R.id.mnuDeviceId);
		AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = ((TextView) shown.findViewById(android.R.id.message)).getText().toString();
		// The first check fixes only the shape, 32 lowercase hex digits as an MD5 hex string has;
		// the second pins the value to the MD5 of the IMEI followed by the unique id.
		assertTrue(message, message.matches("The unique ID of this device is [0-9a-f]{32}"));
		Application app = Application.getInstance();
		assertEquals("The unique ID of this device is " + Utility.md5(app.getImei() + app.getUniqueId()), message);
	}
}
