/*
 * Stand-in for a Bluetooth GPS receiver: on its serial link it writes what such a receiver writes
 * once a second, NMEA 0183 sentences ($GPGGA with position, fix quality, HDOP, altitude above the
 * sea and geoid separation; $GPRMC with status, speed in knots and true course), each with its
 * XOR checksum and CR LF.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public final class NmeaGps {

	private final OutputStream link;

	public NmeaGps(OutputStream link) {
		this.link = link;
	}

	/** One fix: GGA then RMC for the position, the altitude above the sea and the motion. */
	public void fix(double lat, double lon, double mslMeters, double geoidSeparation, double knots, double course)
			throws IOException {
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		String time = String.format(Locale.US, "%02d%02d%02d.00", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
				now.get(Calendar.SECOND));
		String date = String.format(Locale.US, "%02d%02d%02d", now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH) + 1,
				now.get(Calendar.YEAR) % 100);
		String position = String.format(Locale.US, "%02d%07.4f,%s,%03d%07.4f,%s", (int) Math.abs(lat),
				(Math.abs(lat) % 1) * 60, lat < 0 ? "S" : "N", (int) Math.abs(lon), (Math.abs(lon) % 1) * 60,
				lon < 0 ? "W" : "E");
		// Unlike a real receiver, this always reports a valid fix in both sentences: GGA has
		// quality 1, 8 satellites and HDOP 0.9, and RMC has status A, whatever the arguments are.
		// A real receiver reports the satellites and HDOP it actually has, and sends a no-fix
		// status (quality 0, RMC status V) until it gets a fix.
		write(String.format(Locale.US, "GPGGA,%s,%s,1,08,0.9,%.1f,M,%.1f,M,,", time, position, mslMeters, geoidSeparation));
		write(String.format(Locale.US, "GPRMC,%s,A,%s,%05.1f,%05.1f,%s,,,A", time, position, knots, course, date));
	}

	private void write(String body) throws IOException {
		int sum = 0;
		for (char c : body.toCharArray()) {
			sum ^= c;
		}
		link.write(String.format(Locale.US, "$%s*%02X\r\n", body, sum).getBytes(StandardCharsets.US_ASCII));
		link.flush();
	}
}
