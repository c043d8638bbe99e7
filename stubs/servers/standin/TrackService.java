/*
 * Stand-in for the recorded-flight upload part of the app's own service (Application.serviceUrl +
 * /Tracks/, called by TrackUploadComponent), with the storage the upload goes to and the flight's
 * web page:
 *  - AuthorizeUpload/{uid}/{pw}/{permission 0 private, 1 hidden, 2 public}/{title}/{start ms}
 *    answers {TrackID, PreSignedRequest, ShortUrl}; PreSignedRequest is "" (refused) for an unknown
 *    account, an account without a nickname or an unknown permission.
 *  - PUT to the PreSignedRequest URL (Tracks/Data/{TrackID}/{key}) takes the flight as GeoJSON (a
 *    Feature with a LineString); 200 when it is one, 400 otherwise, 403 for a wrong key.
 *  - ConfirmUpload/{TrackID} publishes an uploaded flight (true) and keeps it.
 *  - The ShortUrl (Tracks/View/{TrackID}) is the flight's page: its title, pilot's nickname,
 *    start, points and viewing permission; a private flight's page shows only that it is private.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

public final class TrackService implements StandIns.Service {

	static final TrackService INSTANCE = new TrackService();

	private static final String BASE = "http://services.flightapp.example/api2_0_0/Tracks/";
	private static final String[] PERMISSIONS = { "Private", "Hidden", "Public" };

	static final class Track {
		String uid;
		String key;
		int permission;
		String title;
		long start;
		JsonObject geoJson;
		boolean published;
	}

	private final Map<String, Track> tracks = new HashMap<String, Track>();
	private final Gson gson = new Gson();
	private int nextId = 5001;

	private TrackService() {
	}

	@Override
	public synchronized StandIns.Response handle(String method, String path, byte[] body) throws IOException {
		String[] p = path.split("/");
		for (int i = 0; i < p.length; i++) {
			p[i] = URLDecoder.decode(p[i], "UTF-8");
		}
		switch (p[0]) {
		case "AuthorizeUpload": {
			Map<String, String> answer = new HashMap<String, String>();
			int permission = p[3].matches("[012]") ? Integer.parseInt(p[3]) : -1;
			if (!AccountService.isAccount(p[1], p[2]) || AccountService.nickname(p[1]).isEmpty() || permission < 0) {
				answer.put("TrackID", "");
				answer.put("PreSignedRequest", "");
				answer.put("ShortUrl", "");
				return StandIns.Response.json(gson.toJson(answer));
			}
			Track t = new Track();
			t.uid = p[1];
			t.key = Long.toHexString(new SecureRandom().nextLong());
			t.permission = permission;
			t.title = p[4];
			t.start = Long.parseLong(p[5]);
			String id = String.valueOf(nextId++);
			tracks.put(id, t);
			answer.put("TrackID", id);
			answer.put("PreSignedRequest", BASE + "Data/" + id + "/" + t.key);
			answer.put("ShortUrl", BASE + "View/" + id);
			return StandIns.Response.json(gson.toJson(answer));
		}
		case "Data": {
			Track t = tracks.get(p[1]);
			if (!method.equals("PUT") || t == null || !t.key.equals(p[2])) {
				return new StandIns.Response(403, "text/plain", "Not authorized".getBytes(StandardCharsets.UTF_8));
			}
			try {
				JsonObject feature = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
				JsonObject geometry = feature.getAsJsonObject("geometry");
				if (!"Feature".equals(feature.get("type").getAsString())
						|| !"LineString".equals(geometry.get("type").getAsString())
						|| geometry.getAsJsonArray("coordinates").size() == 0) {
					throw new IllegalArgumentException();
				}
				t.geoJson = feature;
			} catch (RuntimeException e) {
				return new StandIns.Response(400, "text/plain", "Not a GeoJSON flight".getBytes(StandardCharsets.UTF_8));
			}
			return new StandIns.Response(200, "text/plain", new byte[0]);
		}
		case "ConfirmUpload": {
			Track t = tracks.get(p[1]);
			boolean ok = t != null && t.geoJson != null;
			if (ok) {
				t.published = true;
			}
			return StandIns.Response.json(gson.toJson(ok));
		}
		case "View": {
			Track t = tracks.get(p[1]);
			if (t == null || !t.published) {
				return new StandIns.Response(404, "text/html", "<html><body>No such flight</body></html>"
						.getBytes(StandardCharsets.UTF_8));
			}
			return new StandIns.Response(200, "text/html; charset=utf-8", page(t).getBytes(StandardCharsets.UTF_8));
		}
		default:
			return null;
		}
	}

	private static String page(Track t) {
		if (t.permission == 0) {
			return "<html><body><h1>Private flight</h1><p>This flight is private.</p></body></html>";
		}
		JsonArray points = t.geoJson.getAsJsonObject("geometry").getAsJsonArray("coordinates");
		JsonArray first = points.get(0).getAsJsonArray();
		JsonArray last = points.get(points.size() - 1).getAsJsonArray();
		return "<html><body><h1>" + SampleWeather.xml(t.title) + "</h1>"
				+ "<p>Flown by " + SampleWeather.xml(AccountService.nickname(t.uid)) + "</p>"
				+ "<p>Started " + Instant.ofEpochMilli(t.start) + "</p>"
				+ "<p>" + points.size() + " points from " + first.get(1).getAsDouble() + "," + first.get(0).getAsDouble() + " to "
				+ last.get(1).getAsDouble() + "," + last.get(0).getAsDouble() + "</p>"
				+ "<p>" + PERMISSIONS[t.permission] + "</p></body></html>";
	}
}
