package norrolio.common.logger;

/**
 * Sends a dump of the remote log to the logging server; true when the server took it.
 */
public interface ILogSyncUploader {
	boolean upload(String campaignId, String log);
}
