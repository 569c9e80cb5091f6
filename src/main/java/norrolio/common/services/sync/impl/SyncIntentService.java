package norrolio.common.services.sync.impl;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Random;

import norrolio.common.services.sync.SyncAdapter;
import norrolio.common.services.sync.SyncListener;

import roboguice.util.Ln;

/**
 * Runs the registered sync adapters (android.intent.action.SYNC) and sets the alarm for the next
 * run: the periodic interval after a successful sync; after failures, the first failure delay grown
 * by the recede factor for each further failure, up to the maximum delay. A random delay is added,
 * and the next run is never sooner than the least time between attempts, which also holds back a
 * run that comes too early.
 */
public class SyncIntentService extends IntentService {
	public static final String ACTION_SYNC = "android.intent.action.SYNC";

	private static final String PREFS_NAME = "norrolio.common.services.sync";
	private static final String KEY_LAST_ATTEMPT = "last_attempt";
	private static final String KEY_FAILURES = "consecutive_failures";
	private static final String KEY_LAST_SUCCESS = "last_success.";
	private static final long MINUTE_MS = 60 * 1000L;

	private static int sFirstFailureDelayMin;
	private static float sRecedeFactor;
	private static int sMaxFailureDelayMin;
	private static int sMinRandomSec;
	private static int sMaxRandomSec;
	private static int sMinMinutesBetweenAttempts;
	private static int sPeriodicMinutes;
	private static Object sLock = SyncIntentService.class;
	private static final Random sRandom = new Random();

	public SyncIntentService() {
		super("SyncIntentService");
	}

	public static void setSettings(int firstFailureDelayMin, float recedeFactor, int maxFailureDelayMin,
			int minRandomSec, int maxRandomSec, int minMinutesBetweenAttempts, int periodicMinutes) {
		sFirstFailureDelayMin = firstFailureDelayMin;
		sRecedeFactor = recedeFactor;
		sMaxFailureDelayMin = maxFailureDelayMin;
		sMinRandomSec = minRandomSec;
		sMaxRandomSec = maxRandomSec;
		sMinMinutesBetweenAttempts = minMinutesBetweenAttempts;
		sPeriodicMinutes = periodicMinutes;
	}

	/**
	 * Syncs hold this lock (the console's storage), so no two run at once.
	 */
	public static void setLockSyncProvider(Object lock) {
		sLock = lock;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		performSync(this, 0, false, null);

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		long next = prefs.getLong(KEY_LAST_ATTEMPT, 0) + getNextSyncDelayMillis(prefs.getInt(KEY_FAILURES, 0));
		schedule(this, next);
		Ln.v("Next sync in %d seconds", (next - System.currentTimeMillis()) / 1000);
	}

	/**
	 * Sets the alarm that starts this service at triggerAtMillis (epoch ms), in place of the one set.
	 */
	public static void schedule(Context context, long triggerAtMillis) {
		Intent intent = new Intent();
		intent.setClass(context, SyncIntentService.class);
		intent.setAction(ACTION_SYNC);
		PendingIntent pi = PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC, triggerAtMillis, pi);
	}

	/**
	 * Runs the allowed adapters, each given the time of its own last success, and records the
	 * attempt. Unless forced, nothing runs when the last attempt is more recent than the least time
	 * between attempts.
	 *
	 * @param listener hears the sync under syncId; may be null
	 * @return true when every adapter succeeded
	 */
	static boolean performSync(Context context, int syncId, boolean force, SyncListener listener) {
		synchronized (sLock) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			long now = System.currentTimeMillis();
			if (!force && now - prefs.getLong(KEY_LAST_ATTEMPT, 0) < sMinMinutesBetweenAttempts * MINUTE_MS) {
				Ln.v("Last sync attempt was less than %d minutes ago - not syncing", sMinMinutesBetweenAttempts);
				if (listener != null)
					listener.onSyncFailure(syncId);
				return false;
			}

			if (listener != null)
				listener.onSyncStarted(syncId);
			boolean success = true;
			for (SyncAdapter adapter : SyncAdapterProviderImpl.getInstance().getAllowedSyncAdapters()) {
				String key = KEY_LAST_SUCCESS + adapter.getClass().getName();
				if (listener != null)
					listener.onAdapterStart(syncId, adapter.getClass());
				boolean synced;
				try {
					synced = adapter.sync(prefs.getLong(key, 0));
				} catch (RuntimeException e) {
					Ln.e(e, "%s failed", adapter.getClass().getSimpleName());
					synced = false;
				}
				if (synced) {
					prefs.edit().putLong(key, now).commit();
				} else {
					success = false;
				}
				if (listener != null) {
					if (synced)
						listener.onAdapterSuccess(syncId, adapter.getClass());
					else
						listener.onAdapterFailure(syncId, adapter.getClass());
				}
			}

			int failures = success ? 0 : prefs.getInt(KEY_FAILURES, 0) + 1;
			prefs.edit().putLong(KEY_LAST_ATTEMPT, now).putInt(KEY_FAILURES, failures).commit();
			Ln.d("Sync %s (%d failures in a row)", success ? "succeeded" : "failed", failures);
			if (listener != null) {
				if (success)
					listener.onSyncSuccess(syncId);
				else
					listener.onSyncFailure(syncId);
			}
			return success;
		}
	}

	private static long getNextSyncDelayMillis(int failures) {
		double minutes;
		if (failures == 0) {
			minutes = sPeriodicMinutes;
		} else {
			minutes = Math.min(sFirstFailureDelayMin * Math.pow(sRecedeFactor, failures - 1), sMaxFailureDelayMin);
		}
		long randomMs = (sMinRandomSec + sRandom.nextInt(sMaxRandomSec - sMinRandomSec + 1)) * 1000L;
		return Math.max((long) (minutes * MINUTE_MS) + randomMs, sMinMinutesBetweenAttempts * MINUTE_MS);
	}
}
