/*
 * Answers questions about the device's current network connection.
 */
package norrolio.gameconsole.services;

public interface IConnectivityMonitor
{
	boolean isConnected();

	boolean isRoaming();

	boolean isMobileInternetConnected();

	boolean isWiFiConnected();
}
