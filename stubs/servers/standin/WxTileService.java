/*
 * Stand-in for the weather tile server (http://tiles.example/mapcache/tms/1.0.0/<layer>@GoogleMapsCompatible/
 * z/x/y.png, rows counted from the south as TMS does): radar, infrared and visible satellite tiles
 * drawn from the sample weather's radar echoes and cloud tops (SampleWeather), 256 x 256 PNGs that
 * are transparent where there is nothing to show. Radar takes the usual reflectivity colours (green
 * from 15 dBZ, yellow from 35, red from 45, magenta from 55), infrared a grey that whitens as the
 * cloud tops get colder, visible a plain white by cloud depth. The XM receiver's stand-in draws its
 * radar and satellite layers the same way.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class WxTileService implements StandIns.Service {

	static final WxTileService INSTANCE = new WxTileService();

	private static final Pattern TILE = Pattern.compile("^(\\w+)@GoogleMapsCompatible/(\\d+)/(\\d+)/(\\d+)\\.png$");

	private WxTileService() {
	}

	@Override
	public StandIns.Response handle(String method, String path, byte[] body) throws IOException {
		Matcher m = TILE.matcher(path);
		if (!m.matches() || !(m.group(1).equals("radar") || m.group(1).startsWith("satellite_"))) {
			return null;
		}
		int z = Integer.parseInt(m.group(2));
		int x = Integer.parseInt(m.group(3));
		int yFromNorth = (1 << z) - 1 - Integer.parseInt(m.group(4));
		return new StandIns.Response(200, "image/png", tile(m.group(1), z, x, yFromNorth));
	}

	/**
	 * A layer's tile ("radar", "satellite_ir" or "satellite_vis") as PNG bytes, the row counted
	 * from the north.
	 */
	static byte[] tile(String layer, int z, int x, int y) throws IOException {
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		double n = 256.0 * (1 << z);
		for (int py = 0; py < 256; py++) {
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y * 256 + py + 0.5) / n))));
			for (int px = 0; px < 256; px++) {
				double lon = (x * 256 + px + 0.5) / n * 360 - 180;
				image.setRGB(px, py, colour(layer, lat, lon));
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static int colour(String layer, double lat, double lon) {
		if (layer.equals("radar")) {
			double dbz = SampleWeather.reflectivity(lat, lon);
			return dbz < 15 ? 0 : dbz < 25 ? 0xB000C800 : dbz < 35 ? 0xC0008C00 : dbz < 45 ? 0xD0FFE000
					: dbz < 55 ? 0xE0FF0000 : 0xF0FF00FF;
		}
		double top = SampleWeather.cloudTop(lat, lon);
		if (Double.isNaN(top)) {
			return 0;
		}
		int grey = layer.equals("satellite_vis") ? 235 : (int) Math.max(90, Math.min(255, 150 - 2.2 * top));
		int alpha = (int) Math.max(60, Math.min(230, 120 - 2 * top));
		return alpha << 24 | grey << 16 | grey << 8 | grey;
	}
}
