/*
 * Stand-in for the account registration page that RegisterActivity shows in its WebView
 * (https://www.registration.example/register.aspx). GET gives the form (email, password, the
 * password again); the form posts back to the same address. A good entry makes the account at the
 * app's service (AccountService) and answers a page whose script hands the new account to the app
 * through the bridge RegisterActivity adds as "interface": userRegistered(email, password, uid). A
 * bad one (no email, an email already registered, a password under 5 characters or not typed the
 * same twice) gives the form again with what is wrong.
 */
package standin;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class RegistrationPage implements StandIns.Service {

	static final RegistrationPage INSTANCE = new RegistrationPage();

	private final Gson gson = new Gson();

	private RegistrationPage() {
	}

	@Override
	public StandIns.Response handle(String method, String path, byte[] body) throws IOException {
		if (!path.startsWith("register.aspx")) {
			return null;
		}
		if (!method.equals("POST")) {
			return page(form(""));
		}
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		String email = fields.getOrDefault("email", "").trim();
		String password = fields.getOrDefault("password", "");
		String problem = "";
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			problem = "Enter your email address.";
		} else if (password.length() < 5) {
			problem = "The password must be at least 5 characters long.";
		} else if (!password.equals(fields.get("confirm"))) {
			problem = "The passwords do not match.";
		}
		String uid = problem.isEmpty() ? AccountService.register(email, password) : null;
		if (uid == null) {
			return page(form(problem.isEmpty() ? "An account with this email address exists already." : problem));
		}
		return page("<p>Welcome! Your account has been created.</p>\n<script>interface.userRegistered("
				+ gson.toJson(email) + ", " + gson.toJson(password) + ", " + gson.toJson(uid) + ");</script>");
	}

	private static String form(String problem) {
		return (problem.isEmpty() ? "" : "<p class=\"error\">" + SampleWeather.xml(problem) + "</p>\n")
				+ "<form method=\"post\" action=\"register.aspx\">\n"
				+ "<p>Email <input type=\"email\" name=\"email\"></p>\n"
				+ "<p>Password <input type=\"password\" name=\"password\"></p>\n"
				+ "<p>Password again <input type=\"password\" name=\"confirm\"></p>\n"
				+ "<p><input type=\"submit\" value=\"Create account\"></p>\n</form>";
	}

	private static StandIns.Response page(String content) {
		String html = "<!DOCTYPE html>\n<html><head><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>Create an account</title></head><body>\n<h1>Create an account</h1>\n" + content
				+ "\n</body></html>\n";
		return new StandIns.Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}
}
