/*
 * Stand-in for the sign-in, account and subscription parts of the app's own service
 * (Application.serviceUrl + /Users/ and /Subscription/). Accounts live in memory; passwords are
 * compared as the app sends them (MD5 hex). The registration page (RegistrationPage) adds accounts;
 * a password can be changed (with the old one) or a reset asked for by a known email; a nickname,
 * under which published flights show (TrackService), belongs to one account at most. Every
 * licence answer refuses (not unlocked, subscriptions expired in the past) unless a test's own call
 * says otherwise: setPaid, or recordStorePurchase followed by the app's verification of that
 * purchase.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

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
		final Set<Long> nonces = new HashSet<Long>();
		final Set<String> storeOrders = new HashSet<String>();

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

	/** For a test's own use only: every account unpaid again, with no store orders. */
	public static synchronized void reset() {
		for (Account a : INSTANCE.accounts.values()) {
			a.paid = false;
			a.storeOrders.clear();
		}
	}

	/** For the other stand-ins: whether the account id is known, and with that password (MD5 hex). */
	static boolean isAccount(String uid) {
		synchronized (INSTANCE) {
			return INSTANCE.byUid(uid) != null;
		}
	}

	static boolean isAccount(String uid, String passwordMd5) {
		synchronized (INSTANCE) {
			return INSTANCE.byUid(uid, passwordMd5) != null;
		}
	}

	/** For a test's own use only: gives the account this nickname ("" for none). */
	public static synchronized void setNickname(String email, String nickname) {
		INSTANCE.accounts.get(email.toLowerCase(Locale.US)).nickname = nickname;
	}

	/** For the other stand-ins: the account's nickname, "" if none. */
	static String nickname(String uid) {
		synchronized (INSTANCE) {
			Account a = INSTANCE.byUid(uid);
			return a == null ? "" : a.nickname;
		}
	}

	/** For the registration page: a new account, its id; null if the email has one already. */
	static String register(String email, String password) {
		synchronized (INSTANCE) {
			if (INSTANCE.byEmail(email) != null) {
				return null;
			}
			INSTANCE.add(email, password);
			return INSTANCE.byEmail(email).uid;
		}
	}

	/** For a test's own use only: the store has sold this order to the account. */
	public static synchronized void recordStorePurchase(String email, String orderId) {
		INSTANCE.accounts.get(email.toLowerCase(Locale.US)).storeOrders.add(orderId);
	}

	private Account byUid(String uid) {
		for (Account a : accounts.values()) {
			if (a.uid.equals(uid)) {
				return a;
			}
		}
		return null;
	}

	/**
	 * The signed purchase data holds the orders; a purchase is good when the store sold each of
	 * its orders to this account and the data carries a nonce this service gave out. A good
	 * purchase makes the account paid.
	 */
	private boolean verifyPurchase(Account account, byte[] body) throws IOException {
		JsonObject request = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
		String signature = URLDecoder.decode(request.get("signature").getAsString(), "UTF-8");
		JsonObject data = gson.fromJson(URLDecoder.decode(request.get("data").getAsString(), "UTF-8"),
				JsonObject.class);
		if (account == null || signature.isEmpty() || !account.nonces.contains(data.get("nonce").getAsLong())) {
			return false;
		}
		for (JsonElement order : data.getAsJsonArray("orders")) {
			if (!account.storeOrders.contains(order.getAsJsonObject().get("orderId").getAsString())) {
				return false;
			}
		}
		account.paid = true;
		return true;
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
		Account a = byUid(uid);
		return a != null && a.passwordMd5.equalsIgnoreCase(passwordMd5) ? a : null;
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
	public synchronized StandIns.Response handle(String method, String path, byte[] body) throws IOException {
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
		case "IsUserBelowDeviceLimit":
			// The app sends the account id it was given at sign-in.
			answer = byUid(p[1]) != null;
			break;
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
			// The app sends the account id where an email could stand; either is known here.
			Account a = signedIn(p[1], p[2]);
			if (a == null) {
				a = byUid(p[1], p[2]);
			}
			answer = a == null ? "" : a.nickname;
			break;
		}
		case "SetNickname": {
			// A nickname is public: one account each, whatever the case.
			Account a = signedIn(p[1], p[2]);
			if (a == null) {
				a = byUid(p[1], p[2]);
			}
			for (Account other : accounts.values()) {
				if (other != a && other.nickname.equalsIgnoreCase(p[3])) {
					a = null;
				}
			}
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
		case "GenerateNonce": {
			Account a = byUid(p[1]);
			long nonce = new SecureRandom().nextLong() & Long.MAX_VALUE;
			if (a != null) {
				a.nonces.add(nonce);
			}
			answer = a == null ? 0L : nonce;
			break;
		}
		case "VerifyNonce": {
			Account a = byUid(p[1]);
			answer = a != null && a.nonces.contains(Long.parseLong(p[2]));
			break;
		}
		case "VerifyPurchaseV3":
			answer = verifyPurchase(byUid(p[1]), body);
			break;
		default:
			return null;
		}
		return StandIns.Response.json(gson.toJson(answer));
	}
}
