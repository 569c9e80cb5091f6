package norrolio.common.utils;

import java.util.Collection;

public class CollectionUtils {
	/**
	 * True when both hold the same elements, in any order.
	 */
	public static boolean collectionsEqual(Collection<?> a, Collection<?> b) {
		if (a == null || b == null)
			return a == b;
		return a.size() == b.size() && a.containsAll(b) && b.containsAll(a);
	}
}
