/*
 * Stand-in for the winds-aloft service (http://gfe.wxdata.example/data/) that WxComponent calls.
 * Its answers are computed from the small wind field below (field()): a few levels of wind over the
 * Pacific Northwest, veering and strengthening with height and a little stronger to the north, and
 * standard-atmosphere temperatures a little colder to the north. Sample values, not a forecast.
 *
 * POST Optimizer takes {Waypoints: [{Lat, Lon}], Altitudes: [metres], DepartureTime:
 * "yyyy-MMM-dd HH:mm" (UTC), Token} and answers one WindsAloft per altitude {ForecastValidFrom,
 * ModelRunTime, Altitude, Temperature, WindDirection, WindSpeed, WindU, WindV, Headwind}: the wind
 * and temperature at the middle of the route, and the headwind (m/s, positive against the aircraft)
 * averaged over the legs by their length, each leg taken at its midpoint. A request without
 * waypoints or altitudes, or with a time it can't read, is answered 400 with the reason.
 *
 * GET Query/{token}/{time}/{lat}/{lon}/{altitude} answers the WindsAloft at one place and height
 * (metres), Slice/{token}/{time}/{lat}/{lon}/{low}/{high}/{step} the list of them at each height from
 * low to high by the step; times as for the Optimizer, no headwind (0).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class WindsService implements StandIns.Service {

	static final WindsService INSTANCE = new WindsService();

	/** Levels of the field: height (m), wind from (degrees true), speed (m/s) at 45 N. */
	private static final double[][] LEVELS = {
			{ 0, 200, 5 },
			{ 1000, 220, 9 },
			{ 2000, 240, 13 },
			{ 3000, 250, 17 },
			{ 4500, 260, 21 },
			{ 6000, 270, 26 },
			{ 9000, 270, 36 },
			{ 12000, 280, 40 },
	};

	private static final long SIX_HOURS = 6L * 3600 * 1000;

	private final Gson gson = new Gson();

	private WindsService() {
	}

	/**
	 * The wind field: {u (m/s toward east), v (m/s toward north), temperature (degrees C)} at a
	 * place and height. Winds are interpolated between the levels as vectors.
	 */
	static double[] field(double lat, double lon, double altMetres) {
		double alt = Math.max(LEVELS[0][0], Math.min(LEVELS[LEVELS.length - 1][0], altMetres));
		int i = 0;
		while (i < LEVELS.length - 2 && alt > LEVELS[i + 1][0]) {
			i++;
		}
		double f = (alt - LEVELS[i][0]) / (LEVELS[i + 1][0] - LEVELS[i][0]);
		double[] a = vector(LEVELS[i]);
		double[] b = vector(LEVELS[i + 1]);
		double scale = 1 + (lat - 45) * 0.03;
		double u = (a[0] + (b[0] - a[0]) * f) * scale;
		double v = (a[1] + (b[1] - a[1]) * f) * scale;
		double temp = 15 - 0.0065 * Math.min(altMetres, 11000) - (lat - 45) * 0.8;
		return new double[] { u, v, temp };
	}

	private static double[] vector(double[] level) {
		double from = Math.toRadians(level[1]);
		return new double[] { -level[2] * Math.sin(from), -level[2] * Math.cos(from) };
	}

	/** The direction the wind blows from, in degrees true (0 to 360). */
	static double direction(double u, double v) {
		return (Math.toDegrees(Math.atan2(-u, -v)) + 360) % 360;
	}

	/** One answer entry in the service's shape. */
	static Map<String, Object> entry(double[] wind, double altMetres, double headwind, Date validFrom, Date modelRun) {
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		Map<String, Object> w = new LinkedHashMap<String, Object>();
		w.put("ForecastValidFrom", iso.format(validFrom));
		w.put("ModelRunTime", iso.format(modelRun));
		w.put("Altitude", altMetres);
		w.put("Temperature", wind[2]);
		w.put("WindDirection", direction(wind[0], wind[1]));
		w.put("WindSpeed", Math.hypot(wind[0], wind[1]));
		w.put("WindU", wind[0]);
		w.put("WindV", wind[1]);
		w.put("Headwind", headwind);
		return w;
	}

	/** The model run a forecast for the given time comes from: the last six-hourly run before it. */
	static Date modelRun(Date time) {
		return new Date((time.getTime() / SIX_HOURS) * SIX_HOURS - SIX_HOURS);
	}

	private static StandIns.Response badRequest(String reason) {
		return new StandIns.Response(400, "text/plain", reason.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public StandIns.Response handle(String method, String path, byte[] body) {
		if (path.equals("Optimizer") && method.equals("POST")) {
			return optimize(gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class));
		}
		String[] p = path.split("/");
		if ((p[0].equals("Query") && p.length == 6) || (p[0].equals("Slice") && p.length == 8)) {
			return levels(p);
		}
		return null;
	}

	/** Query: the forecast at one place and height; Slice: at each height from low to high by the step. */
	private StandIns.Response levels(String[] p) {
		for (int i = 0; i < p.length; i++) {
			p[i] = URLDecoder.decode(p[i], StandardCharsets.UTF_8);
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MMM-dd HH:mm", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date time;
		double lat;
		double lon;
		try {
			time = format.parse(p[2]);
			lat = Double.parseDouble(p[3]);
			lon = Double.parseDouble(p[4]);
		} catch (ParseException | RuntimeException e) {
			return badRequest("Time or place not understood");
		}
		Date validFrom = new Date((time.getTime() / 3600000L) * 3600000L);
		if (p[0].equals("Query")) {
			double alt = Double.parseDouble(p[5]);
			return StandIns.Response.json(gson.toJson(entry(field(lat, lon, alt), alt, 0, validFrom, modelRun(time))));
		}
		double high = Double.parseDouble(p[6]);
		double step = Double.parseDouble(p[7]);
		List<Map<String, Object>> answer = new ArrayList<Map<String, Object>>();
		for (double alt = Double.parseDouble(p[5]); alt <= high + 0.01 && step > 0; alt += step) {
			answer.add(entry(field(lat, lon, alt), alt, 0, validFrom, modelRun(time)));
		}
		return StandIns.Response.json(gson.toJson(answer));
	}

	private StandIns.Response optimize(JsonObject request) {
		JsonArray points = request == null ? null : request.getAsJsonArray("Waypoints");
		JsonArray altitudes = request == null ? null : request.getAsJsonArray("Altitudes");
		if (points == null || points.size() < 2 || altitudes == null || altitudes.size() == 0) {
			return badRequest("A route of two or more waypoints and one or more altitudes are needed");
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MMM-dd HH:mm", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date departure;
		try {
			departure = format.parse(request.get("DepartureTime").getAsString());
		} catch (ParseException | RuntimeException e) {
			return badRequest("Departure time not understood");
		}
		Date validFrom = new Date((departure.getTime() / 3600000L) * 3600000L);

		List<double[]> route = new ArrayList<double[]>();
		for (JsonElement p : points) {
			JsonObject o = p.getAsJsonObject();
			route.add(new double[] { o.get("Lat").getAsDouble(), o.get("Lon").getAsDouble() });
		}
		double[] middle = route.get(route.size() / 2);

		List<Map<String, Object>> answer = new ArrayList<Map<String, Object>>();
		for (JsonElement a : altitudes) {
			double alt = a.getAsDouble();
			double headwind = 0;
			double total = 0;
			for (int i = 1; i < route.size(); i++) {
				double[] from = route.get(i - 1);
				double[] to = route.get(i);
				double north = to[0] - from[0];
				double east = (to[1] - from[1]) * Math.cos(Math.toRadians((from[0] + to[0]) / 2));
				double length = Math.hypot(north, east);
				if (length == 0) {
					continue;
				}
				double[] wind = field((from[0] + to[0]) / 2, (from[1] + to[1]) / 2, alt);
				headwind += -(wind[0] * east + wind[1] * north);
				total += length;
			}
			answer.add(entry(field(middle[0], middle[1], alt), alt, total == 0 ? 0 : headwind / total, validFrom,
					modelRun(departure)));
		}
		return StandIns.Response.json(gson.toJson(answer));
	}
}
