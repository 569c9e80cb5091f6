package norrolio.gameconsole.common;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;

import roboguice.util.Ln;

/**
 * A wake lock that, while enableMonitoring is on, logs when it is taken and how long it was held.
 */
public class MonitoredWakeLock {
	public static boolean enableMonitoring = false;

	private final PowerManager.WakeLock mWakeLock;
	private final String mTag;
	private long mAcquiredAt;

	public MonitoredWakeLock(Context context, String tag) {
		this(context, tag, PowerManager.PARTIAL_WAKE_LOCK);
	}

	public MonitoredWakeLock(Context context, String tag, int flags) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(flags, tag);
		mTag = tag;
	}

	public void acquire() {
		mWakeLock.acquire();
		if (enableMonitoring) {
			mAcquiredAt = SystemClock.elapsedRealtime();
			Ln.d("wake lock %s acquired", mTag);
		}
	}

	/**
	 * Releases the lock if it is held.
	 */
	public void release() {
		if (!mWakeLock.isHeld())
			return;
		mWakeLock.release();
		if (enableMonitoring) {
			Ln.d("wake lock %s released after %d ms", mTag, SystemClock.elapsedRealtime() - mAcquiredAt);
		}
	}
}
