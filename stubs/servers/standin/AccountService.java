/*
 * Stand-in for the sign-in and account part of the app's own service (Application.serviceUrl +
 * /Users/). Accounts live in memory; passwords are compared as the app sends them (MD5 hex). Every
 * licence answer refuses (not unlocked, subscriptions expired in the past) unless a test's own call
 * to setPaid says otherwise.
 */
package standin;

import com.google.gson.Gson;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class AccountService implements StandIns.Service {

	/** The account that the start and the tests sign in with. */
	public static final String EMAIL = "pilot@example.com";
	public static final String PASSWORD = "cleared4takeoff";

	static final AccountService INSTANCE = new AccountService();

	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	static final class Account {
		final String uid;
		final String email;
		String passwordMd5;
		String nickname = "";
		boolean paid;

		Account(String uid, String email, String passwordMd5) {
			this.uid = uid;
			this.email = email;
			this.passwordMd5 = passwordMd5;
		}
	}

	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Gson gson = new Gson();

	private AccountService() {
		add(EMAIL, PASSWORD);
	}

	private synchronized void add(String email, String password) {
		accounts.put(email.toLowerCase(Locale.US), new Account(String.valueOf(1000 + accounts.size()), email, md5(password)));
	}

	/** For a test's own use only: marks the account as paid or unpaid. */
	public static synchronized void setPaid(String email, boolean paid) {
		INSTANCE.accounts.get(email.toLowerCase(Locale.US)).paid = paid;
	}

	/** For the other stand-ins: whether the account id is known, and with that password (MD5 hex). */
	static boolean isAccount(String uid) {
		synchronized (INSTANCE) {
			for (Account a : INSTANCE.accounts.values()) {
				if (a.uid.equals(uid)) {
					return true;
				}
			}
			return false;
		}
	}

	static boolean isAccount(String uid, String passwordMd5) {
		synchronized (INSTANCE) {
			return INSTANCE.byUid(uid, passwordMd5) != null;
		}
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private Account byEmail(String email) {
		return accounts.get(email.toLowerCase(Locale.US));
	}

	private Account byUid(String uid, String passwordMd5) {
		for (Account a : accounts.values()) {
			if (a.uid.equals(uid) && a.passwordMd5.equalsIgnoreCase(passwordMd5)) {
				return a;
			}
		}
		return null;
	}

	private Account signedIn(String email, String passwordMd5) {
		Account a = byEmail(email);
		return a != null && a.passwordMd5.equalsIgnoreCase(passwordMd5) ? a : null;
	}

	private String expiry(Account a) {
		Date date = new Date(System.currentTimeMillis() + (a != null && a.paid ? 365 : -365) * DAY_MILLIS);
		return new SimpleDateFormat("yyyy-MMM-dd", Locale.US).format(date);
	}

	@Override
	public synchronized StandIns.Response handle(String method, String path, byte[] body) throws java.io.IOException {
		String[] p = path.split("/");
		for (int i = 0; i < p.length; i++) {
			p[i] = URLDecoder.decode(p[i], "UTF-8");
		}
		Object answer;
		switch (p[0]) {
		case "Authenticate2": {
			Account a = signedIn(p[1], p[2]);
			answer = a == null ? "" : a.uid;
			break;
		}
		case "IsUserBelowDeviceLimit": {
			// The app sends the account id it was given at sign-in.
			boolean known = false;
			for (Account a : accounts.values()) {
				known |= a.uid.equals(p[1]);
			}
			answer = known;
			break;
		}
		case "IsBanned":
			return StandIns.Response.json("false");
		case "ResetPassword":
			answer = byEmail(p[1]) != null;
			break;
		case "ChangePassword": {
			Account a = byUid(p[1], p[2]);
			if (a != null) {
				a.passwordMd5 = p[3];
			}
			answer = a != null;
			break;
		}
		case "GetNickname": {
			Account a = signedIn(p[1], p[2]);
			answer = a == null ? "" : a.nickname;
			break;
		}
		case "SetNickname": {
			Account a = signedIn(p[1], p[2]);
			if (a != null) {
				a.nickname = p[3];
			}
			answer = a != null;
			break;
		}
		case "IsAppUnlocked": {
			Account a = byUid(p[1], p[2]);
			answer = a != null && a.paid;
			break;
		}
		case "SubscriptionStatus2":
		case "GeoRefSubscriptionStatus":
			answer = expiry(byUid(p[1], p[2]));
			break;
		default:
			return null;
		}
		return StandIns.Response.json(gson.toJson(answer));
	}
}
