package norrolio.common.logger;

import android.util.Log;

import java.util.Locale;

/**
 * Logcat logging under one tag, off until enable(tag) is called (debuggable builds). Messages are
 * format strings, formatted only when arguments are given.
 */
public final class L {
	private static String sTag = null;

	private L() {
	}

	public static void enable(String tag) {
		sTag = tag;
	}

	public static boolean isEnabled() {
		return sTag != null;
	}

	public static void d(String msg, Object... args) {
		if (isEnabled())
			Log.d(sTag, format(msg, args));
	}

	public static void i(String msg, Object... args) {
		if (isEnabled())
			Log.i(sTag, format(msg, args));
	}

	public static void w(String msg, Object... args) {
		if (isEnabled())
			Log.w(sTag, format(msg, args));
	}

	public static void e(String msg, Object... args) {
		if (isEnabled())
			Log.e(sTag, format(msg, args));
	}

	public static void e(Throwable t, String msg, Object... args) {
		if (isEnabled())
			Log.e(sTag, format(msg, args), t);
	}

	private static String format(String msg, Object... args) {
		return args.length == 0 ? msg : String.format(Locale.US, msg, args);
	}
}
