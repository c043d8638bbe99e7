/*
 * Stand-in for the app's own TFR feed, which the TFR updater (TfrUpdateManager) asks for the
 * restrictions when no XM receiver gives them (its base URL is the system property
 * com.velterio.skynav.tfr.feed, which the test runner points at this host's /api/): GET tfr answers
 * a JSON array with one object per restriction of the sample weather (SampleWeather): the NOTAM as
 * Id, the text, the type, start and end as ISO 8601 strings (no end for an open one), the limits in
 * feet and the area as a WKT MULTIPOLYGON in degrees (longitude first), holes as inner rings. The
 * sample restrictions name no ARTCC, so ArtccName is left out.
 */
package standin;

import com.google.gson.Gson;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class TfrApiService implements StandIns.Service {

	static final TfrApiService INSTANCE = new TfrApiService();

	private TfrApiService() {
	}

	@Override
	public StandIns.Response handle(String method, String path, byte[] body) throws IOException {
		if (!method.equals("GET") || !path.equals("tfr")) {
			return null;
		}
		Instant now = Instant.now();
		List<Object> tfrs = new ArrayList<Object>();
		for (SampleWeather.Restriction r : SampleWeather.restrictions) {
			Map<String, Object> t = new LinkedHashMap<String, Object>();
			t.put("Id", r.notam);
			t.put("Text", r.text);
			t.put("StartDate", SampleWeather.ISO.format(r.active(now)));
			if (r.expires(now) != null) {
				t.put("EndDate", SampleWeather.ISO.format(r.expires(now)));
			}
			t.put("Type", r.type);
			t.put("MinAltitude", Integer.parseInt(r.lower.substring(0, r.lower.length() - 1)));
			t.put("MaxAltitude", Integer.parseInt(r.upper.substring(0, r.upper.length() - 1)));
			StringBuilder wkt = new StringBuilder("MULTIPOLYGON((");
			for (List<double[]> ring : r.rings()) {
				wkt.append(wkt.length() > 14 ? ",(" : "(");
				for (int i = 0; i < ring.size(); i++) {
					wkt.append(i > 0 ? ", " : "").append(String.format(Locale.US, "%.6f %.6f", ring.get(i)[1], ring.get(i)[0]));
				}
				wkt.append(')');
			}
			t.put("GeometryWkt", wkt.append("))").toString());
			tfrs.add(t);
		}
		return StandIns.Response.json(new Gson().toJson(tfrs));
	}
}
