/*
 * Contract for finding a newer app version, reporting its code and name, and downloading or
 * auto-updating with progress sent to a listener.
 */
package norrolio.gameconsole.services;

import norrolio.gameconsole.common.IProcessListener;

public interface IAutoUpdater
{
	Boolean checkForNewVersion();
	int getLatestVersionCode();
    String getLatestVersionName();
	void downloadNewVersion(final IProcessListener<AppManagerProgressEventArgs> listener);
	void autoUpdate(final IProcessListener<AppManagerProgressEventArgs> listener);
}
