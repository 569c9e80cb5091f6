package norrolio.common.services.sync;

/**
 * One kind of data the console brings up to date from its server.
 */
public interface SyncAdapter {
	/**
	 * @param lastSyncTimestamp when this adapter last synced successfully (epoch ms), 0 if never
	 * @return true when the data is up to date
	 */
	boolean sync(long lastSyncTimestamp);
}
