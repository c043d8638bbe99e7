/*
 * Stand-in for the public TFR list feed that tfr/JeppesenTfrFeed reads
 * (https://www.jepptech.com/tfr/Query.asp?UserID=Public): a TFRSET document with one TFR element per
 * restriction of the sample weather (SampleWeather), times as "M/d/yyyy h:mm:ss a" (UTC), an open
 * end as empty text, and each area as its boundary string. (The app's own /Wx/TFR/All list is
 * WxService's.)
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

final class TfrFeedService implements StandIns.Service {

	static final TfrFeedService INSTANCE = new TfrFeedService();

	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("M/d/yyyy h:mm:ss a", Locale.US)
			.withZone(ZoneOffset.UTC);

	private TfrFeedService() {
	}

	@Override
	public StandIns.Response handle(String method, String path, byte[] body) throws IOException {
		if (!path.equals("Query.asp")) {
			return null;
		}
		Instant now = Instant.now();
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TFRSET>\n");
		for (SampleWeather.Restriction r : SampleWeather.restrictions) {
			x.append("<TFR").append(r.id).append(">\n");
			x.append("<ID>").append(r.id).append("</ID>\n");
			x.append("<NID>").append(r.notam).append("</NID>\n");
			x.append("<NAME>").append(SampleWeather.xml(r.name)).append("</NAME>\n");
			x.append("<COMMENT>").append(SampleWeather.xml(r.text)).append("</COMMENT>\n");
			x.append("<TYPE>").append(r.type).append("</TYPE>\n");
			x.append("<MINALT>").append(r.lower).append("</MINALT>\n");
			x.append("<MAXALT>").append(r.upper).append("</MAXALT>\n");
			x.append("<CREATED><TEXT>").append(TIME.format(r.created(now))).append("</TEXT></CREATED>\n");
			x.append("<ACTIVE><TEXT>").append(TIME.format(r.active(now))).append("</TEXT></ACTIVE>\n");
			x.append("<EXPIRES><TEXT>").append(r.expires(now) == null ? "" : TIME.format(r.expires(now)))
					.append("</TEXT></EXPIRES>\n");
			x.append("<BOUND>").append(r.bound).append("</BOUND>\n");
			x.append("</TFR").append(r.id).append(">\n");
		}
		x.append("</TFRSET>\n");
		return new StandIns.Response(200, "text/xml", x.toString().getBytes(StandardCharsets.UTF_8));
	}
}
