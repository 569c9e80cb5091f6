/*
 * Keeps one process-wide list of sync adapters and a set of blocked categories.
 * registerSyncAdapter fills the list, and setBlocked changes the set. getAllowedSyncAdapters then
 * filters the list, matching each adapter's class name against the category names. All members
 * lock on the instance, so a sync reading the list and a caller changing it do not interleave.
 */
package norrolio.common.services.sync.impl;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import norrolio.common.services.sync.SyncAdapter;
import norrolio.common.services.sync.SyncAdapterProvider;

/**
 * The process's sync adapters and the categories that are blocked from syncing.
 */
public class SyncAdapterProviderImpl implements SyncAdapterProvider {
	private static final String ADAPTER_SUFFIX = "SyncAdapter";
	/**
	 * Built eagerly with a private constructor, so every caller shares the same adapters and
	 * blocked set.
	 */
	private static final SyncAdapterProviderImpl sInstance = new SyncAdapterProviderImpl();

	private final List<SyncAdapter> mAdapters = new ArrayList<SyncAdapter>();
	private final Set<SyncAdapterCategory> mBlocked = EnumSet.noneOf(SyncAdapterCategory.class);

	private SyncAdapterProviderImpl() {
	}

	public static SyncAdapterProviderImpl getInstance() {
		return sInstance;
	}

	@Override
	public synchronized void registerSyncAdapter(SyncAdapter adapter) {
		// An adapter of a class already present takes the old one's place, so it keeps that
		// position in the sync order.
		for (int i = 0; i < mAdapters.size(); i++) {
			if (mAdapters.get(i).getClass() == adapter.getClass()) {
				mAdapters.set(i, adapter);
				return;
			}
		}
		mAdapters.add(adapter);
	}

	/**
	 * The registered adapters, in registration order, less those of blocked categories.
	 */
	public synchronized List<SyncAdapter> getAllowedSyncAdapters() {
		List<SyncAdapter> allowed = new ArrayList<SyncAdapter>();
		for (SyncAdapter adapter : mAdapters) {
			SyncAdapterCategory category = getCategory(adapter);
			// An adapter whose name matches no category is never filtered out, whatever is
			// blocked.
			if (category == null || !mBlocked.contains(category)) {
				allowed.add(adapter);
			}
		}
		return allowed;
	}

	public synchronized List<SyncAdapterCategory> getBlockedCategories() {
		// A copy, so callers can't change the blocked set through it; EnumSet yields the
		// categories in declaration order.
		return new ArrayList<SyncAdapterCategory>(mBlocked);
	}

	/**
	 * Adding a category that is already blocked, or removing one that isn't, leaves the set
	 * unchanged.
	 */
	public synchronized void setBlocked(boolean blocked, SyncAdapterCategory... categories) {
		for (SyncAdapterCategory category : categories) {
			if (blocked) {
				mBlocked.add(category);
			} else {
				mBlocked.remove(category);
			}
		}
	}

	/**
	 * The category the adapter's class is named after (NotificationSyncAdapter is Notifications);
	 * null for none.
	 */
	private static SyncAdapterCategory getCategory(SyncAdapter adapter) {
		// Anonymous classes have an empty simple name, so they get no category.
		String name = adapter.getClass().getSimpleName();
		if (name.endsWith(ADAPTER_SUFFIX)) {
			String prefix = name.substring(0, name.length() - ADAPTER_SUFFIX.length());
			for (SyncAdapterCategory category : SyncAdapterCategory.values()) {
				// For example, MissionSyncAdapter gives the prefix "Mission", which "Missions"
				// starts with. A class named just SyncAdapter gives an empty prefix and no
				// category. The first category in declaration order that matches wins.
				if (prefix.length() > 0 && category.name().startsWith(prefix)) {
					return category;
				}
			}
		}
		return null;
	}
}
