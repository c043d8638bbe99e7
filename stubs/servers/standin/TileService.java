/*
 * Stand-in for the map tile server the moving map downloads its base map and online charts from
 * (tiles2.maps.example/vfr/ and /charts/<layer>/, rows counted from the north; the weather tiles
 * are WxTileService's). Each 256 x 256 PNG is drawn for the tile asked for: a land tint (one per
 * kind of chart) with a graticule every tenth of a degree (every degree below zoom 8). Unknown
 * layers and malformed paths answer 404.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class TileService implements StandIns.Service {

	static final TileService INSTANCE = new TileService();

	private static final int SIZE = 256;

	private static final Pattern BASE = Pattern.compile("/vfr/(\\d+)/(\\d+)/(\\d+)\\.png");
	private static final Pattern CHART = Pattern.compile("/charts/(vfr|vfr_notac|ifr_lo|ifr_hi)/(\\d+)/(\\d+)/(\\d+)\\.png");

	private TileService() {
	}

	static void register() {
		StandIns.register("tiles2.maps.example", "", INSTANCE);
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
	static BufferedImage map(int z, int x, int y, int tint) {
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

	private static StandIns.Response png(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return new StandIns.Response(200, "image/png", out.toByteArray());
	}
}
