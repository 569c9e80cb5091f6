package norrolio.gameconsole.common;

public class StringUtils {
	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isNullOrEmpty(s);
	}

	/**
	 * The parts with the separator between them; null parts are left out.
	 */
	public static String join(Iterable<String> parts, String separator) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (part == null)
				continue;
			if (sb.length() > 0)
				sb.append(separator);
			sb.append(part);
		}
		return sb.toString();
	}
}
