/*
 * Runs subclass work for each intent, then broadcasts the completed action that a
 * WakefulBroadcastReceiver built with the same string uses to release its wake lock.
 */
package norrolio.common.schedule;

import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;

import roboguice.service.RoboIntentService;

public abstract class WakefullIntentService extends RoboIntentService {
	@Inject
	Context mContext;
	
	private final String mCompletedAction;

	public WakefullIntentService(String name, String completedAction) {
		super(name);
		mCompletedAction = completedAction;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			doWakefullWork(intent);
		} finally {
			// Sent even if the work throws.
			Intent i = new Intent(mCompletedAction);
			mContext.sendBroadcast(i);
		}
	}

	protected abstract void doWakefullWork(Intent intent);
}
