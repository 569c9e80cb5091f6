package norrolio.common.services.sync;

import java.util.List;

import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;

/**
 * Runs the sync on demand and chooses which categories of adapters a sync runs.
 */
public interface SyncService {
	/**
	 * The categories whose adapters no sync runs.
	 */
	List<SyncAdapterCategory> getBlockedCategories();

	void allowSyncOf(SyncAdapterCategory... categories);

	void disallowSyncOf(SyncAdapterCategory... categories);

	void addListener(SyncListener listener);

	void removeListener(SyncListener listener);

	/**
	 * Starts a sync in the background and reports it to the listeners under syncId.
	 *
	 * @param force sync even when the last attempt is more recent than the least time between
	 *        attempts; otherwise such a sync fails at once
	 * @param timeoutSeconds after this the listeners hear onSyncTimeout and the sync is stopped
	 */
	void syncNow(int syncId, boolean force, int timeoutSeconds);
}
