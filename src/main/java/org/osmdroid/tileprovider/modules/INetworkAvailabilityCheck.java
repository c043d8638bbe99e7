/*
 * Declares boolean checks for general, cellular data and Wi-Fi network availability.
 */
package org.osmdroid.tileprovider.modules;

public interface INetworkAvailabilityCheck {

	public boolean getNetworkAvailable();

	public boolean getCellularDataNetworkAvailable();

	public boolean getWiFiNetworkAvailable();
}
