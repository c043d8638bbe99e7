/*
 * Stand-in for the members' route planner that webservices/aopa/AOPAFlightPlanner talks to
 * (https://flightplanner.aopa.example/api/): POST Login with {"username", "password"} answers
 * {"token": ...} for a known member (401 otherwise); GET Routes/{token} lists that member's saved
 * routes as {id, name, departure, destination}; GET Routes/{token}/{id} gives one route as {id, name,
 * full_route_string, flight_rules, waypoints: [{lat, lon, type, ident}]}. An unknown token is
 * refused with 401 and an unknown route with 404. The members and their routes are the sample below
 * (sample data around Seattle, not for navigation); the summaries and route strings are computed
 * from the waypoints.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class AopaRouteService implements StandIns.Service {

	/** The member whose saved routes the tests import. */
	public static final String MEMBER = "member@example.com";
	public static final String PASSWORD = "pattern-work";

	/**
	 * One saved route a line: id | name | flight rules | waypoints as ident:type:lat:lon, in route
	 * order.
	 */
	private static final String ROUTES =
			"17|Paine lunch|VFR|KBFI:airport:47.5300:-122.3020 ALKIA:fix:47.6780:-122.2940 PAE:vor:47.9199:-122.2775 "
			+ "KPAE:airport:47.9063:-122.2816\n"
			+ "23|Coast practice|IFR|KSEA:airport:47.4490:-122.3093 SEA:vor:47.4354:-122.3097 "
			+ "PWT:ndb:47.4903:-122.7651 LAKE:user:47.3500:-122.9000 OLM:vor:46.9716:-122.9017\n"
			+ "31|Around the lake|VFR|KRNT:airport:47.4931:-122.2157 HAWKZ:fix:47.5500:-121.9500 "
			+ "KRNT:airport:47.4931:-122.2157\n";

	static final AopaRouteService INSTANCE = new AopaRouteService();

	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, List<Map<String, Object>>> routesByMember = new HashMap<String, List<Map<String, Object>>>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Gson gson = new Gson();

	private AopaRouteService() {
		passwords.put(MEMBER, PASSWORD);
		List<Map<String, Object>> routes = new ArrayList<Map<String, Object>>();
		for (String line : ROUTES.split("\n")) {
			routes.add(parse(line));
		}
		routesByMember.put(MEMBER, routes);
	}

	private static Map<String, Object> parse(String line) {
		String[] f = line.split("\\|");
		List<Map<String, Object>> waypoints = new ArrayList<Map<String, Object>>();
		StringBuilder full = new StringBuilder();
		for (String w : f[3].split(" ")) {
			String[] p = w.split(":");
			Map<String, Object> wpt = new LinkedHashMap<String, Object>();
			wpt.put("lat", Double.parseDouble(p[2]));
			wpt.put("lon", Double.parseDouble(p[3]));
			wpt.put("type", p[1]);
			wpt.put("ident", p[0]);
			waypoints.add(wpt);
			full.append(full.length() == 0 ? "" : " ").append(p[0]);
		}
		Map<String, Object> route = new LinkedHashMap<String, Object>();
		route.put("id", Integer.parseInt(f[0]));
		route.put("name", f[1]);
		route.put("full_route_string", full.toString());
		route.put("flight_rules", f[2]);
		route.put("waypoints", waypoints);
		return route;
	}

	private static StandIns.Response status(int code, String text) {
		return new StandIns.Response(code, "text/plain", text.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public synchronized StandIns.Response handle(String method, String path, byte[] body) throws java.io.IOException {
		String[] p = path.split("/");
		for (int i = 0; i < p.length; i++) {
			p[i] = URLDecoder.decode(p[i], "UTF-8");
		}
		if (p[0].equals("Login") && method.equals("POST")) {
			JsonObject login = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
			String user = login != null && login.has("username") ? login.get("username").getAsString() : "";
			String password = login != null && login.has("password") ? login.get("password").getAsString() : "";
			if (!password.equals(passwords.get(user))) {
				return status(401, "Unknown user name or password");
			}
			String token = UUID.randomUUID().toString();
			sessions.put(token, user);
			Map<String, String> answer = new HashMap<String, String>();
			answer.put("token", token);
			return StandIns.Response.json(gson.toJson(answer));
		}
		if (p[0].equals("Routes") && method.equals("GET") && p.length >= 2) {
			String member = sessions.get(p[1]);
			if (member == null) {
				return status(401, "Not logged in");
			}
			List<Map<String, Object>> routes = routesByMember.get(member);
			if (p.length == 2) {
				List<Map<String, Object>> summaries = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> r : routes) {
					List<?> waypoints = (List<?>) r.get("waypoints");
					Map<String, Object> s = new LinkedHashMap<String, Object>();
					s.put("id", r.get("id"));
					s.put("name", r.get("name"));
					s.put("departure", ((Map<?, ?>) waypoints.get(0)).get("ident"));
					s.put("destination", ((Map<?, ?>) waypoints.get(waypoints.size() - 1)).get("ident"));
					summaries.add(s);
				}
				return StandIns.Response.json(gson.toJson(summaries));
			}
			for (Map<String, Object> r : routes) {
				if (String.valueOf(r.get("id")).equals(p[2])) {
					return StandIns.Response.json(gson.toJson(r));
				}
			}
			return status(404, "No such route");
		}
		return null;
	}
}
