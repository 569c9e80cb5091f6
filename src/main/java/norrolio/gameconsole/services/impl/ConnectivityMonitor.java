/*
 * Answers each query by reading ConnectivityManager's active network again. A network that exists
 * but is not connected counts as none, so every query answers false then.
 */
package norrolio.gameconsole.services.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.inject.Inject;

import norrolio.gameconsole.services.IConnectivityMonitor;

/**
 * Answers from the system's active network.
 */
public class ConnectivityMonitor implements IConnectivityMonitor
{
	private final ConnectivityManager mConnectivityManager;

	@Inject
	public ConnectivityMonitor(Context context)
	{
		mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private NetworkInfo getConnectedNetwork()
	{
		NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network.
		return info != null && info.isConnected() ? info : null;
	}

	@Override
	public boolean isConnected()
	{
		return getConnectedNetwork() != null;
	}

	@Override
	public boolean isRoaming()
	{
		NetworkInfo info = getConnectedNetwork();
		return info != null && info.isRoaming();
	}

	@Override
	public boolean isMobileInternetConnected()
	{
		NetworkInfo info = getConnectedNetwork();
		// Types other than mobile and Wi-Fi, such as Ethernet, make isConnected true while both
		// type checks answer false.
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	@Override
	public boolean isWiFiConnected()
	{
		NetworkInfo info = getConnectedNetwork();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
