package norrolio.common.services.sync;

/**
 * Holds the sync adapters the sync runs.
 */
public interface SyncAdapterProvider {
	/**
	 * The kinds of sync adapters; each adapter's category is the one its class is named after
	 * (CatalogSyncAdapter is Catalog).
	 */
	enum SyncAdapterCategory {
		Catalog, Missions, Notifications
	}

	/**
	 * Adds the adapter, in place of any adapter of the same class.
	 */
	void registerSyncAdapter(SyncAdapter adapter);
}
