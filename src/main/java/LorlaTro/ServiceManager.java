package LorlaTro;

import android.content.Intent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import norrolio.gameconsole.services.IGameSocialService;
import norrolio.gameconsole.services.KeyNotFoundException;
import norrolio.gameconsole.services.ServiceException;

/**
 * Runs the game's service requests against the social service (the console's, or LorlaTro_2's
 * local one) and hands each result to the request's callback, on the caller's thread when the
 * request is synchronous, else on the service thread.
 */
public final class ServiceManager {

	public static final int SERVICE_SOCIAL = 0;

	public static final int ACTION_UNLOCK_BADGE = 0;
	public static final int ACTION_IS_BADGE_UNLOCKED = 1;
	public static final int ACTION_IS_BADGE_ENABLED = 2;
	public static final int ACTION_SPEND_COINS = 5;
	public static final int ACTION_EARN_COINS = 6;
	public static final int ACTION_COIN_BALANCE = 7;
	public static final int ACTION_GET_CLOUD_VAR = 8;

	public static final int STATUS_FAILED = 0;
	public static final int STATUS_OK = 1;

	public interface Callback {
		void resultReceived(int serviceId, int serviceAction, Object result, int statusCode);
	}

	private static boolean myIsStarted;
	private static ExecutorService myExecutor;
	private static IGameSocialService mySocialService;

	private ServiceManager() {
	}

	public static synchronized void initializeServices() {
		if (myExecutor == null) {
			myExecutor = Executors.newSingleThreadExecutor();
		}
		myIsStarted = true;
	}

	public static synchronized void initSocialService(IGameSocialService service, Intent startingIntent) {
		mySocialService = service;
	}

	public static synchronized IGameSocialService getSocialService() {
		return mySocialService;
	}

	public static synchronized boolean isStarted() {
		return myIsStarted;
	}

	public static synchronized void destroyServices() {
		if (myExecutor != null) {
			myExecutor.shutdown();
			myExecutor = null;
		}
		mySocialService = null;
		myIsStarted = false;
	}

	/**
	 * Without a started service the callback gets STATUS_FAILED at once, with the answer of a
	 * failing request.
	 */
	public static void requestService(final int serviceId, final int action, Object[] params,
			final Callback callback, boolean sync) {
		final Object[] args = params.clone();
		final IGameSocialService service;
		final ExecutorService executor;
		synchronized (ServiceManager.class) {
			service = mySocialService;
			executor = myExecutor;
		}
		if (serviceId != SERVICE_SOCIAL || service == null || executor == null) {
			callback.resultReceived(serviceId, action, action == ACTION_GET_CLOUD_VAR ? null : (Object) 0, STATUS_FAILED);
			return;
		}
		Runnable request = new Runnable() {
			public void run() {
				perform(service, serviceId, action, args, callback);
			}
		};
		if (sync) {
			request.run();
		} else {
			executor.execute(request);
		}
	}

	/**
	 * Yes/no answers come as Integer 1 or 0 and the balance as an Integer; a failing request
	 * answers Integer 0 (null for a cloud value) with STATUS_FAILED.
	 */
	private static void perform(IGameSocialService service, int serviceId, int action, Object[] args, Callback callback) {
		Object result = null;
		int status = STATUS_OK;
		try {
			switch (action) {
			case ACTION_UNLOCK_BADGE:
				service.unlockBadge((String) args[0]);
				break;
			case ACTION_IS_BADGE_UNLOCKED:
				result = service.isBadgeUnlocked((String) args[0]) ? 1 : 0;
				break;
			case ACTION_IS_BADGE_ENABLED:
				result = service.isBadgeEnabled((String) args[0]) ? 1 : 0;
				break;
			case ACTION_SPEND_COINS:
				result = service.spendCoins((Integer) args[0]) ? 1 : 0;
				break;
			case ACTION_EARN_COINS:
				service.earnCoins((Integer) args[0]);
				break;
			case ACTION_COIN_BALANCE:
				result = service.queryCoinBalance();
				break;
			case ACTION_GET_CLOUD_VAR:
				result = service.getCloudVar((String) args[0]);
				break;
			default:
				status = STATUS_FAILED;
			}
		} catch (KeyNotFoundException e) {
			status = STATUS_FAILED;
		} catch (ServiceException e) {
			status = STATUS_FAILED;
		}
		if (status == STATUS_FAILED && action != ACTION_GET_CLOUD_VAR) {
			result = 0;
		}
		callback.resultReceived(serviceId, action, result, status);
	}
}
