/*
 * Connects a game to the console's social service and builds intents that start console
 * activities. getSocialService first asks SocialService2 for the console's service version, then
 * binds through the application context and keeps that one binding in the static sConnection;
 * releaseSocialService unbinds it and clears the field. When the binding connects, the raw binder
 * is wrapped in ConsoleSocialService, which forwards each call and turns a RemoteException into a
 * ServiceException. The intent builders do not depend on the connection.
 */
package norrolio.gameconsole.services;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Finds the Game Console's social service for a game and builds the intents that open the
 * console's pages.
 */
public final class SocialServiceFactory {

	/**
	 * Used both as the package of the bind intent and as the component package of the launch
	 * intents, so both must name the console app installed on the device.
	 */
	public static final String CONSOLE_PACKAGE = "dalrodex.norrolio.gameconsole.com";
	public static final String SERVICE_ACTION = "norrolio.gameconsole.services.IGameSocialServiceAndroid";
	public static final String LAUNCH_EVENT_KEY = "norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY";
	public static final String GAME_PACKAGE_KEY = "norrolio.gameconsole.services.SocialServiceFactory.GAME_PACKAGE_KEY";
	/**
	 * Activity class names inside CONSOLE_PACKAGE that buildConsoleIntent targets explicitly.
	 */
	private static final String CONSOLE_CATALOG = "norrolio.gameconsole.views.impl.Catalog";
	private static final String CONSOLE_GAME_PAGE = "norrolio.gameconsole.activities.GamePageActivity";

	/** The game's binding to the console's service, until it is released. */
	private static ServiceConnection sConnection;

	/**
	 * The calls come from the ServiceConnection, which Android delivers on the main thread.
	 */
	public interface IConnectionCallback {
		void onServiceConnected(IGameSocialService service);

		void onServiceDisconnected();
	}

	/**
	 * Only static members; never instantiated.
	 */
	private SocialServiceFactory() {
	}

	/**
	 * Starts connecting to the console's service; the callback gets it once connected. Returns
	 * false, and never calls back, when no compatible console is installed or it cannot be bound.
	 */
	public static boolean getSocialService(Activity activity, final IConnectionCallback callback) {
		// Checked before binding, so an incompatible console leaves sConnection exactly as it was.
		if (new SocialService2(activity).getServiceVersion() < SocialService2.MIN_COMPATIBLE_VERSION) {
			return false;
		}
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// Stub.asInterface turns the binder into the generated AIDL interface, a proxy
				// when the service lives in another process.
				callback.onServiceConnected(new ConsoleSocialService(IGameSocialServiceAndroid.Stub.asInterface(binder)));
			}

			// Comparing with sConnection also silences a connection that a later getSocialService
			// call has replaced, not only one that was released.
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// A released connection reports nothing more.
				if (sConnection == this) {
					callback.onServiceDisconnected();
				}
			}
		};
		// setPackage makes this an explicit service intent, which recent Android releases require
		// for bindService.
		Intent intent = new Intent(SERVICE_ACTION);
		intent.setPackage(CONSOLE_PACKAGE);
		// Bound through the application context, so the binding does not belong to the activity
		// and can outlive it; releaseSocialService unbinds through the application context as
		// well. BIND_AUTO_CREATE starts the service if it is not running. When this returns false,
		// no callback ever arrives.
		if (!activity.getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			return false;
		}
		// Stored only after a successful bind, so releaseSocialService never unbinds a connection
		// that was refused.
		sConnection = connection;
		return true;
	}

	public static void releaseSocialService(Context context) {
		if (sConnection != null) {
			ServiceConnection connection = sConnection;
			// Cleared before unbinding, so any later disconnect report from this connection fails
			// the check in onServiceDisconnected.
			sConnection = null;
			context.getApplicationContext().unbindService(connection);
		}
	}

	/** The last part of a package name: "norrolio.lorlatro" gives "lorlatro". */
	public static String getShortenedPackageName(String packageName) {
		if (packageName == null) {
			return null;
		}
		// lastIndexOf gives -1 when there is no dot, so the whole name comes back ("game" gives
		// "game"); a trailing dot gives "" ("a.b." gives "").
		return packageName.substring(packageName.lastIndexOf('.') + 1);
	}

	/** Opens the console's catalog. */
	public static Intent buildCatalogIntent(String gamePackage, String launchEvent) {
		return buildConsoleIntent(gamePackage, launchEvent, CONSOLE_CATALOG);
	}

	/** Opens the game's page in the console, with its missions. */
	public static Intent buildGamePageIntent(String gamePackage, String launchEvent) {
		return buildConsoleIntent(gamePackage, launchEvent, CONSOLE_GAME_PAGE);
	}

	/**
	 * An explicit component with FLAG_ACTIVITY_NEW_TASK, so callers without an activity can start
	 * it and the console opens in its own task. Null arguments are stored as null extras.
	 */
	private static Intent buildConsoleIntent(String gamePackage, String launchEvent, String activity) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName(CONSOLE_PACKAGE, activity);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(GAME_PACKAGE_KEY, gamePackage);
		intent.putExtra(LAUNCH_EVENT_KEY, launchEvent);
		return intent;
	}

	/** The game's calls made on the console's service; a failing call throws ServiceException. */
	private static class ConsoleSocialService implements IGameSocialService {
		private final IGameSocialServiceAndroid mService;

		ConsoleSocialService(IGameSocialServiceAndroid service) {
			mService = service;
		}

		/**
		 * Returns rather than throws, so callers write "throw failed(e)" and the compiler sees
		 * that every path ends there.
		 */
		private static ServiceException failed(RemoteException e) {
			return new ServiceException("The Game Console's service failed", e);
		}

		@Override
		public void submitScore(int score, int gameMode) throws ServiceException {
			try {
				mService.submitScore(score, gameMode);
			} catch (RemoteException e) {
				throw failed(e);
			}
		}

		@Override
		public int getHighScore(int gameMode) throws ServiceException {
			try {
				return mService.getHighScore(gameMode);
			} catch (RemoteException e) {
				throw failed(e);
			}
		}

		@Override
		public void setGameUID(String gameUniqueId) throws ServiceException {
			try {
				mService.setGameUID(gameUniqueId);
			} catch (RemoteException e) {
				throw failed(e);
			}
		}

		@Override
		public void onGameExit() throws ServiceException {
			try {
				mService.onGameExit();
			} catch (RemoteException e) {
				throw failed(e);
			}
		}

		@Override
		public void unlockBadge(String badgeName) throws ServiceException {
			try {
				mService.unlockBadge(badgeName);
			} catch (RemoteException e) {
				throw failed(e);
			}
		}

		@Override
		public boolean isBadgeUnlocked(String badgeName) throws ServiceException {
			try {
				return mService.isBadgeUnlocked(badgeName);
			} catch (RemoteException e) {
				throw failed(e);
			}
		}

		@Override
		public boolean isBadgeEnabled(String badgeName) throws ServiceException {
			try {
				return mService.isBadgeEnabled(badgeName);
			} catch (RemoteException e) {
				throw failed(e);
			}
		}

		@Override
		public void earnCoins(int amount) throws ServiceException {
			try {
				mService.earnCoins(amount);
			} catch (RemoteException e) {
				throw failed(e);
			}
		}

		@Override
		public int queryCoinBalance() throws ServiceException {
			try {
				return mService.queryCoinBalance();
			} catch (RemoteException e) {
				throw failed(e);
			}
		}

		@Override
		public boolean spendCoins(int amount) throws ServiceException {
			try {
				return mService.spendCoins(amount);
			} catch (RemoteException e) {
				throw failed(e);
			}
		}

		/** The console answers status 1 with a value it holds. */
		@Override
		public float getCloudVar(String varName) throws KeyNotFoundException, ServiceException {
			ParcelableFloatResult result;
			try {
				result = mService.getCloudVar(varName);
			} catch (RemoteException e) {
				throw failed(e);
			}
			// A null result counts as a missing key too, so callers can tell a missing variable
			// (KeyNotFoundException) from a broken binding (ServiceException).
			if (result == null || result.getStatus() != 1) {
				throw new KeyNotFoundException("The given key was not found: " + varName);
			}
			return result.getValue();
		}

		@Override
		public void setCloudVar(String varName, float value) throws ServiceException {
			try {
				mService.setCloudVar(varName, value);
			} catch (RemoteException e) {
				throw failed(e);
			}
		}

		@Override
		public String getGameUidFromStartingIntent(Intent originalStartingIntent) throws ServiceException {
			try {
				return mService.getGameUidFromStartingIntent(originalStartingIntent);
			} catch (RemoteException e) {
				throw failed(e);
			}
		}
	}
}
