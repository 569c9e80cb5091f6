package platforms.Android.tools;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hash map kept in most-recently-used order. Its PurgeStrategy counts what the entries hold and
 * decides when purging starts and which entries may go; the least recently used go first.
 */
public class MruHashCache<K, V> {

	/**
	 * Told of every entry added and removed, so it can keep its own measure of the cache.
	 */
	public interface PurgeStrategy<K, V> {
		public boolean thresholdReached();

		public boolean canPurge(K key, V value);

		public void onAdd(K key, V value);

		public void onRemove(Object key, V value);

		public void onClear();
	}

	private final PurgeStrategy<K, V> mStrategy;
	// access order: iteration starts at the least recently used entry
	private final LinkedHashMap<K, V> mEntries = new LinkedHashMap<K, V>(16, 0.75f, true);

	public MruHashCache(PurgeStrategy<K, V> strategy) {
		mStrategy = strategy;
	}

	/**
	 * Returns null for a missing key; a hit becomes the most recently used entry.
	 */
	public V get(K key) {
		return mEntries.get(key);
	}

	public boolean containsKey(K key) {
		return mEntries.containsKey(key);
	}

	/**
	 * Purges before the new entry goes in, so the entry just put is never the one purged. An entry
	 * under the same key is removed first.
	 */
	public void put(K key, V value) {
		purge();
		V old = mEntries.remove(key);
		if (old != null) {
			mStrategy.onRemove(key, old);
		}
		mEntries.put(key, value);
		mStrategy.onAdd(key, value);
	}

	/**
	 * While the strategy's threshold is reached, removes purgeable entries, least recently used
	 * first.
	 */
	public void purge() {
		Iterator<Map.Entry<K, V>> it = mEntries.entrySet().iterator();
		while (mStrategy.thresholdReached() && it.hasNext()) {
			Map.Entry<K, V> entry = it.next();
			if (mStrategy.canPurge(entry.getKey(), entry.getValue())) {
				it.remove();
				mStrategy.onRemove(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Removes every entry, telling the strategy of each, then resets it.
	 */
	public void clear() {
		for (Map.Entry<K, V> entry : mEntries.entrySet()) {
			mStrategy.onRemove(entry.getKey(), entry.getValue());
		}
		mEntries.clear();
		mStrategy.onClear();
	}
}
