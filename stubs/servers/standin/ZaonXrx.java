/*
 * Stand-in for a Zaon XRX portable traffic receiver on its Bluetooth serial link: it writes the
 * receiver's 22-byte frames to the link's stream. Per target slot (up to three) a frame holds the
 * range in tenths of a mile, the relative altitude in hundreds of feet, the bearing in tens of
 * degrees and, in shared bytes, the above/below and climbing/descending bits; then the squawk
 * digits of the own transponder's replies it hears and a 16-bit status. Bytes 0 to 20 are sent
 * XOR 0x76 except 0x00 and 0x76 themselves, and byte 21 is the sum of bytes 0 to 20 as sent.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;

public final class ZaonXrx {

	/** One target as the receiver reports it: relative to the own aircraft only. */
	public static final class Target {
		final double rangeMiles;
		final int relativeFeet;
		final int bearing;
		final boolean climbing;
		final boolean descending;

		public Target(double rangeMiles, int relativeFeet, int bearing, boolean climbing, boolean descending) {
			this.rangeMiles = rangeMiles;
			this.relativeFeet = relativeFeet;
			this.bearing = bearing;
			this.climbing = climbing;
			this.descending = descending;
		}
	}

	private final OutputStream link;

	public ZaonXrx(OutputStream link) {
		this.link = link;
	}

	/**
	 * One frame with the given targets (at most three) and the squawk heard, null when no reply
	 * is heard.
	 */
	public void send(String squawk, Target... targets) throws IOException {
		int[] d = new int[21];
		for (int i = 0; i < targets.length; i++) {
			Target t = targets[i];
			int slot = 1 + 4 * i;
			d[slot] = (int) Math.round(t.rangeMiles * 10);
			d[slot + 2] = Math.abs(t.relativeFeet) / 100;
			d[slot + 3] = t.bearing / 10;
			if (t.relativeFeet > 0) {
				d[13] |= 1 << i;
			}
			d[14] |= (t.climbing ? 1 : 0) << (2 * i) | (t.descending ? 2 : 0) << (2 * i);
		}
		for (int i = 0; i < 4; i++) {
			d[15 + i] = squawk == null ? 0 : squawk.charAt(i) - '0';
		}
		d[19] = 0x01; // status: receiving
		byte[] frame = new byte[22];
		int sum = 0;
		for (int i = 0; i < 21; i++) {
			int raw = d[i] == 0 || d[i] == 0x76 ? d[i] : d[i] ^ 0x76;
			frame[i] = (byte) raw;
			sum += raw;
		}
		frame[21] = (byte) sum;
		link.write(frame);
		link.flush();
	}
}
