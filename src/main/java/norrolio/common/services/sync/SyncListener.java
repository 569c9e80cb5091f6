/*
 * In a sync, calls come as started, a start and an outcome for each adapter, then success or
 * failure.
 */
package norrolio.common.services.sync;

/**
 * Hears how a sync started with SyncService.syncNow goes.
 */
public interface SyncListener {
	void onSyncStarted(int syncId);

	void onAdapterStart(int syncId, Class<?> adapterClass);

	void onAdapterSuccess(int syncId, Class<?> adapterClass);

	void onAdapterFailure(int syncId, Class<?> adapterClass);

	void onSyncSuccess(int syncId);

	void onSyncFailure(int syncId);

	void onSyncTimeout(int syncId);
}
