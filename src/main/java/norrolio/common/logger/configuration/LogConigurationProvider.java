/*
 * Builds a new LoggerConfiguration from app resources on each get call, implementing both the
 * local interface and Guice's Provider so it serves as either. Limits and the campaign id are read
 * from resources as they are; the log level depends on whether the console info reports a
 * debuggable build.
 */
package norrolio.common.logger.configuration;

import android.content.Context;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Provider;

import norrolio.common.logger.RemoteLogger;
import norrolio.gameconsole.services.IGameConsoleInfo;
import norrolio.gameconsole.services.R;

public class LogConigurationProvider implements ILogConfigurationProvider, Provider<LoggerConfiguration> {

	final private Context mContext;
	final private IGameConsoleInfo mConsoleInfo;

	@Inject
	public LogConigurationProvider(Context context, IGameConsoleInfo consoleInfo) {
		super();
		mContext = context;
		mConsoleInfo = consoleInfo;
	}	

	@Override
	public LoggerConfiguration get() {

		final String campaignId = mContext.getResources().getString(R.string.gameConsole_campaignID);
		final int timeLimit = mContext.getResources().getInteger(R.Integer.remote_logger_time_limit_millisecond);
		final int logFileSizeLimit = mContext.getResources().getInteger(R.Integer.remote_logger_file_size_limit_bytes);
		final int logDumpThreshold = mContext.getResources().getInteger(R.Integer.remote_logger_dump_size_threshold_bytes);
		final int logEntrySizeLimit = mContext.getResources().getInteger(R.Integer.remote_logger_log_entry_limit_bytes);
		int logLevel;
		// Only debuggable builds read the level from a resource string; a name that is not a
		// RemoteLogger.LogLevel constant makes valueOf throw IllegalArgumentException out of get.
		if (mConsoleInfo.isDebuggable()) {
			final String logLevelStr = mContext.getResources().getString(R.string.Remote_logger_level);
			logLevel = logLevelFromString(logLevelStr);
		} else {
			logLevel = Log.INFO; // non-debuggable builds log from INFO up
		}
		final String packageName = mContext.getPackageName();
		// For example, package com.example.app gives scope COM.EXAMPLE.APP.
		final String appScope = packageName != null ? packageName.toUpperCase() : "";

		return new LoggerConfiguration(campaignId, timeLimit, logLevel, logFileSizeLimit, logDumpThreshold, logEntrySizeLimit, packageName, appScope);
	}

	private static int logLevelFromString(String logLevelStr){
		
		// Kept for any LogLevel constant without a case below; for example "WARN" maps to
		// Log.WARN, and the name must match a constant exactly, case included.
		int levelToSet = Log.VERBOSE;
		final RemoteLogger.LogLevel logLevel = RemoteLogger.LogLevel.valueOf(logLevelStr);
		switch (logLevel) {
			case DEBUG:
					levelToSet = Log.DEBUG;
				break;
			case INFO:
				levelToSet = Log.INFO;
				break;
			case WARN:
				levelToSet = Log.WARN;
				break;
			case ERROR:
				levelToSet = Log.ERROR;
				break;
			case ASSERT:
				levelToSet = Log.ASSERT;				
				break;
		}
		
		return levelToSet;
	}
}
