/*
 * Holds remote logger settings alongside RoboGuice's Ln.BaseConfig fields. The constructor writes
 * the inherited minimum level, package name and scope, and keeps the campaign id and the size and
 * time limits in its own fields for the getters.
 */
package norrolio.common.logger.configuration;

import roboguice.util.Ln;

public class LoggerConfiguration extends Ln.BaseConfig{

	private String mCampaignId;
	private int mTimeLimit;
	
	private int mLogFileSizeLimit;
	private final int mLogDumpSizeLimit;
	
	private int mLogEntrySizeLimit;

	public LoggerConfiguration(String campaignId, 	int timeLimit, 	int logLevel,
			int logFileSizeLimit, int logDumpSizeLimit,
			int logEntrySizeLimit, String appPackagename, String appScope) {
		super();
		this.mCampaignId = campaignId;
		this.mTimeLimit = timeLimit;
		this.minimumLogLevel =	logLevel;
		this.mLogFileSizeLimit = logFileSizeLimit;
		this.mLogDumpSizeLimit = logDumpSizeLimit;
		this.mLogEntrySizeLimit = logEntrySizeLimit;
		this.packageName = appPackagename;
		this.scope = appScope;
	}
	
	public String getCampaignId() {
		return mCampaignId;
	}
	public int getTimeLimit() {
		return mTimeLimit;
	}
	/**
	 * Returns the constructor's logLevel argument, stored in the inherited minimumLogLevel.
	 */
	@Override
	public int getLoggingLevel() {
		return minimumLogLevel;
	}
	public int getLogFileSizeLimit() {
		return mLogFileSizeLimit;
	}
	/**
	 * Returns mLogDumpSizeLimit, the constructor's logDumpSizeLimit argument.
	 */
	public int getLogDumpSizeThreshold() {
		return mLogDumpSizeLimit;
	}
	public int getLoggerEntrySizeLimit() {
		return mLogEntrySizeLimit;
	}

}
