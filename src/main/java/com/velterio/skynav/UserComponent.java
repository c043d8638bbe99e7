/*
 * Client for the Users web service. Each call builds a positional parameter list, calls webGet
 * with a method name and decodes the JSON reply with Gson. An empty reply leaves the method's
 * default value. Subscription expiry, geo-ref expiry and unlock status are cached in the
 * "Authorization" preferences. The server is asked again at most once per 24 hours unless forced,
 * an expiry has passed, or no check has been stored, and only while the network is available.
 * trialExpired combines the unlock and subscription checks.
 */
package com.velterio.skynav;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.velterio.skynav.webservices.WebService;
import com.velterio.skynav.xm.XMManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class UserComponent {
	
	private WebService webService;

	public UserComponent()
	{
		webService = new WebService(Application.getInstance().serviceUrl + "/Users/");
	}
	
	public String authenticate(String email, String password) {
		// Hashes the plain password with Utility.md5 and passes it to authenticate2, which sends
		// it as given.
		return authenticate2(email, Utility.md5(password));
	}
	
	public String authenticate2(String email, String hashedPassword)
	{
		String token = "";
		
		ArrayList<String> focParams = new ArrayList<String>();
		focParams.add(email);
		focParams.add(hashedPassword);
		// Device identifier: the md5 of the IMEI joined with the unique id. verifyDeviceLimit
		// sends the same value.
		focParams.add(Utility.md5(Application.getInstance().getImei() + Application.getInstance().getUniqueId()));
		focParams.add(Utility.appVersion() + "");
		
		String resp = webService.webGet("Authenticate2", focParams);
		
		// Returns "" on an empty reply. Otherwise the reply is decoded as a JSON string literal.
		if (resp.compareTo("") != 0) {
			Gson gson = new Gson();
			token = gson.fromJson(resp, String.class);
		}
		
		return token;
	}
	
	public boolean changePassword(String email, String currentPassword, String newPassword)
	{
		boolean ret = false;
		
		ArrayList<String> focParams = new ArrayList<String>();
		focParams.add(email);
		focParams.add(currentPassword);
		focParams.add(newPassword);
		// Both passwords are sent exactly as passed in, without hashing.
		String resp = webService.webGet("ChangePassword", focParams);
		
		if (resp.compareTo("") != 0) {
			Gson gson = new Gson();
			ret = gson.fromJson(resp, Boolean.class);
		}
		
		return ret;
	}
	
	public boolean checkSAAccount(String email, String accountName, String accountPassword)
	{
		boolean ret = false;
		
		ArrayList<String> focParams = new ArrayList<String>();
		focParams.add(email);
		focParams.add(accountName);
		focParams.add(accountPassword);
		String resp = webService.webGet("CheckSAAccount", focParams);
		
		if (resp.compareTo("") != 0) {
			Gson gson = new Gson();
			ret = gson.fromJson(resp, Boolean.class);
		}
		
		return ret;
	}

	public Date getGeoRefExpiryDate(boolean forceUpdate) {
		
		Application.getInstance().getContentResolver();
		SharedPreferences authSettings = Application.getInstance().getSharedPreferences(
				"Authorization", Context.MODE_PRIVATE);
		// With no stored value, the expiry defaults to the grace period end in milliseconds. That
		// is "0" when no grace period is stored.
		String dateExpires = authSettings.getString("_expiryGeoRef", ""+getGracePeriodExpiry());

		// A missing or unparseable value leaves 0, which becomes the epoch date.
		long expiryTimestamp = 0;
		try {
			if (dateExpires.compareTo("") != 0)
				expiryTimestamp = Long.parseLong(dateExpires);
		} catch (Exception ex) {
		}

		Date expires = new Date(expiryTimestamp);
		Date now = new Date();
		
		// Check if we have recently checked
		String dateLastChecked = authSettings.getString("_lastCheckedGeoRef", "");
		long timestamp = 0;
		try {
			if (dateLastChecked.compareTo("") != 0)
				timestamp = Long.parseLong(dateLastChecked);
		} catch (Exception ex) {
		}
		// With no stored check, lastChecked is the epoch, so the 24-hour window is long past and a
		// refresh counts as due.
		Date lastChecked = new Date(timestamp);
		Date checkGracePeriod = (Date)lastChecked.clone();
		checkGracePeriod.setTime(checkGracePeriod.getTime() + (24 * 60 * 60 * 1000));
		
		// Without forceUpdate, a refresh needs a positive expiry. With no stored expiry and no
		// grace period the timestamp is 0, no query is made, and the epoch date is returned, so
		// hasGeoRefPlates stays false until a forced update.
		if ((forceUpdate || (expiryTimestamp > 0 && (now.after(expires) || now.after(checkGracePeriod)))) && 
				Application.getInstance().isNetworkConnected() && !XMManager.getInstance().isConnected()) {
			try {
				ArrayList<String> focParams = new ArrayList<String>();
				focParams.add(Application.getInstance().uid);
				focParams.add(Application.getInstance().password);
				String resp = webService.webGet("GeoRefSubscriptionStatus", focParams);
				Gson gson = new Gson();
				// The reply is a JSON string holding a date in yyyy-MMM-dd form with an English
				// month abbreviation.
				String postData = gson.fromJson(resp, String.class);
				// Remove quotation marks if included
				postData = postData.replaceAll("\"", "").trim();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd", Locale.US);
				expires = sdf.parse(postData);
				SharedPreferences.Editor sprefe = authSettings.edit();
				// Stores the expiry and the time of this check as epoch-millisecond strings.
				// commit writes synchronously. Any network or parse failure skips this write and
				// keeps the cached expiry.
				sprefe.putString("_expiryGeoRef", "" + expires.getTime());
				sprefe.putString("_lastCheckedGeoRef", "" + (new Date().getTime()));
				sprefe.commit();
			} catch (Exception ex) {
				Log.e("SkyNav", "Error getting SA subscription expiry date: "
						+ ex.toString());
			}
		}
		
		return expires;		
	}

	public long getGracePeriodExpiry() {
		SharedPreferences authSettings = Application.getInstance().getSharedPreferences(
				"Authorization", Context.MODE_PRIVATE);
		// The grace period is stored as an epoch-millisecond string. A missing value gives 0, and
		// a non-numeric value throws NumberFormatException.
		return Long.parseLong(authSettings.getString("grace_period", "0"));
	}

	public String getNickname(String email, String password) {
		String ret = "";
		
		ArrayList<String> focParams = new ArrayList<String>();
		focParams.add(email);
		focParams.add(password);
		String resp = webService.webGet("GetNickname", focParams);
		
		if (resp.compareTo("") != 0) {
			Gson gson = new Gson();
			ret = gson.fromJson(resp, String.class);
		}
		
		return ret;
	}
	
	public String getSAEmail()
	{
		String email = "";
		
		ArrayList<String> focParams = new ArrayList<String>();
		focParams.add(Application.getInstance().uid);
		focParams.add(Application.getInstance().password);
		String resp = webService.webGet("GetSAEmail", focParams);
		
		if (resp.compareTo("") != 0) {
			Gson gson = new Gson();
			email = gson.fromJson(resp, String.class);
		}
		
		return email;
	}
	
	public String getSAPassword()
	{
		String password = "";
		
		ArrayList<String> focParams = new ArrayList<String>();
		focParams.add(Application.getInstance().uid);
		focParams.add(Application.getInstance().password);
		String resp = webService.webGet("GetSAPassword", focParams);
		
		if (resp.compareTo("") != 0) {
			Gson gson = new Gson();
			password = gson.fromJson(resp, String.class);
		}
		
		return password;
	}
	
	public Date getSubscriptionExpiryDate(boolean forceUpdate) {
		
		Application.getInstance().getContentResolver();
		SharedPreferences authSettings = Application.getInstance().getSharedPreferences(
				"Authorization", Context.MODE_PRIVATE);
		// Like the geo-ref check, this defaults to the grace period end when nothing is stored.
		String dateExpires = authSettings.getString("_expiry", ""+getGracePeriodExpiry());

		long timestamp = 0;
		try {
			if (dateExpires.compareTo("") != 0)
				timestamp = Long.parseLong(dateExpires);
		} catch (Exception ex) {
		}

		Date expires = new Date(timestamp);
		Date now = new Date();
		
		// Check if we have recently checked
		String dateLastChecked = authSettings.getString("_lastChecked", "");
		timestamp = 0;
		try {
			if (dateLastChecked.compareTo("") != 0)
				timestamp = Long.parseLong(dateLastChecked);
		} catch (Exception ex) {
		}
		Date lastChecked = new Date(timestamp);
		Date checkGracePeriod = (Date)lastChecked.clone();
		checkGracePeriod.setTime(checkGracePeriod.getTime() + (24 * 60 * 60 * 1000));
		
		// Unlike the geo-ref check there is no positive-expiry condition. A missing or past expiry
		// therefore queries on every call, as long as the network and internet are reachable and
		// XMManager is not connected.
		if ((forceUpdate || now.after(expires) || now.after(checkGracePeriod)) && 
				Application.getInstance().isNetworkConnected() && Application.getInstance().isInternetReachable() && !XMManager.getInstance().isConnected()) {
			try {
				ArrayList<String> focParams = new ArrayList<String>();
				focParams.add(Application.getInstance().uid);
				focParams.add(Application.getInstance().password);
				// This call also sends the app version.
				focParams.add(Utility.appVersion() + "");
				String resp = webService.webGet("SubscriptionStatus2", focParams);
				Gson gson = new Gson();
				String postData = gson.fromJson(resp, String.class);
				// Remove quotation marks if included
				postData = postData.replaceAll("\"", "").trim();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd", Locale.US);
				expires = sdf.parse(postData);
				SharedPreferences.Editor sprefe = authSettings.edit();
				sprefe.putString("_expiry", "" + expires.getTime());
				sprefe.putString("_lastChecked", "" + (new Date().getTime()));
				sprefe.commit();
			} catch (Exception ex) {
				Log.e("SkyNav", "Error getting subscription expiry date: "
						+ ex.toString());
			}
		}
		
		// Returns the refreshed date, or the cached or fallback date when the query was skipped or
		// failed.
		return expires;		
	}
	
	public boolean hasFlightGuide() {
		return false;
	}
	
	public boolean hasGeoRefPlates() {
		// Uses the cached geo-ref expiry unless its own refresh rules trigger a query.
		return getGeoRefExpiryDate(false).after(new Date());
	}

	public boolean isUnlocked(boolean forceUpdate) {
		Application.getInstance().getContentResolver();
		SharedPreferences authSettings = Application.getInstance().getSharedPreferences(
				"Authorization", Context.MODE_PRIVATE);
		
		// With no stored value, the default is whether the grace period is still running.
		// Boolean.parseBoolean treats anything but "true", in any case, as false.
		boolean isUnlocked = Boolean.parseBoolean(authSettings.getString("_unlocked", "" + isWithinGracePeriod()));
		
		// Check if we have recently checked
		Date now = new Date();
		String dateLastChecked = authSettings.getString("_lastCheckedUnlocked", "");
		long timestamp = 0;
		try {
			if (dateLastChecked.compareTo("") != 0)
				timestamp = Long.parseLong(dateLastChecked);
		} catch (Exception ex) {
		}
		Date lastChecked = new Date(timestamp);
		Date checkGracePeriod = (Date)lastChecked.clone();
		checkGracePeriod.setTime(checkGracePeriod.getTime() + (24 * 60 * 60 * 1000));
		// The unlock refresh does not check XMManager, unlike the two expiry checks.
		if ((now.after(checkGracePeriod) || forceUpdate) && Application.getInstance().isNetworkConnected() && Application.getInstance().isInternetReachable()) {
			
			// If so, check for inactive or banned accounts
			try {
				ArrayList<String> focParams = new ArrayList<String>();
				focParams.add(Application.getInstance().uid);
				focParams.add(Application.getInstance().password);
				String resp = webService.webGet("IsAppUnlocked", focParams);
				Gson gson = new Gson();
				// The server's answer overwrites the cached flag and restarts the 24-hour window.
				isUnlocked = gson.fromJson(resp, Boolean.class);
				
				SharedPreferences.Editor sprefe = authSettings.edit();
				sprefe.putString("_unlocked", "" + isUnlocked);
				sprefe.putString("_lastCheckedUnlocked", "" + (new Date().getTime()));
				sprefe.commit();
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.e("SkyNav", "Error getting unlock status: " + ex.toString());
			}
		}
		
		return isUnlocked;
		
	}

	public boolean isUserBanned() {
		boolean ret = false;

		ArrayList<String> focParams = new ArrayList<String>();
		focParams.add(Application.getInstance().email);
		String resp = webService.webGet("IsBanned", focParams);
		
		// The raw reply is compared with "true" ignoring case, without Gson. A null reply gives
		// false.
		if (resp != null && resp.compareTo("") != 0 && resp.compareToIgnoreCase("true") == 0)
			ret = true;

		return ret;
	}

	public boolean isWithinGracePeriod() {
		SharedPreferences authSettings = Application.getInstance().getSharedPreferences(
				"Authorization", Context.MODE_PRIVATE);
		String gracePeriod = authSettings.getString("grace_period", null);

		// A missing grace_period counts as still within the grace period. Otherwise the current
		// time must be earlier than the stored milliseconds.
		return (gracePeriod == null || (new Date().getTime()) < Long
				.parseLong(gracePeriod));
	}
	
	public boolean resetPassword(String email)
	{
		boolean ret = false;
		
		ArrayList<String> focParams = new ArrayList<String>();
		focParams.add(email);
		String resp = webService.webGet("ResetPassword", focParams);
		
		if (resp.compareTo("") != 0) {
			Gson gson = new Gson();
			ret = gson.fromJson(resp, Boolean.class);
		}
		
		return ret;
	}
	
	public boolean setNickname(String email, String password, String nickname) {
		boolean ret = false;
		
		ArrayList<String> focParams = new ArrayList<String>();
		focParams.add(email);
		focParams.add(password);
		focParams.add(nickname);
		String resp = webService.webGet("SetNickname", focParams);
		
		if (resp.compareTo("") != 0) {
			Gson gson = new Gson();
			ret = gson.fromJson(resp, Boolean.class);
		}
		
		return ret;
	}

	public boolean trialExpired() {
		// The trial counts as expired only when the app is not unlocked and the subscription
		// expiry has passed. Both checks may query the server. The toast appears each time this
		// returns true.
		if (!isUnlocked(false)
				&& getSubscriptionExpiryDate(false).before(new Date())) {
			Toast.makeText(
					Application.getInstance().getApplicationContext(),
					R.string.your_trial_period_has_expired, Toast.LENGTH_LONG)
					.show();
			return true;
		} else
			return false;
	}
	
	public void verifyLicensedContent() {
	}

	public boolean updateSAAccount(String email, String password, String accountName, String accountPassword) {
		boolean ret = false;
		
		ArrayList<String> focParams = new ArrayList<String>();
		focParams.add(email);
		focParams.add(password);
		focParams.add(accountName);
		focParams.add(accountPassword);
		String resp = webService.webGet("UpdateSAAccount", focParams);
		
		if (resp.compareTo("") != 0) {
			Gson gson = new Gson();
			ret = gson.fromJson(resp, Boolean.class);
		}
		
		return ret;
	}

	public boolean verifyDeviceLimit(String email) {
		// Starts as true, so an empty reply reports the user as below the device limit.
		boolean ret = true;
		
		ArrayList<String> focParams = new ArrayList<String>();
		focParams.add(email);
		focParams.add(Utility.md5(Application.getInstance().getImei() + Application.getInstance().getUniqueId()));
		String resp = webService.webGet("IsUserBelowDeviceLimit", focParams);
		
		if (resp.compareTo("") != 0) {
			Gson gson = new Gson();
			ret = gson.fromJson(resp, Boolean.class);
		}
		
		return ret;
	}
}
