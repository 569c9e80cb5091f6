package norrolio.gameconsole.services;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import norrolio.gameconsole.common.IProcessListener;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.IReadableAppRepository;

/**
 * Manages the games on this device: downloads their APKs, has them installed, launches them and
 * keeps their state in the local repository up to date.
 */
public interface IAppManager
{
	/**
	 * What the caller does when a downloaded game is to be installed.
	 */
	public interface ActivationResponseStrategy
	{
		void installApk(Uri apkPath, int requestCode);
	}

	/**
	 * Installs a downloaded game (through response) or launches an installed one.
	 */
	void activateApp(Application app, ActivationResponseStrategy response);

	void launchApp(Application app) throws Exception;

	IReadableAppRepository getLocalRepository();

	/**
	 * Re-checks the installation state of every game in the local repository.
	 */
	void cleanup();

	Application updateAppState(Application app) throws IOException;

	boolean isInstalled(Application app);

	boolean isInstalled(String packageName);

	int getNumberAppsRunning();

	/**
	 * Downloads the game's APK from its APKPath in the background, reporting to listener; at the
	 * end the APK is stored and the game is Downloaded. Progress -1 at the end means it failed.
	 * @return the running download, which stop() cancels
	 */
	IProcess DownloadApp(Application app, IProcessListener<AppManagerProgressEventArgs> listener);

	/**
	 * Stores the game's APK read from apk, and the game with that APK, as Downloaded unless it is
	 * Installed.
	 */
	void writeApp(InputStream apk, Application app) throws IOException;
}
