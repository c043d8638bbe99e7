/*
 * Stand-in for the XM weather receiver that xm/XMManager talks to over the receiver's Wi-Fi (its
 * fixed address is pointed at loopback, so this answers for host 127.0.0.1). A device is not
 * rebuilt: this one serves the HTTP the app's readers parse, from the sample weather
 * (SampleWeather) and the winds stand-in's field (WindsService):
 * - session/open gives a session as the cookie dhsession, which every other request must carry
 *   (403 without it); session/release ends it; signal reports the antenna and signal quality.
 * - tms lists the tile layers (a TileMapService document), tms/<layer> gives the layer's time,
 *   tms/<layer>/z/x/y.png a tile (rows counted from the south): radar and its animation frames
 *   radar-1 to radar-4 and echo tops drawn from the radar echoes, satellitemosaic from the cloud
 *   tops (WxTileService draws them).
 * - text lists the text products, text/<product> gives its time (lastupdate), and
 *   text/metar.xml (all, ?id=station or ?bb=minLat,minLon,maxLat,maxLon), taf.xml (?bb=),
 *   airmet.xml, sigmet.xml, tfr.xml, lightning.xml and winds.xml (?point=lat,lon&alt=a,b, feet) the
 *   products; winds (knots) are given along the receiver's forecast grid.
 * The receiver is off (404, no session) until a test's own call to setPresent switches it on.
 */
package standin;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class XmReceiver implements StandIns.Service {

	static final XmReceiver INSTANCE = new XmReceiver();

	private static final String[] LAYERS = { "radar", "radar-1", "radar-2", "radar-3", "radar-4", "echotops", "satellitemosaic" };
	private static final String[] PRODUCTS = { "metar", "taf", "airmet", "sigmet", "tfr", "lightning", "winds" };

	/** The TFR times, as "M/d/yyyy h:mm:ss a" (UTC). */
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("M/d/yyyy h:mm:ss a", Locale.US)
			.withZone(ZoneOffset.UTC);

	private static final Pattern TILE = Pattern.compile("^tms/([a-z]+(?:-\\d)?)/(\\d+)/(\\d+)/(\\d+)\\.png$");

	private boolean present;
	private int sessionCount;
	private final Set<String> sessions = new HashSet<String>();

	private XmReceiver() {
	}

	/** For a test's own use only: switches the receiver on or off (off ends its sessions). */
	public static synchronized void setPresent(boolean present) {
		INSTANCE.present = present;
		if (!present) {
			INSTANCE.sessions.clear();
		}
	}

	@Override
	public synchronized StandIns.Response handle(String method, String path, byte[] body) throws IOException {
		if (!present) {
			return null;
		}
		if (path.equals("session/open")) {
			String id = "xm" + (++sessionCount);
			sessions.add(id);
			return xml("<session/>").header("Set-Cookie", "dhsession=" + id + "; Path=/");
		}
		String cookie = StandIns.requestHeader("Cookie");
		Matcher session = Pattern.compile("dhsession=([^;\\s]+)").matcher(cookie == null ? "" : cookie);
		if (!session.find() || !sessions.contains(session.group(1))) {
			return new StandIns.Response(403, "text/plain", "No session".getBytes(StandardCharsets.UTF_8));
		}
		if (path.equals("session/release")) {
			sessions.remove(session.group(1));
			return xml("<session/>");
		}
		if (path.equals("signal")) {
			return xml("<sigqual><antenna>present</antenna><overall>good</overall></sigqual>");
		}
		Instant now = Instant.now();
		if (path.equals("tms")) {
			StringBuilder x = new StringBuilder("<TileMapService version=\"1.0.0\"><TileMaps>");
			for (String layer : LAYERS) {
				x.append("<TileMap title=\"").append(layer).append("\" srs=\"EPSG:900913\" href=\"/tms/")
						.append(layer).append("\"/>");
			}
			return xml(x.append("</TileMaps></TileMapService>").toString());
		}
		Matcher tile = TILE.matcher(path);
		if (tile.matches() && layer(tile.group(1))) {
			int z = Integer.parseInt(tile.group(2));
			String kind = tile.group(1).startsWith("satellite") ? "satellite_ir" : "radar";
			return new StandIns.Response(200, "image/png", WxTileService.tile(kind, z, Integer.parseInt(tile.group(3)),
					(1 << z) - 1 - Integer.parseInt(tile.group(4))));
		}
		if (path.startsWith("tms/") && layer(path.substring(4))) {
			Instant time = path.contains("satellite") ? SampleWeather.satelliteTime(now) : SampleWeather.radarTime(now);
			return xml("<TileMap><Title>" + path.substring(4) + "</Title><Time>" + SampleWeather.ISO.format(time)
					+ "</Time></TileMap>");
		}
		if (path.equals("text")) {
			StringBuilder x = new StringBuilder("<Products>");
			for (String product : PRODUCTS) {
				x.append("<Product name=\"").append(product).append(".xml\" lastupdate=\"")
						.append(SampleWeather.ISO.format(updated(product, now))).append("\"/>");
			}
			return xml(x.append("</Products>").toString());
		}
		for (String product : PRODUCTS) {
			if (path.equals("text/" + product)) {
				return xml("<Product name=\"" + product + "\" lastupdate=\"" + SampleWeather.ISO.format(updated(product, now)) + "\"/>");
			}
		}
		switch (path) {
		case "text/metar.xml":
			return xml(metars(now));
		case "text/taf.xml":
			return xml(tafs(now));
		case "text/airmet.xml":
			return xml(airSigmets("AIRMET", now));
		case "text/sigmet.xml":
			return xml(airSigmets("SIGMET", now));
		case "text/tfr.xml":
			return xml(tfrs(now));
		case "text/lightning.xml": {
			StringBuilder x = new StringBuilder("<lightning>");
			for (double[] s : SampleWeather.strikes()) {
				x.append(String.format(Locale.US, "<point><latitude>%.4f</latitude><longitude>%.4f</longitude></point>", s[0], s[1]));
			}
			return xml(x.append("</lightning>").toString());
		}
		case "text/winds.xml":
			return xml(winds(now));
		default:
			return null;
		}
	}

	private static boolean layer(String name) {
		for (String layer : LAYERS) {
			if (layer.equals(name)) {
				return true;
			}
		}
		return false;
	}

	private static StandIns.Response xml(String xml) {
		return new StandIns.Response(200, "text/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml)
				.getBytes(StandardCharsets.UTF_8));
	}

	/** When a product last came over the satellite: the newest of its reports, else the radar time. */
	private static Instant updated(String product, Instant now) {
		if (product.equals("metar")) {
			Instant newest = Instant.EPOCH;
			for (SampleWeather.Observation o : SampleWeather.observations) {
				newest = o.time(now).isAfter(newest) ? o.time(now) : newest;
			}
			return newest;
		}
		return SampleWeather.radarTime(now);
	}

	/** The query's values of one parameter, split at commas, or null. */
	private static double[] parameter(String name) throws IOException {
		String query = StandIns.query();
		if (query == null) {
			return null;
		}
		for (String pair : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				String[] values = URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8").split(",");
				double[] d = new double[values.length];
				for (int i = 0; i < values.length; i++) {
					d[i] = Double.parseDouble(values[i]);
				}
				return d;
			}
		}
		return null;
	}

	private static boolean inBox(double[] box, double lat, double lon) {
		return box == null || (lat >= box[0] && lon >= box[1] && lat <= box[2] && lon <= box[3]);
	}

	private static String id() {
		String query = StandIns.query();
		return query != null && query.startsWith("id=") ? query.substring(3) : null;
	}

	private static String metars(Instant now) throws IOException {
		double[] box = parameter("bb");
		String id = id();
		StringBuilder x = new StringBuilder("<metars>");
		for (SampleWeather.Observation o : SampleWeather.observations) {
			if ((id != null && !o.station.equalsIgnoreCase(id)) || !inBox(box, o.lat, o.lon)) {
				continue;
			}
			x.append("<metar sid=\"").append(o.station).append("\">");
			x.append("<code>").append(SampleWeather.xml(o.raw(now))).append("</code>");
			x.append("<type>METAR</type><remarks>").append(SampleWeather.xml(o.remarks)).append("</remarks>");
			if (o.windDir != null) {
				x.append("<wind_dir><degrees>").append(o.windDir).append("</degrees></wind_dir>");
			}
			x.append("<wind_speed><value>").append(o.windSpeed).append("</value></wind_speed>");
			x.append("<wind_gust>").append(o.windGust == null ? "None" : o.windGust.toString()).append("</wind_gust>");
			x.append(String.format(Locale.US, "<visibility><value>%.2f</value></visibility>", o.visibility));
			x.append("<sky>").append(sky(o)).append("</sky>");
			x.append(String.format(Locale.US, "<temperature><value>%.1f</value></temperature>", o.temp));
			x.append(String.format(Locale.US, "<dewpoint><value>%.1f</value></dewpoint>", o.dewpoint));
			if (o.seaLevelPressure != null) {
				x.append(String.format(Locale.US, "<press_sea_level><value>%.1f</value></press_sea_level>", o.seaLevelPressure));
			}
			x.append(String.format(Locale.US, "<pressure>%.2f</pressure>", o.altimeter));
			x.append(String.format(Locale.US, "<latitude>%.4f</latitude><longitude>%.4f</longitude>", o.lat, o.lon));
			x.append("<issuetime>").append(SampleWeather.ISO.format(o.time(now))).append("</issuetime>");
			x.append("</metar>");
		}
		return x.append("</metars>").toString();
	}

	/** The sky in words, as the receiver gives it: "broken clouds at 4000 feet, overcast at 7000 feet". */
	private static String sky(SampleWeather.Observation o) {
		if (o.verticalVisibility != null) {
			return "visibility to " + o.verticalVisibility + " feet";
		}
		StringBuilder sky = new StringBuilder();
		for (SampleWeather.Layer l : o.layers) {
			sky.append(sky.length() > 0 ? ", " : "");
			switch (l.cover) {
			case "FEW":
				sky.append("few clouds at ").append(l.base).append(" feet");
				break;
			case "SCT":
				sky.append("scattered clouds at ").append(l.base).append(" feet");
				break;
			case "BKN":
				sky.append("broken clouds at ").append(l.base).append(" feet");
				break;
			case "OVC":
				sky.append("overcast at ").append(l.base).append(" feet");
				break;
			default:
				sky.append("clear");
			}
		}
		return sky.length() == 0 ? "None" : sky.toString();
	}

	private static String tafs(Instant now) throws IOException {
		double[] box = parameter("bb");
		StringBuilder x = new StringBuilder("<tafs>");
		for (SampleWeather.Forecast f : SampleWeather.forecasts) {
			if (inBox(box, f.lat, f.lon)) {
				x.append("<taf sid=\"").append(f.station).append("\"><code>").append(SampleWeather.xml(f.raw(now)))
						.append("</code>").append(String.format(Locale.US, "<latitude>%.4f</latitude><longitude>%.4f</longitude>",
								f.lat, f.lon)).append("</taf>");
			}
		}
		return x.append("</tafs>").toString();
	}

	private static String airSigmets(String kind, Instant now) {
		String element = kind.toLowerCase(Locale.US);
		StringBuilder x = new StringBuilder("<" + element + "s>");
		for (SampleWeather.AirSigmet a : SampleWeather.airSigmets) {
			if (!a.kind.equals(kind) || (kind.equals("AIRMET") && a.airmetName() == null)) {
				continue;
			}
			x.append('<').append(element).append('>');
			x.append("<code>").append(SampleWeather.xml(a.text)).append("</code>");
			x.append("<desription>").append(a.hazard).append("</desription>");
			x.append("<condition>").append(a.severity).append("</condition>");
			if (a.airmetName() != null) {
				x.append("<type>").append(a.airmetName()).append("</type>");
			}
			x.append("<issuetime>").append(SampleWeather.ISO.format(a.from(now))).append("</issuetime>");
			x.append("<expiretime>").append(SampleWeather.ISO.format(a.to(now))).append("</expiretime>");
			x.append("<issuer>KKCI</issuer><coordinates>");
			for (double[] c : a.corners) {
				x.append(String.format(Locale.US, "<point><latitude>%.3f</latitude><longitude>%.3f</longitude></point>", c[0], c[1]));
			}
			x.append("</coordinates></").append(element).append('>');
		}
		return x.append("</").append(element).append("s>").toString();
	}

	private static String tfrs(Instant now) {
		StringBuilder x = new StringBuilder("<tfrs>");
		for (SampleWeather.Restriction r : SampleWeather.restrictions) {
			x.append("<tfr><id>").append(r.id).append("</id><nid>").append(r.notam).append("</nid>");
			x.append("<name>").append(SampleWeather.xml(r.name)).append("</name>");
			x.append("<comment>").append(SampleWeather.xml(r.text)).append("</comment>");
			x.append("<type>").append(r.type).append("</type>");
			x.append("<minalt>").append(r.lower).append("</minalt><maxalt>").append(r.upper).append("</maxalt>");
			x.append("<created><text>").append(TIME.format(r.created(now))).append("</text></created>");
			x.append("<active><text>").append(TIME.format(r.active(now))).append("</text></active>");
			x.append("<expires><text>").append(r.expires(now) == null ? "None" : TIME.format(r.expires(now)))
					.append("</text></expires>");
			x.append("<bound>").append(r.bound).append("</bound></tfr>");
		}
		return x.append("</tfrs>").toString();
	}

	/**
	 * Winds at the asked point and altitudes, each turned onto the receiver's forecast grid (the
	 * grid's angle to true north grows 0.4226 degrees per degree of longitude from 95W).
	 */
	private static String winds(Instant now) throws IOException {
		double[] point = parameter("point");
		double[] altitudes = parameter("alt");
		StringBuilder x = new StringBuilder("<winds>");
		if (point != null && altitudes != null) {
			Set<Integer> levels = new LinkedHashSet<Integer>();
			for (double a : altitudes) {
				levels.add((int) a);
			}
			double angle = Math.toRadians((point[1] + 95) * 0.422618);
			for (int altitude : levels) {
				double[] w = WindsService.field(point[0], point[1], altitude * 0.3048);
				double u = (Math.cos(angle) * w[0] - Math.sin(angle) * w[1]) * 1.94384;
				double v = (Math.sin(angle) * w[0] + Math.cos(angle) * w[1]) * 1.94384;
				x.append("<winds_item><issuetime>").append(SampleWeather.ISO.format(SampleWeather.radarTime(now)))
						.append("</issuetime><altitude><value>").append(altitude).append("</value></altitude>")
						.append(String.format(Locale.US, "<u><value>%.2f</value></u><v><value>%.2f</value></v>", u, v))
						.append("</winds_item>");
			}
		}
		return x.append("</winds>").toString();
	}
}
