/*
 * Stand-in for the flight service's web filing pages that WebActivity shows in its WebView
 * (https://afss.flightplan.example/):
 *  - Pilots/List/{uid} and Pilots/List/{uid}/ICAO/{from}/{route, %20 between, or DCT}/{to}: the
 *    filing form of the account, its pilots and aircraft (the profiles the app's service keeps,
 *    FlightPlanService) to pick from, the route filled in when given.
 *  - POST Pilots/File/{uid}: files the form through the same filing service (the pilot needs a
 *    flight service user id) and shows the acknowledgement or what is wrong.
 *  - Pilots/Filed/{uid}: the plans the account has filed; Help: a short help page.
 * The form's script calls the app's bridge as WebActivity adds it (found on the window by its
 * methods): showDateTimeDialog and showDurationDialog for the time fields, createPilotProfile,
 * launchExternalUrl for the help link; it defines setValue(name, value), through which the app
 * answers the pickers, and showFiledPlans() for the app's menu.
 */
package standin;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class AfssPages implements StandIns.Service {

	static final AfssPages INSTANCE = new AfssPages();

	private static final String SCRIPT = "<script>\n"
			+ "function bridge() {\n"
			+ "  for (var name in window) {\n"
			+ "    try { if (window[name] && window[name].showDurationDialog) return window[name]; } catch (e) {}\n"
			+ "  }\n"
			+ "  return null;\n"
			+ "}\n"
			+ "function setValue(name, value) { document.getElementById(name).value = value; }\n"
			+ "function showFiledPlans() { location.href = '/Pilots/Filed/' + document.body.dataset.uid; }\n"
			+ "</script>\n";

	private AfssPages() {
	}

	@Override
	public StandIns.Response handle(String method, String path, byte[] body) throws IOException {
		String[] p = path.split("/");
		for (int i = 0; i < p.length; i++) {
			p[i] = URLDecoder.decode(p[i], "UTF-8");
		}
		if (p[0].equals("Help")) {
			return page("", "Help", "<p>Pick a pilot and an aircraft, fill in the flight and press File. "
					+ "The times are UTC. Filed plans are listed from the app's menu.</p>");
		}
		if (p.length < 3 || !p[0].equals("Pilots") || !AccountService.isAccount(p[2])) {
			return null;
		}
		String uid = p[2];
		FlightPlanService.Store store = FlightPlanService.INSTANCE.store(uid);
		synchronized (FlightPlanService.INSTANCE) {
			if (p[1].equals("List")) {
				boolean route = p.length == 7 && p[3].equals("ICAO");
				return page(uid, "File a flight plan", form(uid, store, route ? p[4] : "", route && !p[5].equals("DCT") ? p[5] : "",
						route ? p[6] : ""));
			}
			if (p[1].equals("File") && method.equals("POST")) {
				return page(uid, "Flight plan", "<pre>" + SampleWeather.xml(file(store, fields(body))) + "</pre>");
			}
			if (p[1].equals("Filed")) {
				StringBuilder sb = new StringBuilder();
				for (String ack : store.filed) {
					sb.append("<pre>").append(SampleWeather.xml(ack)).append("</pre>\n");
				}
				return page(uid, "Filed flight plans", store.filed.isEmpty() ? "<p>No flight plans filed.</p>" : sb.toString());
			}
		}
		return null;
	}

	private static Map<String, String> fields(byte[] body) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return fields;
	}

	/** The form as a plan for the filing service, the aircraft's items from its profile. */
	private static String file(FlightPlanService.Store store, Map<String, String> f) {
		JsonObject aircraft = store.aircraft.get(f.getOrDefault("aircraft", ""));
		if (aircraft == null) {
			return "Error: Pick an aircraft.";
		}
		JsonObject plan = new JsonObject();
		plan.addProperty("PilotId", f.getOrDefault("pilot", ""));
		plan.addProperty("FlightRules", f.getOrDefault("rules", ""));
		plan.addProperty("TailNumber", FlightPlanService.text(aircraft, "TailNumber"));
		plan.addProperty("AircraftTypeCode", FlightPlanService.text(aircraft, "AtcDesignator"));
		plan.addProperty("EquipmentCode", FlightPlanService.text(aircraft, "FaaEquipmentCode"));
		plan.addProperty("TrueAirspeed", aircraft.get("TASCruise").getAsInt());
		plan.addProperty("Heavy", aircraft.get("IsHeavy").getAsBoolean());
		plan.addProperty("HomeBaseIdent", FlightPlanService.text(aircraft, "HomeBaseIdent"));
		String color = FlightPlanService.text(aircraft, "PrimaryColor");
		String second = FlightPlanService.text(aircraft, "SecondaryColor");
		plan.addProperty("Color", second.isEmpty() ? color : color + "/" + second);
		plan.addProperty("NumberOfAircraft", 1);
		plan.addProperty("DeparturePoint", f.getOrDefault("departure", "").toUpperCase());
		plan.addProperty("Route", f.getOrDefault("route", "").toUpperCase());
		plan.addProperty("DestinationPoint", f.getOrDefault("destination", "").toUpperCase());
		plan.addProperty("Alternate", "");
		String altitude = f.getOrDefault("altitude", "");
		plan.addProperty("Altitude", altitude.matches("\\d{3,5}") ? String.format("%03d", Integer.parseInt(altitude) / 100) : altitude);
		// The date and time picker answers "yyyy-MM-dd HH:mm".
		plan.addProperty("DepartureTime", f.getOrDefault("departureTime", "").replaceFirst("^\\S+ ", "").replace(":", ""));
		plan.addProperty("ETE", f.getOrDefault("ete", ""));
		plan.addProperty("FuelOnBoard", f.getOrDefault("fuel", ""));
		String souls = f.getOrDefault("souls", "");
		plan.addProperty("SoulsOnBoard", souls.matches("\\d+") ? Integer.parseInt(souls) : 0);
		plan.addProperty("Remarks", f.getOrDefault("remarks", ""));
		plan.addProperty("DestinationContactName", "");
		plan.addProperty("DestinationPhoneNumber", "");
		return FlightPlanService.INSTANCE.file(store, plan, "LMFSSUserId", "flight service user id");
	}

	private static String form(String uid, FlightPlanService.Store store, String from, String route, String to) {
		StringBuilder pilots = new StringBuilder();
		for (JsonObject pilot : store.pilots.values()) {
			pilots.append("<option value=\"").append(SampleWeather.xml(FlightPlanService.text(pilot, "PilotId"))).append('"')
					.append(pilot.has("IsDefault") && pilot.get("IsDefault").getAsBoolean() ? " selected" : "").append('>')
					.append(SampleWeather.xml(FlightPlanService.text(pilot, "FirstName") + " " + FlightPlanService.text(pilot, "LastName")))
					.append("</option>");
		}
		StringBuilder aircraft = new StringBuilder();
		for (JsonObject a : store.aircraft.values()) {
			aircraft.append("<option value=\"").append(SampleWeather.xml(FlightPlanService.text(a, "AircraftId"))).append("\">")
					.append(SampleWeather.xml(FlightPlanService.text(a, "TailNumber"))).append("</option>");
		}
		return "<form method=\"post\" action=\"/Pilots/File/" + SampleWeather.xml(uid) + "\">\n"
				+ "<p>Pilot <select name=\"pilot\">" + pilots + "</select>"
				+ " <button type=\"button\" onclick=\"bridge().createPilotProfile()\">New pilot</button></p>\n"
				+ "<p>Aircraft <select name=\"aircraft\">" + aircraft + "</select></p>\n"
				+ "<p>Rules <select name=\"rules\"><option>V</option><option>I</option></select></p>\n"
				+ "<p>From <input name=\"departure\" value=\"" + SampleWeather.xml(from) + "\">"
				+ " Route <input name=\"route\" value=\"" + SampleWeather.xml(route) + "\">"
				+ " To <input name=\"destination\" value=\"" + SampleWeather.xml(to) + "\"></p>\n"
				+ "<p>Altitude (ft) <input name=\"altitude\"> Souls on board <input name=\"souls\"></p>\n"
				+ "<p>Departure (UTC) <input id=\"departureTime\" name=\"departureTime\" readonly"
				+ " onclick=\"bridge().showDateTimeDialog('departureTime', this.value)\">"
				+ " Time en route <input id=\"ete\" name=\"ete\" readonly onclick=\"bridge().showDurationDialog('ete', this.value)\">"
				+ " Fuel <input id=\"fuel\" name=\"fuel\" readonly onclick=\"bridge().showDurationDialog('fuel', this.value)\"></p>\n"
				+ "<p>Remarks <input name=\"remarks\"></p>\n"
				+ "<p><input type=\"submit\" value=\"File\">"
				+ " <a href=\"#\" onclick=\"bridge().launchExternalUrl('https://afss.flightplan.example/Help'); return false;\">Help</a></p>\n"
				+ "</form>";
	}

	private static StandIns.Response page(String uid, String title, String content) {
		String html = "<!DOCTYPE html>\n<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>" + title
				+ "</title>\n" + SCRIPT + "</head><body data-uid=\"" + SampleWeather.xml(uid) + "\">\n<h1>" + title + "</h1>\n"
				+ content + "\n</body></html>\n";
		return new StandIns.Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}
}
