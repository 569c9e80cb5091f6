package norrolio.common.schedule;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import norrolio.gameconsole.common.MonitoredWakeLock;

import roboguice.receiver.RoboBroadcastReceiver;

/**
 * A Broadcast receiver for handling wake-lock for long-pending operations.
 * 
 * In order to create a wake-lock that synchronizes an asynchronous operation:
 * 1. Create a BroadcastReceiver derived class implementing this class.
 * 2. If your code needs to be called in order to perform the operation, a start operation intent needs to 
 * be sent ( with the startActionName specified in the C'tor).
 * 3. Once your operation is done, completed action intent needs to be sent ( with the completedActionName
 * passed to the C'tor).
 * 
 * 
 * As there can be many wake-locks per application, the LOCK_NAME_STATIC is attempted for a static wakelock name.
 * If your wake-locks are not synchronized with one another, an alternative derivation of this class should be created and used.
 * 
 * 
 *
 */
public abstract class WakefulBroadcastReceiver extends RoboBroadcastReceiver {
	private static final String TAG = "WakefulBroadcastReceiver";
	public static final String LOCK_NAME_STATIC = "norrolio.common.schedule.WakefulBroadcastReceiver";
	private MonitoredWakeLock mWakeLock = null;
	private String mStartAction;
	private String mCompletedAction;
	
	
	public WakefulBroadcastReceiver(String startAction, String completed){
		mStartAction = startAction;
		mCompletedAction = completed;
	}

	private void acquireStaticLock(Context context) {
		getLock(context).acquire();
	}

	/**
	 * Created once per receiver instance, on first use. Synchronized so that two concurrent first
	 * calls cannot create two locks.
	 */
	synchronized private MonitoredWakeLock getLock(Context context) {
		if (mWakeLock == null) {
			mWakeLock = new MonitoredWakeLock(context, LOCK_NAME_STATIC);
		}
		return mWakeLock;
	}

	@Override
	protected void handleReceive(Context context, Intent intent) {
		Log.d(TAG, String.format("receiving wakefull request with action %s", intent.getAction()));
		// The intent must carry an action. Actions other than the configured start and completed
		// actions are ignored.
		if (intent.getAction().equals(mStartAction)){
			// The lock is taken before the async work starts so the device stays awake until it
			// ends. Each start intent needs exactly one completed intent to release it.
			acquireStaticLock(context);
			doWakefullAsyncOperation(context);
		} else if (intent.getAction().equals(mCompletedAction)){
			getLock(context).release();
		}
		
	}
	
	protected abstract void doWakefullAsyncOperation(Context context);

}
