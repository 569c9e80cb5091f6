package platforms.Android.tools;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The caches of GL sprites, shapes and sentences purge through MruHashCache: once the strategy's
 * threshold is reached, purgeable entries go least recently used first, each told to onRemove.
 */
public class MruHashCacheTest {

	private final List<String> mRemoved = new ArrayList<String>();

	/** Purging starts at 3 entries; "keep..." entries are still referenced. */
	private final MruHashCache<String, Integer> mCache = new MruHashCache<String, Integer>(
			new MruHashCache.PurgeStrategy<String, Integer>() {
				private int mCount;

				public boolean thresholdReached() {
					return mCount >= 3;
				}

				public boolean canPurge(String key, Integer value) {
					return !key.startsWith("keep");
				}

				public void onAdd(String key, Integer value) {
					mCount++;
				}

				public void onRemove(Object key, Integer value) {
					mCount--;
					mRemoved.add((String) key);
				}

				public void onClear() {
					mCount = 0;
				}
			});

	@Test
	public void purgesLeastRecentlyUsedPurgeableEntriesOnceTheThresholdIsReached() {
		mCache.put("keep", 1);
		mCache.put("a", 2);
		mCache.put("b", 3);
		mCache.get("a");
		mCache.put("c", 4);
		mCache.put("d", 5);
		assertEquals("[b, a]", mRemoved.toString());
		assertEquals(Integer.valueOf(1), mCache.get("keep"));

		mCache.clear();
		assertEquals("[b, a, c, d, keep]", mRemoved.toString());
		mCache.put("e", 6);
		assertEquals(5, mRemoved.size());
	}
}
