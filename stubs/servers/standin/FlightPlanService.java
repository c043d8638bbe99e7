/*
 * Stand-in for the flight plan part of the app's own service (Application.serviceUrl +
 * /FlightPlan/, called by FileAndBriefComponent): each account's pilot and aircraft profiles, kept
 * in memory, and the filing and briefing service behind them.
 *  - Pilot/List/{uid}/{pw}, Pilot/{id}/{uid}/{pw}, POST Pilot/Create/{uid}/{pw} (the server gives
 *    the PilotId), POST Pilot/Update/{uid}/{pw}, Pilot/Delete/{id}/{uid}/{pw}; the same five for
 *    Aircraft (AircraftId). Profiles are kept as the app sends them; the answers are JSON (lists,
 *    objects, true/false). An unknown account or password gets 403.
 *  - POST DUATS/FileFAA/{uid}/{pw} with the plan answers a JSON string: the acknowledgement built
 *    from the plan, or text starting "Error" when the plan can't be filed (unknown pilot, a pilot
 *    without a DUATS id, missing or malformed items). Filed plans are kept per account; the web
 *    filing pages (AfssPages) file through the same service.
 *  - POST DUATS/Briefing/{uid}/{pw} with the route and times answers a JSON string: a briefing for
 *    that route and time window, with the sample weather's reports (SampleWeather) for the airports
 *    it names, or "Error..." like FileFAA.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class FlightPlanService implements StandIns.Service {

	static final FlightPlanService INSTANCE = new FlightPlanService();

	/** One account's profiles (by id, in the order made) and filed plans. */
	static final class Store {
		final Map<String, JsonObject> pilots = new LinkedHashMap<String, JsonObject>();
		final Map<String, JsonObject> aircraft = new LinkedHashMap<String, JsonObject>();
		final List<String> filed = new ArrayList<String>();
	}

	private final Map<String, Store> stores = new HashMap<String, Store>();
	private final Gson gson = new Gson();
	private int nextId = 1;

	private FlightPlanService() {
	}

	/** For a test's own use only: the account has no profiles and has filed nothing. */
	public static void forget(String uid) {
		synchronized (INSTANCE) {
			INSTANCE.stores.remove(uid);
		}
	}

	/** The account's store; the other stand-ins (the web filing pages) share it. */
	synchronized Store store(String uid) {
		Store s = stores.get(uid);
		if (s == null) {
			s = new Store();
			stores.put(uid, s);
		}
		return s;
	}

	@Override
	public synchronized StandIns.Response handle(String method, String path, byte[] body) throws IOException {
		String[] p = path.split("/");
		for (int i = 0; i < p.length; i++) {
			p[i] = URLDecoder.decode(p[i], "UTF-8");
		}
		if (p.length < 4) {
			return null;
		}
		String uid = p[p.length - 2];
		if (!AccountService.isAccount(uid, p[p.length - 1])) {
			return new StandIns.Response(403, "text/plain", "Unknown account".getBytes(StandardCharsets.UTF_8));
		}
		Store store = store(uid);
		if (p[0].equals("DUATS") && method.equals("POST")) {
			JsonObject request = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
			if (p[1].equals("FileFAA")) {
				return StandIns.Response.json(gson.toJson(file(store, request, "DuatsUserId", "DUATS user id")));
			}
			if (p[1].equals("Briefing")) {
				return StandIns.Response.json(gson.toJson(brief(store, request)));
			}
			return null;
		}
		Map<String, JsonObject> profiles;
		String idField;
		if (p[0].equals("Pilot")) {
			profiles = store.pilots;
			idField = "PilotId";
		} else if (p[0].equals("Aircraft")) {
			profiles = store.aircraft;
			idField = "AircraftId";
		} else {
			return null;
		}
		Object answer;
		String call = p[1];
		if (call.equals("List")) {
			answer = new ArrayList<JsonObject>(profiles.values());
		} else if (call.equals("Create") && method.equals("POST")) {
			JsonObject profile = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
			String id = String.valueOf(nextId++);
			profile.addProperty(idField, id);
			profile.addProperty("UserId", uid);
			keepOneDefault(profiles, profile);
			profiles.put(id, profile);
			answer = true;
		} else if (call.equals("Update") && method.equals("POST")) {
			JsonObject profile = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
			String id = text(profile, idField);
			answer = profiles.containsKey(id);
			if (profiles.containsKey(id)) {
				profile.addProperty("UserId", uid);
				keepOneDefault(profiles, profile);
				profiles.put(id, profile);
			}
		} else if (call.equals("Delete")) {
			answer = profiles.remove(p[2]) != null;
		} else {
			answer = profiles.get(p[1]);
			if (answer == null) {
				return new StandIns.Response(404, "text/plain", "No such profile".getBytes(StandardCharsets.UTF_8));
			}
		}
		return StandIns.Response.json(gson.toJson(answer));
	}

	/** A pilot saved as the default one makes the others not the default. */
	private static void keepOneDefault(Map<String, JsonObject> profiles, JsonObject saved) {
		if (saved.has("IsDefault") && saved.get("IsDefault").getAsBoolean()) {
			for (JsonObject other : profiles.values()) {
				other.addProperty("IsDefault", false);
			}
		}
	}

	static String text(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
	}

	/** A four-digit time of day or duration, hhmm. */
	private static boolean isTime(String s, boolean ofDay) {
		if (!s.matches("\\d{4}")) {
			return false;
		}
		int h = Integer.parseInt(s.substring(0, 2));
		return Integer.parseInt(s.substring(2)) < 60 && (!ofDay || h < 24);
	}

	/**
	 * Files the plan: the acknowledgement, or what is wrong with it. The pilot needs a user id of
	 * the filing service: idField of the profile, named idName in the answer.
	 */
	String file(Store store, JsonObject plan, String idField, String idName) {
		JsonObject pilot = store.pilots.get(text(plan, "PilotId"));
		String problem = null;
		if (pilot == null) {
			problem = "the pilot profile is unknown";
		} else if (text(pilot, idField).isEmpty()) {
			problem = "the pilot profile has no " + idName;
		} else if (!text(plan, "FlightRules").matches("[VI]")) {
			problem = "flight rules must be V or I";
		} else if (text(plan, "TailNumber").isEmpty() || text(plan, "AircraftTypeCode").isEmpty()) {
			problem = "the aircraft id and type are required";
		} else if (text(plan, "DeparturePoint").isEmpty() || text(plan, "DestinationPoint").isEmpty()) {
			problem = "the departure point and the destination are required";
		} else if (!text(plan, "Altitude").matches("\\d{3}")) {
			problem = "the altitude must be three digits in hundreds of feet";
		} else if (!isTime(text(plan, "DepartureTime"), true) || !isTime(text(plan, "ETE"), false)
				|| !isTime(text(plan, "FuelOnBoard"), false)) {
			problem = "times must be given as hhmm";
		} else if (plan.get("SoulsOnBoard").getAsInt() < 1 || plan.get("NumberOfAircraft").getAsInt() < 1) {
			problem = "souls on board and number of aircraft must be at least 1";
		}
		if (problem != null) {
			return "Error: The flight plan was not filed: " + problem + ".";
		}
		String type = (plan.get("NumberOfAircraft").getAsInt() > 1 ? plan.get("NumberOfAircraft").getAsInt() + "/" : "")
				+ (plan.get("Heavy").getAsBoolean() ? "H/" : "") + text(plan, "AircraftTypeCode") + "/"
				+ text(plan, "EquipmentCode");
		String ack = String.format(Locale.US,
				"FLIGHT PLAN FILED%n%s %s %s %dKT %s P%sZ %s %s %s%nETE %s FUEL %s ALTN %s SOB %d COLOR %s%n"
						+ "PILOT %s %s, HOME BASE %s%nDEST CONTACT %s %s%nRMKS %s%n",
				text(plan, "FlightRules").equals("V") ? "VFR" : "IFR", text(plan, "TailNumber"), type,
				plan.get("TrueAirspeed").getAsInt(), text(plan, "DeparturePoint"), text(plan, "DepartureTime"),
				text(plan, "Altitude"), text(plan, "Route").isEmpty() ? "DCT" : text(plan, "Route"),
				text(plan, "DestinationPoint"), text(plan, "ETE"), text(plan, "FuelOnBoard"),
				text(plan, "Alternate").isEmpty() ? "NONE" : text(plan, "Alternate"),
				plan.get("SoulsOnBoard").getAsInt(), text(plan, "Color"), text(pilot, "FirstName"),
				text(pilot, "LastName"), text(plan, "HomeBaseIdent"), text(plan, "DestinationContactName"),
				text(plan, "DestinationPhoneNumber"), text(plan, "Remarks"));
		if (!text(plan, "ConfirmationEmail").isEmpty()) {
			ack += "A confirmation was sent to " + text(plan, "ConfirmationEmail") + ".\n";
		}
		store.filed.add(ack);
		return ack;
	}

	/** The briefing for the route and times of the request, or what is wrong with it. */
	String brief(Store store, JsonObject request) {
		JsonObject pilot = store.pilots.get(text(request, "PilotId"));
		if (pilot == null || text(pilot, "DuatsUserId").isEmpty()) {
			return "Error: No briefing: " + (pilot == null ? "the pilot profile is unknown."
					: "the pilot profile has no DUATS user id.");
		}
		String from = text(request, "DeparturePoint");
		String to = text(request, "DestinationPoint");
		String departure = text(request, "DepartureTime");
		String ete = text(request, "ETE");
		if (from.isEmpty() || to.isEmpty() || !isTime(departure, true) || !isTime(ete, false)) {
			return "Error: No briefing: the route and times are incomplete.";
		}
		ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
		ZonedDateTime etd = now.withHour(Integer.parseInt(departure.substring(0, 2)))
				.withMinute(Integer.parseInt(departure.substring(2))).withSecond(0).withNano(0);
		if (etd.isBefore(now.minusHours(1))) {
			etd = etd.plusDays(1);
		}
		ZonedDateTime eta = etd.plusHours(Integer.parseInt(ete.substring(0, 2))).plusMinutes(Integer.parseInt(ete.substring(2)));
		DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HHmm'Z' dd MMM", Locale.US);
		StringBuilder sb = new StringBuilder();
		sb.append("STANDARD BRIEFING FOR ").append(text(pilot, "FirstName")).append(' ').append(text(pilot, "LastName"))
				.append('\n');
		sb.append("AIRCRAFT ").append(text(request, "TailNumber")).append(" ").append(from).append(' ')
				.append(text(request, "Route").isEmpty() ? "DCT" : text(request, "Route")).append(' ').append(to)
				.append(" AT ").append(request.get("Altitude").getAsInt()).append(" FT\n");
		sb.append("ETD ").append(hhmm.format(etd)).append("  ETA ").append(hhmm.format(eta)).append('\n');
		Set<String> stations = new LinkedHashSet<String>();
		stations.add(from);
		for (String ident : text(request, "Route").split("\\s+")) {
			stations.add(ident);
		}
		stations.add(to);
		stations.add(text(request, "AlternateDestination"));
		Instant instant = now.toInstant();
		sb.append("\nCURRENT WEATHER\n");
		for (String station : stations) {
			for (SampleWeather.Observation o : SampleWeather.observations) {
				if (o.station.equals(station)) {
					sb.append(o.raw(instant)).append('\n');
				}
			}
		}
		sb.append("\nFORECASTS\n");
		for (String station : stations) {
			for (SampleWeather.Forecast f : SampleWeather.forecasts) {
				if (f.station.equals(station) && !f.validTo(instant).isBefore(etd.toInstant())) {
					sb.append(f.raw(instant)).append('\n');
				}
			}
		}
		return sb.toString();
	}
}
