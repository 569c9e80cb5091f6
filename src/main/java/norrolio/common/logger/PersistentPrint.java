package norrolio.common.logger;

import android.util.Log;

import roboguice.util.Ln;

/**
 * RoboGuice's log printer that also keeps each line in the remote log (RemoteLogger), besides
 * logcat. Bound in place of Ln.Print when the remote logger is enabled.
 */
public class PersistentPrint extends Ln.Print {

	@Override
	public int println(int priority, String msg) {
		// Only the crash handler prints at ASSERT; it uploads the log itself before the process ends.
		RemoteLogger.getInstance().log(toLevel(priority), getScope(), processMessage(msg), null, priority == Log.ASSERT);
		return super.println(priority, msg);
	}

	private static RemoteLogger.LogLevel toLevel(int priority) {
		switch (priority) {
			case Log.VERBOSE:
				return RemoteLogger.LogLevel.VERBOSE;
			case Log.DEBUG:
				return RemoteLogger.LogLevel.DEBUG;
			case Log.INFO:
				return RemoteLogger.LogLevel.INFO;
			case Log.WARN:
				return RemoteLogger.LogLevel.WARN;
			case Log.ERROR:
				return RemoteLogger.LogLevel.ERROR;
			default:
				return RemoteLogger.LogLevel.ASSERT;
		}
	}
}
