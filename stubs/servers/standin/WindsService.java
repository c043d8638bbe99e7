/*
 * Stand-in for the winds aloft service (http://gfe.wxdata.example/data/) that WxComponent asks:
 * Query gives the forecast wind and temperature at one point and altitude, Slice the same for each
 * altitude from low to high by the given step. The answers are computed from the small wind field
 * in winds.txt beside this file (winds at the corners of a box around Seattle, per level):
 * interpolated between the corners and linearly between the levels, the wind as its east/north
 * components. windsAloft() is the one place the field is read, for every call that needs winds.
 * Altitudes are feet, winds knots (direction true, the way the wind blows from), temperatures C.
 */
package standin;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class WindsService implements StandIns.Service {

	static final WindsService INSTANCE = new WindsService();

	private static final File FIELD = new File("stubs/servers/standin/winds.txt");

	/** The time form the app sends, e.g. "2024-May-01 14:30". */
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MMM-dd HH:mm", Locale.US);

	/** The field's corners: latitude, longitude, then per level altitude, east and north wind, temperature. */
	private static final List<double[][]> corners = new ArrayList<double[][]>();

	static {
		try {
			for (String line : Files.readAllLines(FIELD.toPath(), StandardCharsets.UTF_8)) {
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] parts = line.split("\\s*\\|\\s*");
				String[] position = parts[0].trim().split("\\s+");
				String[] levels = parts[1].trim().split("\\s+");
				double[][] corner = new double[levels.length + 1][];
				corner[0] = new double[] { Double.parseDouble(position[0]), Double.parseDouble(position[1]) };
				for (int i = 0; i < levels.length; i++) {
					String[] v = levels[i].split("[:/]");
					double dir = Math.toRadians(Double.parseDouble(v[1]));
					double speed = Double.parseDouble(v[2]);
					corner[i + 1] = new double[] { Double.parseDouble(v[0]), -speed * Math.sin(dir), -speed * Math.cos(dir),
							Double.parseDouble(v[3]) };
				}
				corners.add(corner);
			}
		} catch (IOException e) {
			throw new IllegalStateException("The wind field can't be read", e);
		}
	}

	private final Gson gson = new Gson();

	private WindsService() {
	}

	@Override
	public StandIns.Response handle(String method, String path, byte[] body) throws IOException {
		String[] p = path.split("/");
		for (int i = 0; i < p.length; i++) {
			p[i] = URLDecoder.decode(p[i], "UTF-8");
		}
		Object answer;
		if (p.length == 6 && p[0].equals("Query")) {
			answer = windsAloft(Double.parseDouble(p[3]), Double.parseDouble(p[4]), Double.parseDouble(p[5]), time(p[2]));
		} else if (p.length == 8 && p[0].equals("Slice")) {
			List<Object> levels = new ArrayList<Object>();
			double high = Double.parseDouble(p[6]);
			double step = Double.parseDouble(p[7]);
			for (double alt = Double.parseDouble(p[5]); alt <= high && step > 0; alt += step) {
				levels.add(windsAloft(Double.parseDouble(p[3]), Double.parseDouble(p[4]), alt, time(p[2])));
			}
			answer = levels;
		} else {
			return null;
		}
		return StandIns.Response.json(gson.toJson(answer));
	}

	static Instant time(String text) {
		return LocalDateTime.parse(text, TIME).toInstant(ZoneOffset.UTC);
	}

	/**
	 * The forecast at a point, altitude and time, in the service's WindsAloft form (Headwind 0:
	 * no course is known here).
	 */
	static Map<String, Object> windsAloft(double lat, double lon, double altitude, Instant time) {
		double[] w = wind(lat, lon, altitude);
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		Instant run = Instant.now().minus(4, ChronoUnit.HOURS).truncatedTo(ChronoUnit.HOURS);
		run = run.minus(run.atZone(ZoneOffset.UTC).getHour() % 6, ChronoUnit.HOURS);
		m.put("ModelRunTime", SampleWeather.ISO.format(run));
		m.put("ForecastValidFrom", SampleWeather.ISO.format(time.plus(30, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.HOURS)));
		m.put("Altitude", (float) altitude);
		m.put("Temperature", (float) w[3]);
		m.put("WindDirection", (float) w[0]);
		m.put("WindSpeed", (float) w[1]);
		m.put("WindU", (float) w[4]);
		m.put("WindV", (float) w[5]);
		m.put("Headwind", 0f);
		return m;
	}

	/**
	 * Direction (true, from), speed, the altitude asked, temperature, east and north components of
	 * the wind at a point.
	 */
	static double[] wind(double lat, double lon, double altitude) {
		double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
		for (double[][] c : corners) {
			minLat = Math.min(minLat, c[0][0]);
			maxLat = Math.max(maxLat, c[0][0]);
			minLon = Math.min(minLon, c[0][1]);
			maxLon = Math.max(maxLon, c[0][1]);
		}
		double fy = Math.max(0, Math.min(1, (lat - minLat) / (maxLat - minLat)));
		double fx = Math.max(0, Math.min(1, (lon - minLon) / (maxLon - minLon)));
		double u = 0, v = 0, t = 0;
		for (double[][] c : corners) {
			double weight = (c[0][0] == minLat ? 1 - fy : fy) * (c[0][1] == minLon ? 1 - fx : fx);
			double[] level = level(c, altitude);
			u += weight * level[0];
			v += weight * level[1];
			t += weight * level[2];
		}
		double speed = Math.sqrt(u * u + v * v);
		double direction = (Math.toDegrees(Math.atan2(-u, -v)) + 360) % 360;
		return new double[] { Math.round(direction), Math.round(speed), altitude, Math.round(t), u, v };
	}

	/** East and north wind and temperature at one corner, between its two nearest levels. */
	private static double[] level(double[][] corner, double altitude) {
		int i = 1;
		while (i < corner.length - 2 && corner[i + 1][0] < altitude) {
			i++;
		}
		double[] a = corner[i];
		double[] b = corner[i + 1];
		double f = Math.max(0, Math.min(1, (altitude - a[0]) / (b[0] - a[0])));
		return new double[] { a[1] + f * (b[1] - a[1]), a[2] + f * (b[2] - a[2]), a[3] + f * (b[3] - a[3]) };
	}
}
