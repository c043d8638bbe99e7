/*
 * The sample weather that the weather stand-ins answer from: the METARs, TAFs, AIRMETs/SIGMETs,
 * TFRs, radar echoes and cloud tops of weather.txt beside this file, decoded here once and dated
 * from the moment each answer is made, so every report is current. The public feeds
 * (AviationWeatherService), the app's /Wx/ calls (WxService), the app's TFR feed (TfrApiService),
 * the weather tile server (WxTileService) and the XM receiver (XmReceiver) each give this same
 * weather in their own format; register() registers them with the winds service (WindsService).
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SampleWeather {

	private static final File DATA = new File("stubs/servers/standin/weather.txt");

	static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
			.withZone(ZoneOffset.UTC);

	/** One sky layer: cover (FEW, SCT, BKN, OVC, CLR, SKC) and base in feet, -1 for none. */
	static final class Layer {
		final String cover;
		final int base;
		final String cloudType;

		Layer(String cover, int base, String cloudType) {
			this.cover = cover;
			this.base = base;
			this.cloudType = cloudType;
		}
	}

	/** A station's latest observation, decoded from its report. */
	static final class Observation {
		String station;
		double lat;
		double lon;
		float elevation;
		int minutesOld;
		String body;
		Integer windDir;
		int windSpeed;
		Integer windGust;
		float visibility;
		String weather = "";
		final List<Layer> layers = new ArrayList<Layer>();
		Integer verticalVisibility;
		float temp;
		float dewpoint;
		float altimeter;
		Float seaLevelPressure;
		String remarks = "";

		Instant time(Instant now) {
			return now.minus(minutesOld, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.MINUTES);
		}

		/** The report as sent, with its time group for the given moment. */
		String raw(Instant now) {
			return station + " " + DateTimeFormatter.ofPattern("ddHHmm'Z'").withZone(ZoneOffset.UTC).format(time(now))
					+ " " + body;
		}

		/** Lowest broken or overcast layer or vertical visibility, else none (MAX_VALUE). */
		int ceiling() {
			if (verticalVisibility != null) {
				return verticalVisibility;
			}
			int ceiling = Integer.MAX_VALUE;
			for (Layer l : layers) {
				if ((l.cover.equals("BKN") || l.cover.equals("OVC")) && l.base < ceiling) {
					ceiling = l.base;
				}
			}
			return ceiling;
		}

		String flightCategory() {
			int ceiling = ceiling();
			if (ceiling < 500 || visibility < 1) {
				return "LIFR";
			}
			if (ceiling < 1000 || visibility < 3) {
				return "IFR";
			}
			if (ceiling <= 3000 || visibility <= 5) {
				return "MVFR";
			}
			return "VFR";
		}
	}

	/** A station's forecast; {+h} groups are filled in from the issue time. */
	static final class Forecast {
		String station;
		double lat;
		double lon;
		String template;

		Instant issued(Instant now) {
			return now.truncatedTo(ChronoUnit.HOURS).minus(20, ChronoUnit.MINUTES);
		}

		Instant validFrom(Instant now) {
			return now.truncatedTo(ChronoUnit.HOURS);
		}

		Instant validTo(Instant now) {
			Matcher m = Pattern.compile("^\\{\\+0\\}/\\{\\+(\\d+)\\}").matcher(template);
			return validFrom(now).plus(m.find() ? Integer.parseInt(m.group(1)) : 24, ChronoUnit.HOURS);
		}

		String raw(Instant now) {
			Matcher m = Pattern.compile("\\{\\+(\\d+)\\}").matcher(template);
			StringBuffer body = new StringBuffer();
			while (m.find()) {
				Instant t = validFrom(now).plus(Integer.parseInt(m.group(1)), ChronoUnit.HOURS);
				m.appendReplacement(body, DateTimeFormatter.ofPattern("ddHH").withZone(ZoneOffset.UTC).format(t));
			}
			m.appendTail(body);
			return "TAF " + station + " "
					+ DateTimeFormatter.ofPattern("ddHHmm'Z'").withZone(ZoneOffset.UTC).format(issued(now)) + " " + body;
		}
	}

	/** An AIRMET, SIGMET or convective outlook over a polygon of lat/lon corners. */
	static final class AirSigmet {
		String kind;
		String hazard;
		String severity;
		int fromHours;
		int toHours;
		final List<double[]> corners = new ArrayList<double[]>();
		String text;

		Instant from(Instant now) {
			return now.truncatedTo(ChronoUnit.HOURS).plus(fromHours, ChronoUnit.HOURS);
		}

		Instant to(Instant now) {
			return now.truncatedTo(ChronoUnit.HOURS).plus(toHours, ChronoUnit.HOURS);
		}

		/** The AIRMET letter of the hazard: Sierra, Tango or Zulu, null for others. */
		String airmetName() {
			if (hazard.equals("IFR") || hazard.equals("MTN OBSCN")) {
				return "Sierra";
			}
			if (hazard.equals("TURB")) {
				return "Tango";
			}
			if (hazard.equals("ICE")) {
				return "Zulu";
			}
			return null;
		}
	}

	/** A temporary flight restriction with its boundary string. */
	static final class Restriction {
		int id;
		String notam;
		String type;
		String lower;
		String upper;
		int activeHours;
		Integer expiresHours;
		String name;
		String bound;
		String text;

		Instant created(Instant now) {
			return active(now).minus(1, ChronoUnit.DAYS);
		}

		Instant active(Instant now) {
			return now.truncatedTo(ChronoUnit.HOURS).plus(activeHours, ChronoUnit.HOURS);
		}

		Instant expires(Instant now) {
			return expiresHours == null ? null : now.truncatedTo(ChronoUnit.HOURS).plus(expiresHours, ChronoUnit.HOURS);
		}

		/** Outer ring and holes as lat/lon rings, each closed. */
		List<List<double[]>> rings() {
			List<List<double[]>> rings = new ArrayList<List<double[]>>();
			Matcher m = Pattern.compile("([RB]?)(L|C)([NS])(\\d+\\.\\d+)([EW])(\\d+\\.\\d+)(?:R(\\d+\\.\\d\\d))?").matcher(bound);
			List<double[]> ring = null;
			while (m.find()) {
				double lat = Double.parseDouble(m.group(4)) * (m.group(3).equals("S") ? -1 : 1);
				double lon = Double.parseDouble(m.group(6)) * (m.group(5).equals("W") ? -1 : 1);
				if (ring == null || !m.group(1).isEmpty()) {
					ring = new ArrayList<double[]>();
					rings.add(ring);
				}
				if (m.group(2).equals("C")) {
					double radius = Double.parseDouble(m.group(7));
					for (int a = 0; a < 360; a += 10) {
						ring.add(offset(lat, lon, a, radius));
					}
				} else {
					ring.add(new double[] { lat, lon });
				}
			}
			for (List<double[]> r : rings) {
				r.add(r.get(0));
			}
			return rings;
		}
	}

	/** A radar echo or cloud top, strongest at its centre and fading to its radius. */
	static final class Cell {
		double lat;
		double lon;
		double radiusKm;
		double value;

		/** The cell's share (0..1) at a point: 1 at the centre, 0 at the radius and beyond. */
		double weight(double lat, double lon) {
			double dy = (lat - this.lat) * 111.2;
			double dx = (lon - this.lon) * 111.2 * Math.cos(Math.toRadians(this.lat));
			double d = Math.sqrt(dx * dx + dy * dy) / radiusKm;
			return d >= 1 ? 0 : 1 - d * d;
		}
	}

	static final List<Observation> observations = new ArrayList<Observation>();
	static final List<Forecast> forecasts = new ArrayList<Forecast>();
	static final List<AirSigmet> airSigmets = new ArrayList<AirSigmet>();
	static final List<Restriction> restrictions = new ArrayList<Restriction>();
	static final List<Cell> echoes = new ArrayList<Cell>();
	static final List<Cell> cloudTops = new ArrayList<Cell>();

	static {
		try {
			for (String line : Files.readAllLines(DATA.toPath(), StandardCharsets.UTF_8)) {
				if (!line.isEmpty() && !line.startsWith("#")) {
					read(line);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("The sample weather can't be read", e);
		}
	}

	private SampleWeather() {
	}

	/** Registers the services that give this weather. */
	static void register() {
		StandIns.register("aviationweather.gov", "/adds/dataserver_current/current/", AviationWeatherService.INSTANCE);
		StandIns.register("services.flightapp.example", "/api2_0_0/Wx/", WxService.INSTANCE);
		StandIns.register("afss.flightplan.example", "/api/", TfrApiService.INSTANCE);
		StandIns.register("gfe.wxdata.example", "/data/", WindsService.INSTANCE);
		StandIns.register("tiles.example", "/mapcache/tms/1.0.0/", WxTileService.INSTANCE);
		StandIns.register("127.0.0.1", "/", XmReceiver.INSTANCE);
	}

	private static void read(String line) {
		String[] parts = line.split("\\s*\\|\\s*");
		String[] head = parts[0].trim().split("\\s+");
		switch (head[0]) {
		case "METAR":
			observations.add(decode(head, parts[1]));
			break;
		case "TAF": {
			Forecast f = new Forecast();
			f.station = head[1];
			f.lat = Double.parseDouble(head[2]);
			f.lon = Double.parseDouble(head[3]);
			f.template = parts[1];
			forecasts.add(f);
			break;
		}
		case "AIRSIGMET": {
			AirSigmet a = new AirSigmet();
			a.kind = head[1];
			a.hazard = head[2].replace('_', ' ');
			a.severity = head[3];
			a.fromHours = Integer.parseInt(head[4]);
			a.toHours = Integer.parseInt(head[5]);
			for (String corner : parts[1].split("\\s+")) {
				String[] ll = corner.split(",");
				a.corners.add(new double[] { Double.parseDouble(ll[0]), Double.parseDouble(ll[1]) });
			}
			a.text = parts[2];
			airSigmets.add(a);
			break;
		}
		case "TFR": {
			Restriction r = new Restriction();
			r.id = Integer.parseInt(head[1]);
			r.notam = head[2];
			r.type = head[3];
			r.lower = head[4];
			r.upper = head[5];
			r.activeHours = Integer.parseInt(head[6]);
			r.expiresHours = head[7].equals("-") ? null : Integer.valueOf(head[7]);
			r.name = parts[1];
			r.bound = parts[2];
			r.text = parts[3];
			restrictions.add(r);
			break;
		}
		case "RADAR":
		case "CLOUD": {
			Cell c = new Cell();
			c.lat = Double.parseDouble(head[1]);
			c.lon = Double.parseDouble(head[2]);
			c.radiusKm = Double.parseDouble(head[3]);
			c.value = Double.parseDouble(head[4]);
			(head[0].equals("RADAR") ? echoes : cloudTops).add(c);
			break;
		}
		default:
			throw new IllegalStateException("Unknown sample weather line: " + line);
		}
	}

	/** Decodes the groups of a METAR body (wind, visibility, weather, sky, temperatures, pressure). */
	private static Observation decode(String[] head, String body) {
		Observation o = new Observation();
		o.station = head[1];
		o.lat = Double.parseDouble(head[2]);
		o.lon = Double.parseDouble(head[3]);
		o.elevation = Float.parseFloat(head[4]);
		o.minutesOld = Integer.parseInt(head[5]);
		o.body = body;
		return decodeGroups(o, body);
	}

	/** Fills an observation from report groups; also used for the change groups of a forecast. */
	static Observation decodeGroups(Observation o, String body) {
		int rmk = body.indexOf(" RMK ");
		String groups = rmk < 0 ? body : body.substring(0, rmk);
		if (rmk >= 0) {
			o.remarks = body.substring(rmk + 5);
			Matcher slp = Pattern.compile("SLP(\\d{3})").matcher(o.remarks);
			if (slp.find()) {
				int tenths = Integer.parseInt(slp.group(1));
				o.seaLevelPressure = (tenths < 500 ? 10000 + tenths : 9000 + tenths) / 10f;
			}
		}
		String wholeMiles = null;
		for (String g : groups.split("\\s+")) {
			Matcher m;
			if ((m = Pattern.compile("^(\\d{3}|VRB)(\\d{2,3})(?:G(\\d{2,3}))?KT$").matcher(g)).matches()) {
				o.windDir = m.group(1).equals("VRB") ? null : Integer.valueOf(m.group(1));
				o.windSpeed = Integer.parseInt(m.group(2));
				o.windGust = m.group(3) == null ? null : Integer.valueOf(m.group(3));
			} else if (g.matches("^\\d+$")) {
				wholeMiles = g;
			} else if ((m = Pattern.compile("^P?(\\d+)(?:/(\\d+))?SM$").matcher(g)).matches()) {
				float miles = m.group(2) == null ? Float.parseFloat(m.group(1))
						: Float.parseFloat(m.group(1)) / Float.parseFloat(m.group(2));
				o.visibility = miles + (wholeMiles == null ? 0 : Float.parseFloat(wholeMiles));
			} else if ((m = Pattern.compile("^(FEW|SCT|BKN|OVC)(\\d{3})(CB|TCU)?$").matcher(g)).matches()) {
				o.layers.add(new Layer(m.group(1), Integer.parseInt(m.group(2)) * 100, m.group(3)));
			} else if (g.equals("CLR") || g.equals("SKC")) {
				o.layers.add(new Layer(g, -1, null));
			} else if ((m = Pattern.compile("^VV(\\d{3})$").matcher(g)).matches()) {
				o.verticalVisibility = Integer.parseInt(m.group(1)) * 100;
			} else if ((m = Pattern.compile("^(M?\\d{2})/(M?\\d{2})$").matcher(g)).matches()) {
				o.temp = Float.parseFloat(m.group(1).replace('M', '-'));
				o.dewpoint = Float.parseFloat(m.group(2).replace('M', '-'));
			} else if ((m = Pattern.compile("^A(\\d{4})$").matcher(g)).matches()) {
				o.altimeter = Integer.parseInt(m.group(1)) / 100f;
			} else {
				o.weather = (o.weather + " " + g).trim();
			}
		}
		return o;
	}

	/** The point the given distance (NM) away on the given true bearing. */
	static double[] offset(double lat, double lon, double bearing, double nm) {
		double d = nm / 3440.065;
		double b = Math.toRadians(bearing);
		double la = Math.toRadians(lat);
		double lat2 = Math.asin(Math.sin(la) * Math.cos(d) + Math.cos(la) * Math.sin(d) * Math.cos(b));
		double lon2 = Math.toRadians(lon)
				+ Math.atan2(Math.sin(b) * Math.sin(d) * Math.cos(la), Math.cos(d) - Math.sin(la) * Math.sin(lat2));
		return new double[] { Math.toDegrees(lat2), Math.toDegrees(lon2) };
	}

	/** Great-circle distance in NM. */
	static double distanceNm(double lat1, double lon1, double lat2, double lon2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
		return 2 * Math.asin(Math.sqrt(a)) * 3440.065;
	}

	/** The radar picture's time: the last five-minute scan that is two minutes done. */
	static Instant radarTime(Instant now) {
		Instant t = now.minus(Duration.ofMinutes(2));
		return t.truncatedTo(ChronoUnit.HOURS).plus(ZonedDateTime.ofInstant(t, ZoneOffset.UTC).getMinute() / 5 * 5,
				ChronoUnit.MINUTES);
	}

	/** The satellite picture's time: the last quarter hour, ten minutes to arrive. */
	static Instant satelliteTime(Instant now) {
		Instant t = now.minus(Duration.ofMinutes(10));
		return t.truncatedTo(ChronoUnit.HOURS).plus(ZonedDateTime.ofInstant(t, ZoneOffset.UTC).getMinute() / 15 * 15,
				ChronoUnit.MINUTES);
	}

	/** Reflectivity (dBZ) at a point: the strongest echo there, 0 outside every echo. */
	static double reflectivity(double lat, double lon) {
		double dbz = 0;
		for (Cell c : echoes) {
			dbz = Math.max(dbz, c.value * Math.sqrt(c.weight(lat, lon)));
		}
		return dbz;
	}

	/** Cloud-top temperature (C) at a point, NaN where the sky is clear. */
	static double cloudTop(double lat, double lon) {
		double top = Double.NaN;
		for (Cell c : cloudTops) {
			double w = c.weight(lat, lon);
			if (w > 0) {
				double t = 10 + (c.value - 10) * Math.sqrt(w);
				top = Double.isNaN(top) ? t : Math.min(top, t);
			}
		}
		return top;
	}

	/** Lightning: one strike at the heart of each echo of 45 dBZ or more. */
	static List<double[]> strikes() {
		List<double[]> strikes = new ArrayList<double[]>();
		for (Cell c : echoes) {
			if (c.value >= 45) {
				strikes.add(new double[] { c.lat, c.lon });
			}
		}
		return strikes;
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
