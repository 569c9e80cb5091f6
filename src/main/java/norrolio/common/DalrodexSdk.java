package norrolio.common;

import android.content.Context;

import norrolio.common.logger.L;
import norrolio.common.services.sync.impl.SyncIntentService;

/**
 * What the console's receivers use of the Dalrodex SDK: scheduling the sync and the debug switch.
 */
public class DalrodexSdk {
	private static final int SYNC_WAIT_SEC = 300;

	/**
	 * Makes sure the sync runs: sets SyncIntentService's alarm SYNC_WAIT_SEC from now, as the
	 * application does when it starts.
	 */
	public static void schedulePeriodicSync(Context context) {
		SyncIntentService.schedule(context, System.currentTimeMillis() + SYNC_WAIT_SEC * 1000L);
	}

	/**
	 * True in debuggable builds, where the application enables debug logging (L).
	 */
	public static boolean isDebug() {
		return L.isEnabled();
	}
}
