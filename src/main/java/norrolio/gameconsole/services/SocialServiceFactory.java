package norrolio.gameconsole.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Finds the Game Console's social service for a game and builds the intents that open the
 * console's pages.
 */
public final class SocialServiceFactory {

	public static final String CONSOLE_PACKAGE = "dalrodex.norrolio.gameconsole.com";
	public static final String SERVICE_ACTION = "norrolio.gameconsole.services.IGameSocialServiceAndroid";
	public static final String LAUNCH_EVENT_KEY = "norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY";
	public static final String GAME_PACKAGE_KEY = "norrolio.gameconsole.services.SocialServiceFactory.GAME_PACKAGE_KEY";
	public static final String PAGE_KEY = "norrolio.gameconsole.services.SocialServiceFactory.PAGE_KEY";
	public static final String PAGE_CATALOG = "catalog";
	public static final String PAGE_GAME = "game_page";
	private static final String CONSOLE_LAUNCHER = "norrolio.gameconsole.views.impl.Splash";

	public interface IConnectionCallback {
		void onServiceConnected(IGameSocialService service);

		void onServiceDisconnected();
	}

	private SocialServiceFactory() {
	}

	/**
	 * Starts connecting to the console's service; the callback gets it once connected. Returns
	 * false, and never calls back, when no compatible console is installed.
	 * TODO(console issue): bind SERVICE_ACTION in CONSOLE_PACKAGE and hand the callback the
	 * service wrapped over the console's IGameSocialServiceAndroid.
	 */
	public static boolean getSocialService(Activity activity, IConnectionCallback callback) {
		if (new SocialService2(activity).getServiceVersion() < SocialService2.MIN_COMPATIBLE_VERSION) {
			return false;
		}
		return false;
	}

	public static void releaseSocialService(Context context) {
	}

	/** The last part of a package name: "norrolio.lorlatro" gives "lorlatro". */
	public static String getShortenedPackageName(String packageName) {
		if (packageName == null) {
			return null;
		}
		return packageName.substring(packageName.lastIndexOf('.') + 1);
	}

	public static Intent buildCatalogIntent(String gamePackage, String launchEvent) {
		return buildConsoleIntent(gamePackage, launchEvent, PAGE_CATALOG);
	}

	public static Intent buildGamePageIntent(String gamePackage, String launchEvent) {
		return buildConsoleIntent(gamePackage, launchEvent, PAGE_GAME);
	}

	private static Intent buildConsoleIntent(String gamePackage, String launchEvent, String page) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName(CONSOLE_PACKAGE, CONSOLE_LAUNCHER);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(GAME_PACKAGE_KEY, gamePackage);
		intent.putExtra(LAUNCH_EVENT_KEY, launchEvent);
		intent.putExtra(PAGE_KEY, page);
		return intent;
	}
}
