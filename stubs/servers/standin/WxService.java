/*
 * Stand-in for the weather part of the app's own service (Application.serviceUrl + /Wx/), the calls
 * WxComponent makes: the latest METARs and TAF of a station, the stations' METARs and TAFs within a
 * radius (nautical miles) of a point, nearest first, and the times of the latest radar and
 * satellite pictures (the ones WxTileService draws). All answers are JSON made from the sample
 * weather (SampleWeather); times are ISO 8601 strings.
 */
package standin;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLDecoder;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WxService implements StandIns.Service {

	static final WxService INSTANCE = new WxService();

	private final Gson gson = new Gson();

	private WxService() {
	}

	@Override
	public StandIns.Response handle(String method, String path, byte[] body) throws IOException {
		String[] p = path.split("/");
		for (int i = 0; i < p.length; i++) {
			p[i] = URLDecoder.decode(p[i], "UTF-8");
		}
		Instant now = Instant.now();
		Object answer;
		if (p.length == 3 && p[0].equals("TAF") && p[1].equals("Latest")) {
			SampleWeather.Forecast f = forecast(p[2]);
			answer = f == null ? null : taf(f, now);
		} else if (p.length == 7 && p[0].equals("METAR") && p[1].equals("Nearest")) {
			double lat = Double.parseDouble(p[2]);
			double lon = Double.parseDouble(p[3]);
			List<Object> metars = new ArrayList<Object>();
			for (SampleWeather.Observation o : nearest(SampleWeather.observations, lat, lon, Double.parseDouble(p[4]))) {
				if (metars.size() < Double.parseDouble(p[5])) {
					metars.add(metar(o, now));
				}
			}
			answer = metars;
		} else if (p.length == 5 && p[0].equals("TAF") && p[1].equals("Nearest")) {
			List<Object> tafs = new ArrayList<Object>();
			for (SampleWeather.Forecast f : nearest(SampleWeather.forecasts, Double.parseDouble(p[2]),
					Double.parseDouble(p[3]), Double.parseDouble(p[4]))) {
				tafs.add(taf(f, now));
			}
			answer = tafs;
		} else if (p.length == 3 && p[0].equals("METAR")) {
			List<Object> metars = new ArrayList<Object>();
			for (SampleWeather.Observation o : SampleWeather.observations) {
				if (o.station.equalsIgnoreCase(p[1])) {
					metars.add(metar(o, now));
				}
			}
			answer = metars;
		} else if (path.equals("NEXRAD/Timestamp")) {
			answer = SampleWeather.ISO.format(SampleWeather.radarTime(now));
		} else if (path.equals("Satellite/Timestamp")) {
			answer = SampleWeather.ISO.format(SampleWeather.satelliteTime(now));
		} else {
			return null;
		}
		return StandIns.Response.json(gson.toJson(answer));
	}

	private static SampleWeather.Forecast forecast(String station) {
		for (SampleWeather.Forecast f : SampleWeather.forecasts) {
			if (f.station.equalsIgnoreCase(station)) {
				return f;
			}
		}
		return null;
	}

	/** The reports within the radius (NM) of the point, nearest first. */
	private static <T> List<T> nearest(List<T> reports, double lat, double lon, double radius) {
		List<T> near = new ArrayList<T>();
		for (T r : reports) {
			if (distance(r, lat, lon) <= radius) {
				near.add(r);
			}
		}
		near.sort(Comparator.comparingDouble(r -> distance(r, lat, lon)));
		return near;
	}

	private static double distance(Object report, double lat, double lon) {
		if (report instanceof SampleWeather.Observation) {
			SampleWeather.Observation o = (SampleWeather.Observation) report;
			return SampleWeather.distanceNm(lat, lon, o.lat, o.lon);
		}
		SampleWeather.Forecast f = (SampleWeather.Forecast) report;
		return SampleWeather.distanceNm(lat, lon, f.lat, f.lon);
	}

	private static List<Object> sky(SampleWeather.Observation o) {
		List<Object> sky = new ArrayList<Object>();
		for (SampleWeather.Layer l : o.layers) {
			Map<String, Object> layer = new LinkedHashMap<String, Object>();
			layer.put("SkyCover", l.cover);
			if (l.base >= 0) {
				layer.put("CloudBaseFTAGL", l.base);
			}
			if (l.cloudType != null) {
				layer.put("CloudType", l.cloudType);
			}
			sky.add(layer);
		}
		return sky;
	}

	private static Map<String, Object> metar(SampleWeather.Observation o, Instant now) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("StationID", o.station);
		m.put("ObservationTime", SampleWeather.ISO.format(o.time(now)));
		m.put("RawText", o.raw(now));
		m.put("MetarType", "METAR");
		m.put("Latitude", o.lat);
		m.put("Longitude", o.lon);
		m.put("StationElevationM", o.elevation);
		m.put("TempC", o.temp);
		m.put("DewpointC", o.dewpoint);
		if (o.windDir != null) {
			m.put("WindDirection", o.windDir);
		}
		m.put("WindSpeedKT", o.windSpeed);
		if (o.windGust != null) {
			m.put("WindGustKT", o.windGust);
		}
		m.put("VisibilitySM", o.visibility);
		m.put("AltimeterINHG", o.altimeter);
		if (o.seaLevelPressure != null) {
			m.put("SeaLevelPressureMB", o.seaLevelPressure);
		}
		if (o.verticalVisibility != null) {
			m.put("VerticalVisibilityFT", o.verticalVisibility);
		}
		m.put("SkyCondition", sky(o));
		m.put("FlightCategory", o.flightCategory());
		return m;
	}

	private static Map<String, Object> taf(SampleWeather.Forecast f, Instant now) {
		Map<String, Object> t = new LinkedHashMap<String, Object>();
		String raw = f.raw(now);
		t.put("StationID", f.station);
		t.put("RawText", raw);
		t.put("IssueTime", SampleWeather.ISO.format(f.issued(now)));
		t.put("BulletinTime", SampleWeather.ISO.format(f.issued(now)));
		t.put("ValidFrom", SampleWeather.ISO.format(f.validFrom(now)));
		t.put("ValidTo", SampleWeather.ISO.format(f.validTo(now)));
		t.put("Latitude", f.lat);
		t.put("Longitude", f.lon);
		t.put("Forecast", changes(f, raw, now));
		return t;
	}

	/** One forecast element for the main forecast and each FM or TEMPO change in it. */
	private static List<Object> changes(SampleWeather.Forecast f, String raw, Instant now) {
		List<Object> elements = new ArrayList<Object>();
		String body = raw.substring(raw.indexOf(' ', raw.indexOf(f.station) + f.station.length() + 1) + 1);
		Matcher m = Pattern.compile("(?:^|\\s)(?:FM(\\d{4})00|TEMPO (\\d{4})/(\\d{4})|(\\d{4})/(\\d{4}))\\s").matcher(body);
		List<int[]> starts = new ArrayList<int[]>();
		List<String[]> kinds = new ArrayList<String[]>();
		while (m.find()) {
			starts.add(new int[] { m.start(), m.end() });
			kinds.add(new String[] { m.group(1) != null ? "FM" : m.group(2) != null ? "TEMPO" : null,
					m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(4),
					m.group(3) != null ? m.group(3) : m.group(5) });
		}
		for (int i = 0; i < starts.size(); i++) {
			String groups = body.substring(starts.get(i)[1], i + 1 < starts.size() ? starts.get(i + 1)[0] : body.length()).trim();
			SampleWeather.Observation o = SampleWeather.decodeGroups(new SampleWeather.Observation(), groups);
			Map<String, Object> e = new LinkedHashMap<String, Object>();
			if (kinds.get(i)[0] != null) {
				e.put("ChangeIndicator", kinds.get(i)[0]);
			}
			e.put("TimeFrom", SampleWeather.ISO.format(at(f, now, kinds.get(i)[1])));
			if (kinds.get(i)[2] != null) {
				e.put("TimeTo", SampleWeather.ISO.format(at(f, now, kinds.get(i)[2])));
			}
			if (o.windSpeed > 0 || o.windDir != null) {
				e.put("WindDirDEG", o.windDir);
				e.put("WindSpeedKT", o.windSpeed);
			}
			if (o.windGust != null) {
				e.put("WindGustKT", o.windGust);
			}
			if (o.visibility > 0) {
				e.put("VisibilityMI", o.visibility);
			}
			if (!o.weather.isEmpty()) {
				e.put("WxString", o.weather);
			}
			e.put("SkyCondition", sky(o));
			elements.add(e);
		}
		return elements;
	}

	/** The moment of a ddhh group of the forecast, within its validity. */
	private static Instant at(SampleWeather.Forecast f, Instant now, String ddhh) {
		Instant t = f.validFrom(now);
		for (int h = 0; h <= 48; h++) {
			Instant c = t.plusSeconds(h * 3600L);
			if (java.time.format.DateTimeFormatter.ofPattern("ddHH").withZone(java.time.ZoneOffset.UTC).format(c).equals(ddhh)) {
				return c;
			}
		}
		return t;
	}
}
