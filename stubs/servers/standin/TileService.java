/*
 * Stand-in for the map tile servers the moving map downloads from: the online base map and online
 * chart tiles (tiles2.maps.example/vfr/ and /charts/<layer>/, rows counted from the north) and the
 * weather tile cache (tiles.example/mapcache/tms/1.0.0/<layer>@GoogleMapsCompatible/, rows counted
 * from the south). Each 256 x 256 PNG is drawn for the tile asked for from the sample data held
 * here: the base map and charts are a land tint with a graticule every tenth of a degree (every
 * degree below zoom 8); radar and satellite tiles colour the pixels inside the sample echoes and
 * cloud areas around Seattle and leave the rest transparent. Unknown layers and malformed paths
 * answer 404. The app service's radar and satellite times (Wx/NEXRAD/Timestamp,
 * Wx/Satellite/Timestamp) are those of the latest images, made every 5 and 15 minutes.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class TileService implements StandIns.Service {

	static final TileService INSTANCE = new TileService();

	private static final int SIZE = 256;

	/** An area of weather: centre, radius in km and the ARGB colour its pixels get. */
	private static final class Cell {
		final double lat;
		final double lon;
		final double radiusKm;
		final int argb;

		Cell(double lat, double lon, double radiusKm, int argb) {
			this.lat = lat;
			this.lon = lon;
			this.radiusKm = radiusKm;
			this.argb = argb;
		}
	}

	/** Sample radar echoes: a light shower north of Boeing Field and a stronger cell east of it. */
	private static final Cell[] RADAR = { new Cell(47.60, -122.20, 5, 0xC000C000), new Cell(47.45, -122.00, 6, 0xC0FFFF00) };

	/** Sample cloud tops seen by the infrared satellite over the Olympic side. */
	private static final Cell[] CLOUDS = { new Cell(47.70, -122.60, 30, 0xA0C8C8C8) };

	private static final Pattern BASE = Pattern.compile("/vfr/(\\d+)/(\\d+)/(\\d+)\\.png");
	private static final Pattern CHART = Pattern.compile("/charts/(vfr|vfr_notac|ifr_lo|ifr_hi)/(\\d+)/(\\d+)/(\\d+)\\.png");
	private static final Pattern WEATHER = Pattern.compile("/tms/1\\.0\\.0/(radar|satellite_ir|satellite_vis)@GoogleMapsCompatible/(\\d+)/(\\d+)/(\\d+)\\.png");

	private TileService() {
	}

	/**
	 * Both tile hosts go to this service (the map and chart host whole, the weather host's cache),
	 * and so do the app service's times of the radar and satellite images these tiles show.
	 */
	static void registerHosts() {
		StandIns.register("tiles2.maps.example", "", INSTANCE);
		StandIns.register("tiles.example", "/mapcache", INSTANCE);
		StandIns.register("services.flightapp.example", "/api2_0_0/Wx/NEXRAD/Timestamp", (m, p, b) -> imageTime(5));
		StandIns.register("services.flightapp.example", "/api2_0_0/Wx/Satellite/Timestamp", (m, p, b) -> imageTime(15));
	}

	/** The time of the latest image of a product made every so many minutes, as a JSON string. */
	private static StandIns.Response imageTime(int everyMinutes) {
		long step = everyMinutes * 60000L;
		Instant made = Instant.ofEpochMilli(System.currentTimeMillis() / step * step);
		return StandIns.Response.json("\"" + DateTimeFormatter.ISO_INSTANT.format(made) + "\"");
	}

	@Override
	public StandIns.Response handle(String method, String path, byte[] body) throws IOException {
		Matcher m;
		if ((m = BASE.matcher(path)).matches()) {
			return png(map(i(m, 1), i(m, 2), i(m, 3), 0xFFE8DFC8));
		}
		if ((m = CHART.matcher(path)).matches()) {
			return png(map(i(m, 2), i(m, 3), i(m, 4), m.group(1).startsWith("ifr") ? 0xFFF4F4F0 : 0xFFD8E8C8));
		}
		if ((m = WEATHER.matcher(path)).matches()) {
			int z = i(m, 2);
			int yFromNorth = (1 << z) - 1 - i(m, 4);
			return png(weather(z, i(m, 3), yFromNorth, m.group(1).equals("radar") ? RADAR : CLOUDS));
		}
		return null;
	}

	private static int i(Matcher m, int group) {
		return Integer.parseInt(m.group(group));
	}

	private static double lon(int z, double px) {
		return px / (SIZE * (double) (1 << z)) * 360.0 - 180.0;
	}

	private static double lat(int z, double py) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * py / (SIZE * (double) (1 << z))))));
	}

	/** Land tint with graticule lines where a pixel row or column crosses a multiple of the step. */
	private static BufferedImage map(int z, int x, int y, int tint) {
		BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
		double step = z < 8 ? 1.0 : 0.1;
		for (int py = 0; py < SIZE; py++) {
			double la0 = lat(z, y * SIZE + py), la1 = lat(z, y * SIZE + py + 1);
			boolean row = Math.floor(la0 / step) != Math.floor(la1 / step);
			for (int px = 0; px < SIZE; px++) {
				double lo0 = lon(z, x * SIZE + px), lo1 = lon(z, x * SIZE + px + 1);
				boolean col = Math.floor(lo0 / step) != Math.floor(lo1 / step);
				img.setRGB(px, py, row || col ? 0xFF8080A0 : tint);
			}
		}
		return img;
	}

	private static double km(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static BufferedImage weather(int z, int x, int y, Cell[] cells) {
		BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
		for (int py = 0; py < SIZE; py++) {
			double la = lat(z, y * SIZE + py + 0.5);
			for (int px = 0; px < SIZE; px++) {
				double lo = lon(z, x * SIZE + px + 0.5);
				for (Cell c : cells) {
					if (km(la, lo, c.lat, c.lon) <= c.radiusKm) {
						img.setRGB(px, py, c.argb);
						break;
					}
				}
			}
		}
		return img;
	}

	private static StandIns.Response png(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return new StandIns.Response(200, "image/png", out.toByteArray());
	}
}
