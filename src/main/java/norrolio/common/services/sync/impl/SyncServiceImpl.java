/*
 * Runs each syncNow request through SyncIntentService.performSync on a pool thread. A second task
 * waits on that sync's Future and reports a timeout. Block and unblock calls go straight to the
 * shared SyncAdapterProviderImpl. One dispatcher listener is handed to performSync and fans every
 * event out to the listeners registered here.
 */
package norrolio.common.services.sync.impl;

import android.content.Context;

import com.google.inject.Inject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;
import norrolio.common.services.sync.SyncListener;
import norrolio.common.services.sync.SyncService;

import roboguice.util.Ln;

/**
 * Runs SyncIntentService's sync on a thread of its own and tells the listeners how it goes.
 */
public class SyncServiceImpl implements SyncService {
	private final Context mContext;
	/**
	 * Copy-on-write lets listeners be added or removed from any thread while a sync thread is
	 * iterating them.
	 */
	private final List<SyncListener> mListeners = new CopyOnWriteArrayList<SyncListener>();
	/**
	 * Cached pool, because each syncNow takes two threads at once: one runs the sync, the other
	 * waits for it.
	 */
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();

	@Inject
	public SyncServiceImpl(Context context) {
		// Keeps the application context, so a sync that outlives the calling Activity does not
		// hold it.
		mContext = context.getApplicationContext();
	}

	@Override
	public List<SyncAdapterCategory> getBlockedCategories() {
		return SyncAdapterProviderImpl.getInstance().getBlockedCategories();
	}

	@Override
	public void allowSyncOf(SyncAdapterCategory... categories) {
		SyncAdapterProviderImpl.getInstance().setBlocked(false, categories);
	}

	@Override
	public void disallowSyncOf(SyncAdapterCategory... categories) {
		SyncAdapterProviderImpl.getInstance().setBlocked(true, categories);
	}

	@Override
	public void addListener(SyncListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void removeListener(SyncListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void syncNow(final int syncId, final boolean force, final int timeoutSeconds) {
		final Future<?> sync = mExecutor.submit(new Runnable() {
			@Override
			public void run() {
				// performSync waits on the shared sync lock, so a second syncNow runs only after
				// any sync already in progress.
				SyncIntentService.performSync(mContext, syncId, force, mDispatcher);
			}
		});
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// The timeout counts from when this wait starts, so time spent waiting for
					// another sync's lock counts too. With 30 seconds, a sync stuck behind a
					// 40-second one times out.
					sync.get(timeoutSeconds, TimeUnit.SECONDS);
				} catch (TimeoutException e) {
					// Interrupts the sync thread; an adapter that ignores interruption may still
					// run to its end.
					sync.cancel(true);
					mDispatcher.onSyncTimeout(syncId);
				} catch (Exception e) {
					// An exception thrown out of the sync, or an interrupted wait, is only logged;
					// listeners then hear no timeout.
					Ln.e(e, "sync %d did not complete", syncId);
				}
			}
		});
	}

	/**
	 * Forwards each event, on the sync's thread, to every listener registered at that moment.
	 */
	private final SyncListener mDispatcher = new SyncListener() {
		@Override
		public void onSyncStarted(int syncId) {
			for (SyncListener listener : mListeners)
				listener.onSyncStarted(syncId);
		}

		@Override
		public void onAdapterStart(int syncId, Class<?> adapterClass) {
			for (SyncListener listener : mListeners)
				listener.onAdapterStart(syncId, adapterClass);
		}

		@Override
		public void onAdapterSuccess(int syncId, Class<?> adapterClass) {
			for (SyncListener listener : mListeners)
				listener.onAdapterSuccess(syncId, adapterClass);
		}

		@Override
		public void onAdapterFailure(int syncId, Class<?> adapterClass) {
			for (SyncListener listener : mListeners)
				listener.onAdapterFailure(syncId, adapterClass);
		}

		@Override
		public void onSyncSuccess(int syncId) {
			for (SyncListener listener : mListeners)
				listener.onSyncSuccess(syncId);
		}

		@Override
		public void onSyncFailure(int syncId) {
			for (SyncListener listener : mListeners)
				listener.onSyncFailure(syncId);
		}

		@Override
		public void onSyncTimeout(int syncId) {
			for (SyncListener listener : mListeners)
				listener.onSyncTimeout(syncId);
		}
	};
}
