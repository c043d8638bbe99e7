/*
 * Robolectric shadow for BluetoothDevice that records, for each remote address, the last socket
 * the app created for it, so a test can reach the device's end of that exact link. All three
 * RFCOMM factory calls go through open(), which builds a shadowed socket and registers it in a map
 * shared by every device and thread. linkTo polls that map from the test thread until the app has
 * connected, and reset empties it between tests.
 */
package com.velterio.skynav;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's Bluetooth links. Robolectric's device shadow hands out one socket for all devices, and
 * only through createRfcommSocketToServiceRecord; here each remote address gets a socket of its own
 * by whichever RFCOMM call the app opens it with (insecure, secure, or straight to a channel), and
 * a device stand-in reaches the other end of that link through {@link #linkTo(String)}.
 */
@Implements(BluetoothDevice.class)
public class ShadowBluetoothLink extends ShadowBluetoothDevice {

	/**
	 * Keyed by remote address; a newer socket for the same address replaces the older one. A
	 * concurrent map because the app's connecting threads write while the test thread polls.
	 */
	private static final Map<String, BluetoothSocket> links = new ConcurrentHashMap<String, BluetoothSocket>();

	/**
	 * The device this shadow belongs to; only its address is used, as the key in links.
	 */
	@RealObject
	private BluetoothDevice device;

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		return open();
	}

	@Override
	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		return open();
	}

	@Implementation
	protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
		return open();
	}

	private BluetoothSocket open() {
		// Shadow.newInstanceOf returns a socket backed by Robolectric's socket shadow, whose
		// streams a test can feed and read.
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		links.put(device.getAddress(), socket);
		return socket;
	}

	/**
	 * The device's end of the link the app has connected to the given address, once it has (waits
	 * up to ten seconds): what the device writes to getInputStreamFeeder() the app reads, and what
	 * the app writes comes out of getOutputStreamSink().
	 */
	public static ShadowBluetoothSocket linkTo(String address) throws InterruptedException {
		// 200 tries 50 ms apart give the ten seconds the method's comment promises.
		for (int i = 0; i < 200; i++) {
			BluetoothSocket socket = links.get(address);
			// A socket that was only created is not enough: the app must also have connected it.
			if (socket != null && socket.isConnected()) {
				return Shadow.extract(socket);
			}
			Thread.sleep(50);
		}
		throw new AssertionError("The app opened no Bluetooth link to " + address);
	}

	@Resetter
	public static void reset() {
		// Emptying the map keeps a test from getting a socket left by an earlier one; the parent's
		// reset then clears Robolectric's own device state.
		links.clear();
		ShadowBluetoothDevice.reset();
	}
}
