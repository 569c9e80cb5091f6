package norrolio.common.utils;

import java.util.Locale;

public class AndroidUtils {
	/**
	 * String.format with US number formatting, whatever the device's locale.
	 */
	public static String usFormat(String format, Object... args) {
		return String.format(Locale.US, format, args);
	}
}
