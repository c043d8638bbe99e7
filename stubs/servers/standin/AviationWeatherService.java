/*
 * Stand-in for the public aviation weather feeds (https://aviationweather.gov/adds/...): the gzip
 * XML cache files of current METARs and of AIRMETs/SIGMETs that wx/WxUpdateManager fetches, made
 * from the sample weather (SampleWeather) in the feed's current form: one METAR or AIRSIGMET
 * element each, visibility of 10 miles or more written "10+" and a variable wind "VRB", as the
 * feed writes them.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

final class AviationWeatherService implements StandIns.Service {

	static final AviationWeatherService INSTANCE = new AviationWeatherService();

	private AviationWeatherService() {
	}

	@Override
	public StandIns.Response handle(String method, String path, byte[] body) throws IOException {
		Instant now = Instant.now();
		String xml;
		if (path.equals("metars.cache.xml.gz")) {
			xml = metars(now);
		} else if (path.equals("airsigmets.cache.xml.gz")) {
			xml = airSigmets(now);
		} else {
			// Only these two cache files are answered here, while the real feed also serves TAF
			// and pilot report cache files.
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bytes);
		gz.write(xml.getBytes(StandardCharsets.UTF_8));
		gz.close();
		return new StandIns.Response(200, "application/x-gzip", bytes.toByteArray());
	}

	private static String metars(Instant now) {
		// The real response also carries request_index, data_source, request, errors, warnings and
		// time_taken_ms ahead of data, but this one starts straight with data.
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response version=\"1.3\">\n");
		x.append("<data num_results=\"").append(SampleWeather.observations.size()).append("\">\n");
		for (SampleWeather.Observation o : SampleWeather.observations) {
			x.append("<METAR>\n");
			element(x, "raw_text", SampleWeather.xml(o.raw(now)));
			element(x, "station_id", o.station);
			element(x, "observation_time", SampleWeather.ISO.format(o.time(now)));
			element(x, "latitude", String.format(Locale.US, "%.4f", o.lat));
			element(x, "longitude", String.format(Locale.US, "%.4f", o.lon));
			element(x, "temp_c", String.format(Locale.US, "%.1f", o.temp));
			element(x, "dewpoint_c", String.format(Locale.US, "%.1f", o.dewpoint));
			element(x, "wind_dir_degrees", o.windDir == null ? "VRB" : o.windDir.toString());
			element(x, "wind_speed_kt", Integer.toString(o.windSpeed));
			if (o.windGust != null) {
				element(x, "wind_gust_kt", o.windGust.toString());
			}
			element(x, "visibility_statute_mi", o.visibility >= 10 ? "10+" : String.format(Locale.US, "%.2f", o.visibility));
			element(x, "altim_in_hg", String.format(Locale.US, "%.2f", o.altimeter));
			if (o.seaLevelPressure != null) {
				element(x, "sea_level_pressure_mb", String.format(Locale.US, "%.1f", o.seaLevelPressure));
			}
			if (!o.weather.isEmpty()) {
				element(x, "wx_string", o.weather);
			}
			for (SampleWeather.Layer l : o.layers) {
				x.append("<sky_condition sky_cover=\"").append(l.cover).append('"');
				if (l.base >= 0) {
					x.append(" cloud_base_ft_agl=\"").append(l.base).append('"');
				}
				x.append("/>\n");
			}
			if (o.verticalVisibility != null) {
				x.append("<sky_condition sky_cover=\"OVX\" cloud_base_ft_agl=\"0\"/>\n");
			}
			element(x, "flight_category", o.flightCategory());
			// Every entry is typed METAR here, while the real feed types special observations
			// SPECI.
			element(x, "metar_type", "METAR");
			if (o.verticalVisibility != null) {
				element(x, "vert_vis_ft", o.verticalVisibility.toString());
			}
			element(x, "elevation_m", String.format(Locale.US, "%.0f", o.elevation));
			x.append("</METAR>\n");
		}
		return x.append("</data>\n</response>\n").toString();
	}

	private static String airSigmets(Instant now) {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response version=\"1.3\">\n");
		x.append("<data num_results=\"").append(SampleWeather.airSigmets.size()).append("\">\n");
		for (SampleWeather.AirSigmet a : SampleWeather.airSigmets) {
			x.append("<AIRSIGMET>\n");
			element(x, "raw_text", SampleWeather.xml(a.text));
			element(x, "valid_time_from", SampleWeather.ISO.format(a.from(now)));
			element(x, "valid_time_to", SampleWeather.ISO.format(a.to(now)));
			x.append("<hazard type=\"").append(a.hazard).append("\" severity=\"").append(a.severity).append("\"/>\n");
			element(x, "airsigmet_type", a.kind);
			x.append("<area num_points=\"").append(a.corners.size() + 1).append("\">\n");
			for (int i = 0; i <= a.corners.size(); i++) {
				double[] c = a.corners.get(i % a.corners.size());
				x.append(String.format(Locale.US, "<point><longitude>%.3f</longitude><latitude>%.3f</latitude></point>\n", c[1], c[0]));
			}
			x.append("</area>\n</AIRSIGMET>\n");
		}
		return x.append("</data>\n</response>\n").toString();
	}

	private static void element(StringBuilder x, String name, String value) {
		x.append('<').append(name).append('>').append(value).append("</").append(name).append(">\n");
	}
}
