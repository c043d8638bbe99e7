/*
 * Stand-in for the aerial imagery service the map's aerial layer (BingMapsTileSource) asks: GET
 * dev.virtualearth.net/REST/V1/Imagery/Metadata/Aerial?output=json&key=... answers the metadata the
 * class reads (copyright, resourceSets[].estimatedTotal, resources[].imageUrl, a template with
 * {subdomain} and {quadkey}, and imageUrlSubdomains); without output=json or a key it answers 401.
 * The template points at ecn.t0 to t3.tiles.virtualearth.net/tiles/a<quadkey>.jpeg, where each tile
 * is drawn from its quadkey (zoom, column, row from the north) as TileService draws a base map tile,
 * in an imagery tint, as a 256 x 256 JPEG. Malformed quadkeys answer 404.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class AerialService {

	private static final String[] SUBDOMAINS = { "t0", "t1", "t2", "t3" };

	private AerialService() {
	}

	static void register() {
		StandIns.register("dev.virtualearth.net", "/REST/V1/Imagery/Metadata/Aerial", (m, path, b) -> metadata());
		for (String sub : SUBDOMAINS) {
			StandIns.register("ecn." + sub + ".tiles.virtualearth.net", "/tiles/a", (m, path, b) -> tile(path));
		}
	}

	private static StandIns.Response metadata() {
		String q = "&" + StandIns.query() + "&";
		if (!q.contains("&output=json&") || !q.matches("(?s).*&key=[^&]+&.*")) {
			return new StandIns.Response(401, "text/plain", new byte[0]);
		}
		return StandIns.Response.json("{\"copyright\":\"Stand-in imagery\",\"resourceSets\":[{\"estimatedTotal\":1,\"resources\":[{"
				+ "\"imageUrl\":\"http://ecn.{subdomain}.tiles.virtualearth.net/tiles/a{quadkey}.jpeg\","
				+ "\"imageUrlSubdomains\":[\"" + String.join("\",\"", SUBDOMAINS) + "\"]}]}]}");
	}

	/** {quadkey}.jpeg: one base-4 digit a zoom level, the column's bit plus twice the row's. */
	private static StandIns.Response tile(String path) throws IOException {
		if (!path.matches("[0-3]{1,30}\\.jpeg")) {
			return null;
		}
		String key = path.substring(0, path.indexOf('.'));
		int x = 0, y = 0;
		for (char digit : key.toCharArray()) {
			x = x << 1 | (digit - '0') & 1;
			y = y << 1 | (digit - '0') >> 1;
		}
		BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		img.getGraphics().drawImage(TileService.map(key.length(), x, y, 0xFF4E6B3A), 0, 0, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpeg", out);
		return new StandIns.Response(200, "image/jpeg", out.toByteArray());
	}
}
