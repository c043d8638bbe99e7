/*
 * Stand-in for an autopilot's Bluetooth NMEA input: it takes the sentences the app writes to the
 * link ($, body, *, two hex digits of the XOR of the body, CR LF), refuses one whose checksum is
 * wrong, and gives each body's comma-separated fields.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class NmeaAutopilot {

	private final InputStream link;
	private final StringBuilder pending = new StringBuilder();

	public NmeaAutopilot(InputStream link) {
		this.link = link;
	}

	/** The fields of each whole sentence received so far, the talker and type first ("GPRMC"). */
	public List<String[]> sentences() throws IOException {
		byte[] buffer = new byte[4096];
		while (link.available() > 0) {
			int n = link.read(buffer, 0, Math.min(buffer.length, link.available()));
			pending.append(new String(buffer, 0, n, StandardCharsets.US_ASCII));
		}
		List<String[]> sentences = new ArrayList<String[]>();
		int end;
		while ((end = pending.indexOf("\r\n")) >= 0) {
			String line = pending.substring(0, end);
			pending.delete(0, end + 2);
			int star = line.lastIndexOf('*');
			if (!line.startsWith("$") || star < 0) {
				throw new IOException("Not an NMEA sentence: " + line);
			}
			String body = line.substring(1, star);
			int sum = 0;
			for (char c : body.toCharArray()) {
				sum ^= c;
			}
			if (!line.substring(star + 1).equals(String.format(Locale.US, "%02X", sum))) {
				throw new IOException("Bad checksum: " + line);
			}
			sentences.add(body.split(",", -1));
		}
		return sentences;
	}
}
