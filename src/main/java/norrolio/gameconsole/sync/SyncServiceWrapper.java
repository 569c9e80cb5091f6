/*
 * Process-wide registry that hands out one SyncServiceImpl per Context. Each one is created on
 * first request, and later calls with an equal context return the same instance.
 */
package norrolio.gameconsole.sync;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import norrolio.common.services.sync.SyncService;
import norrolio.common.services.sync.impl.SyncServiceImpl;

public class SyncServiceWrapper {
	private static SyncServiceWrapper sInstance = null;
	/**
	 * Keys compare by Context equality. Nothing is ever removed, so every context passed in stays
	 * referenced for the singleton's lifetime.
	 */
	private final Map<Context, SyncService> mContextToSyncService;

	private SyncServiceWrapper() {
		mContextToSyncService = new HashMap<Context, SyncService>();
	}

	public synchronized SyncService getSyncServiceByContext(Context context) {
		if (!mContextToSyncService.containsKey(context)) {
			SyncService currService = new SyncServiceImpl(context);
			mContextToSyncService.put(context, currService);
		}
		return mContextToSyncService.get(context);

	}

	public static SyncServiceWrapper getInstance() {
		if (sInstance == null) {
			// The second null check, made under the class lock, makes sure only one instance is
			// created.
			synchronized (SyncServiceWrapper.class) {
				if (sInstance == null) {
					sInstance = new SyncServiceWrapper();
				}
			}
		}
		return sInstance;
	}
}
