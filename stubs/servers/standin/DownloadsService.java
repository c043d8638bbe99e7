/*
 * Stand-in for the download part of the app's own service (Application.serviceUrl + /Downloads/)
 * and for the file hosts the app names: the plate host (dtpp.charts.example), the directory hosts
 * (dcs.chartserver.example, and dcs.charts.example for the map's quick info) and the bulk base-map
 * tile hosts (bulkdl.tiles.example, bulkdl.maps.example).
 *
 * The catalogue (countries, product types, products) is downloads.txt beside this file; each
 * product's files are the files of the served folder (target/downloads, made at build time from
 * src/main/sql/downloads and stubs/native/sample_downloads.c) that match its pattern. A file's id
 * is its product's id times 100 plus its place among the product's files, its size the file's
 * length; it takes effect at the start of the day before the catalogue was read and ends the
 * product's number of days later (no end when 0). Each account's auto-update set starts as the
 * products marked for a new account and changes with SetAutoUpdate; download addresses are given
 * only to a known account with its password, and point back at this service. Plates and directory
 * pages are served out of the packages of their cycle; the bulk host streams a tile for every tile
 * of zoom 4 to 12 in the asked box (TMS rows), each a plain 256 x 256 PNG of one colour per zoom.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public final class DownloadsService implements StandIns.Service {

	static final String HOST = "services.flightapp.example";
	static final String PREFIX = "/api2_0_0/Downloads/";
	private static final File FOLDER = new File("target/downloads");
	private static final File CATALOGUE = new File("stubs/servers/standin/downloads.txt");
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	static final DownloadsService INSTANCE = new DownloadsService();

	static final class Product {
		int id;
		int type;
		int country;
		String title;
		String description;
		boolean autoUpdate;
		final List<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
	}

	private final Map<Integer, String> countries = new LinkedHashMap<Integer, String>();
	private final List<int[]> typeOrder = new ArrayList<int[]>();
	private final Map<Integer, String> typeTitles = new HashMap<Integer, String>();
	private final Map<Integer, Product> products = new LinkedHashMap<Integer, Product>();
	private final Map<Integer, File> filesById = new HashMap<Integer, File>();
	private final Map<String, Set<Integer>> autoUpdates = new HashMap<String, Set<Integer>>();
	private final Gson gson = new GsonBuilder()
			.registerTypeAdapter(Date.class, (JsonSerializer<Date>) (d, t, c) -> new JsonPrimitive("/Date(" + d.getTime() + "-0000)/"))
			.serializeNulls().create();

	private DownloadsService() {
	}

	/** Registers the service and the file hosts with the servers. */
	static void register() {
		StandIns.register(HOST, PREFIX, INSTANCE);
		StandIns.register("dtpp.charts.example", "/", (m, path, b) -> INSTANCE.packagedFile(path, "dtpp_", ".tpp"));
		StandIns.register("dcs.chartserver.example", "/", (m, path, b) -> INSTANCE.packagedFile(path, "afd_", ".dcs"));
		StandIns.register("dcs.charts.example", "/", (m, path, b) -> INSTANCE.packagedFile(path, "afd_", ".dcs"));
		StandIns.register("bulkdl.tiles.example", "/BulkDownload.ashx", (m, path, b) -> tiles(path));
		StandIns.register("bulkdl.maps.example", "/BulkDownload.ashx", (m, path, b) -> tiles(path));
	}

	/** For a test's own use only: every account's auto-update set back to the new account's. */
	public static synchronized void resetAutoUpdates() {
		INSTANCE.autoUpdates.clear();
	}

	private synchronized void load() throws IOException {
		if (!products.isEmpty()) {
			return;
		}
		long day = System.currentTimeMillis() / DAY_MILLIS * DAY_MILLIS - DAY_MILLIS;
		String[] names = FOLDER.list();
		if (names == null) {
			throw new IOException("No download folder " + FOLDER.getAbsolutePath());
		}
		Arrays.sort(names);
		for (String line : Files.readAllLines(CATALOGUE.toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.trim().isEmpty()) {
				continue;
			}
			String[] f = line.split("\\|");
			if (f[0].equals("country")) {
				countries.put(Integer.valueOf(f[1]), f[2]);
			} else if (f[0].equals("type")) {
				typeOrder.add(new int[] { Integer.parseInt(f[1]), Integer.parseInt(f[2]) });
				typeTitles.put(Integer.valueOf(f[2]), f[3]);
			} else if (f[0].equals("product")) {
				Product p = new Product();
				p.id = Integer.parseInt(f[1]);
				p.type = Integer.parseInt(f[2]);
				p.country = Integer.parseInt(f[3]);
				p.title = f[4];
				p.description = f[5];
				p.autoUpdate = f[7].equals("yes");
				int days = Integer.parseInt(f[8]);
				String pattern = "\\Q" + f[6].replace("*", "\\E.*\\Q") + "\\E";
				for (String name : names) {
					if (!name.matches(pattern)) {
						continue;
					}
					File file = new File(FOLDER, name);
					int fileId = p.id * 100 + p.files.size() + 1;
					Map<String, Object> json = new LinkedHashMap<String, Object>();
					json.put("FileID", fileId);
					json.put("DownloadableID", p.id);
					json.put("Filename", name);
					json.put("InstallLocation", name);
					json.put("FileSize", file.length());
					json.put("EffectiveDate", new Date(day));
					json.put("EndDate", days == 0 ? null : new Date(day + days * DAY_MILLIS));
					p.files.add(json);
					filesById.put(fileId, file);
				}
				products.put(p.id, p);
			}
		}
	}

	private static Map<String, Object> json(Product p) {
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("DownloadableID", p.id);
		json.put("ProductTypeID", p.type);
		json.put("Title", p.title);
		json.put("Description", p.description);
		json.put("Files", p.files);
		return json;
	}

	private Set<Integer> autoUpdatesOf(String uid) {
		Set<Integer> set = autoUpdates.get(uid);
		if (set == null) {
			set = new LinkedHashSet<Integer>();
			for (Product p : products.values()) {
				if (p.autoUpdate) {
					set.add(p.id);
				}
			}
			autoUpdates.put(uid, set);
		}
		return set;
	}

	@Override
	public synchronized StandIns.Response handle(String method, String path, byte[] body) throws IOException {
		load();
		String[] p = path.split("/");
		for (int i = 0; i < p.length; i++) {
			p[i] = URLDecoder.decode(p[i], "UTF-8");
		}
		Object answer;
		switch (p[0]) {
		case "Countries": {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Map.Entry<Integer, String> c : countries.entrySet()) {
				Map<String, Object> json = new LinkedHashMap<String, Object>();
				json.put("ID", c.getKey());
				json.put("Name", c.getValue());
				list.add(json);
			}
			answer = list;
			break;
		}
		case "Country": {
			// Country/{country}/ProductTypes2/{version}
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (int[] t : typeOrder) {
				if (t[0] == Integer.parseInt(p[1])) {
					Map<String, Object> json = new LinkedHashMap<String, Object>();
					json.put("ProductTypeID", t[1]);
					json.put("Title", typeTitles.get(t[1]));
					list.add(json);
				}
			}
			answer = list;
			break;
		}
		case "ListForUser2": {
			// ListForUser2/{uid}/{country}/{product type}/{version}
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			if (AccountService.isAccount(p[1])) {
				for (Product product : products.values()) {
					if (product.country == Integer.parseInt(p[2]) && product.type == Integer.parseInt(p[3])) {
						list.add(json(product));
					}
				}
			}
			answer = list;
			break;
		}
		case "UpdatesForUser2": {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			if (AccountService.isAccount(p[1])) {
				for (Integer id : autoUpdatesOf(p[1])) {
					list.add(json(products.get(id)));
				}
			}
			answer = list;
			break;
		}
		case "SetAutoUpdate": {
			// SetAutoUpdate/{uid}/{downloadable}/{true|false}
			boolean known = AccountService.isAccount(p[1]) && products.containsKey(Integer.valueOf(p[2]));
			if (known && Boolean.parseBoolean(p[3])) {
				autoUpdatesOf(p[1]).add(Integer.valueOf(p[2]));
			} else if (known) {
				autoUpdatesOf(p[1]).remove(Integer.valueOf(p[2]));
			}
			answer = known;
			break;
		}
		case "GetDownloadable": {
			Product product = products.get(Integer.valueOf(p[1]));
			if (product == null) {
				return null;
			}
			answer = json(product);
			break;
		}
		case "GetDownloadableFromFilename": {
			// the name is Base64, a file name or a product title
			String name = new String(Base64.getMimeDecoder().decode(p[1]), StandardCharsets.UTF_8);
			answer = null;
			for (Product product : products.values()) {
				boolean hasFile = false;
				for (Map<String, Object> file : product.files) {
					hasFile |= name.equals(file.get("Filename"));
				}
				if (hasFile || name.equals(product.title)) {
					answer = json(product);
					break;
				}
			}
			break;
		}
		case "GetLatestDownloadableFile2": {
			Product product = products.get(Integer.valueOf(p[1]));
			answer = product == null || product.files.isEmpty() ? null : product.files.get(product.files.size() - 1);
			break;
		}
		case "GetDownloadUrl2": {
			// GetDownloadUrl2/{uid}/{password md5}/{device}/{file}/{version}
			int fileId = Integer.parseInt(p[4]);
			answer = AccountService.isAccount(p[1], p[2]) && filesById.containsKey(fileId)
					? "http://" + HOST + PREFIX + "File/" + fileId : "";
			break;
		}
		case "File": {
			File file = filesById.get(Integer.valueOf(p[1]));
			if (file == null) {
				return null;
			}
			return new StandIns.Response(200, "application/octet-stream", Files.readAllBytes(file.toPath()));
		}
		default:
			return null;
		}
		return StandIns.Response.json(gson.toJson(answer));
	}

	/**
	 * /{cycle}/{file}: the file out of the package of that cycle that holds it; /{cycle}/{ST}.tpp:
	 * the state's whole package.
	 */
	synchronized StandIns.Response packagedFile(String path, String prefix, String extension) throws IOException {
		load();
		String[] p = path.split("/");
		if (p.length != 2) {
			return null;
		}
		String cycle = URLDecoder.decode(p[0], "UTF-8");
		String wanted = URLDecoder.decode(p[1], "UTF-8");
		for (File file : filesById.values()) {
			String name = file.getName();
			if (!name.startsWith(prefix) || !name.endsWith("." + cycle + extension)) {
				continue;
			}
			if (name.equalsIgnoreCase(prefix + wanted.replace(extension, "") + "." + cycle + extension)) {
				return new StandIns.Response(200, "application/octet-stream", Files.readAllBytes(file.toPath()));
			}
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					byte[] entry = new byte[in.readInt()];
					in.readFully(entry);
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					if (new String(entry, 0, entry.length - 1, StandardCharsets.US_ASCII).equals(wanted)) {
						return new StandIns.Response(200, wanted.endsWith(".PDF") ? "application/pdf" : "image/png", data);
					}
				}
			} finally {
				in.close();
			}
		}
		return null;
	}

	/** ?lat1={top}&lon1={left}&lat2={bottom}&lon2={right}: the tiles of zoom 4 to 12 in the box. */
	static StandIns.Response tiles(String path) throws IOException {
		Map<String, Double> q = new HashMap<String, Double>();
		int start = path.indexOf('?');
		if (start < 0) {
			return null;
		}
		for (String pair : path.substring(start + 1).split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(kv[0], Double.valueOf(URLDecoder.decode(kv[1], "UTF-8")));
		}
		double top = q.get("lat1"), left = q.get("lon1"), bottom = q.get("lat2"), right = q.get("lon2");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int z = 4; z <= 12; z++) {
			byte[] png = tilePng(z);
			int n = 1 << z;
			int x0 = tileX(left, n), x1 = tileX(right, n);
			int y0 = n - 1 - tileRow(top, n), y1 = n - 1 - tileRow(bottom, n);
			for (int x = x0; x <= x1; x++) {
				for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++) {
					ByteBuffer header = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
					header.putInt(z).putInt(x).putInt(y).putInt(png.length);
					out.write(header.array());
					out.write(png);
				}
			}
		}
		return new StandIns.Response(200, "application/octet-stream", out.toByteArray());
	}

	private static int tileX(double lon, int n) {
		return Math.max(0, Math.min(n - 1, (int) Math.floor((lon + 180) / 360 * n)));
	}

	/** The row counted from the north. */
	private static int tileRow(double lat, int n) {
		double r = Math.toRadians(lat);
		double y = (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n;
		return Math.max(0, Math.min(n - 1, (int) Math.floor(y)));
	}

	private static byte[] tilePng(int zoom) throws IOException {
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		int rgb = 0xC8D8B0 - zoom * 0x080808;
		for (int y = 0; y < 256; y++) {
			for (int x = 0; x < 256; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
}
