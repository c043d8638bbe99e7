/*
 * Part of the device stand-ins that talk UDP: a device sends to the app's port whether or not the
 * app listens yet, so before sending, a stand-in waits until the app's socket on that port is open,
 * as the host's socket tables (/proc/net/udp and udp6) show.
 */
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;

final class UdpListener {

	private UdpListener() {
	}

	/** Waits up to ten seconds for a UDP socket bound to the given local port. */
	static void await(int port) throws IOException {
		String local = String.format(Locale.US, ":%04X ", port);
		for (int i = 0; i < 200; i++) {
			for (String table : new String[] { "/proc/net/udp", "/proc/net/udp6" }) {
				List<String> sockets = Files.readAllLines(Paths.get(table));
				for (String socket : sockets.subList(1, sockets.size())) {
					String[] fields = socket.trim().split("\\s+");
					if ((fields[1] + " ").endsWith(local)) {
						return;
					}
				}
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		throw new IOException("Nothing listens on UDP port " + port);
	}
}
