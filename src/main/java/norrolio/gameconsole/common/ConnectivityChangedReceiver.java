/*
 * Reschedules the periodic sync on every broadcast. In debug builds, a FORCE_SYNC intent also runs
 * one immediate sync for the adapter categories named in its comma-separated "adapters" extra.
 * Those categories are unblocked on the SyncService, and a sync is started under a random id. An
 * anonymous SyncListener waits for that id's success, failure or timeout, puts back the blocked
 * categories captured earlier, and then removes itself, so the unblocking lasts for that one sync.
 */
package norrolio.gameconsole.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;
import norrolio.common.services.sync.SyncListener;
import norrolio.common.services.sync.SyncService;
import norrolio.common.utils.CollectionUtils;
import roboguice.util.Ln;
import norrolio.common.utils.MoDi;

public class ConnectivityChangedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Runs for every broadcast this receiver gets, before and apart from the debug FORCE_SYNC
		// handling.
		DalrodexSdk.schedulePeriodicSync(context);
		if (Ln.isDebugEnabled())
			Ln.d("Dalrodex wake up!");
		
		if (DalrodexSdk.isDebug()
			&& "FORCE_SYNC".equals(intent.getAction()))
		{
			String adapters = intent.getStringExtra("adapters");
			if (adapters != null) {
				// Entries are not trimmed: "A, B" yields " B", which valueOf rejects, so it is
				// logged and skipped.
				String[] listOfAdapters = adapters.split(",");
				final ArrayList<SyncAdapterCategory> categoriesToAllow = new ArrayList<SyncAdapterCategory>();
				
				for (String adapterCategoryStr : listOfAdapters) {
					try {
						SyncAdapterCategory adapterCategory = SyncAdapterCategory.valueOf(adapterCategoryStr);
						categoriesToAllow.add(adapterCategory);
					} catch (Throwable e) {
						Ln.w("The adapter category: %s is invalid", adapterCategoryStr);
					}
				}

				final SyncService syncService = MoDi.getInjector(context).getInstance(SyncService.class);
				final SyncAdapterCategory categoriesArray[]=new SyncAdapterCategory[categoriesToAllow.size()];
				// The snapshot is taken before allowSyncOf so the listener can later tell whether
				// the blocked set changed.
				final List<SyncAdapterCategory> blockedCategories = syncService.getBlockedCategories();
				syncService.allowSyncOf(categoriesToAllow.toArray(categoriesArray));
				// When no entry parsed to a valid category, no sync is started and no listener is
				// registered.
				if (categoriesArray.length > 0) {
					// The random id lets the listener ignore callbacks from other syncs that
					// report to the same service.
					final int mySyncId = new Random().nextInt();
					syncService.addListener(new SyncListener() {
						private void restorePrevCategories() {
							// Restores only when the current blocked list differs from the
							// snapshot, and then disallows every category in the snapshot again.
							if (!CollectionUtils.collectionsEqual(blockedCategories, syncService.getBlockedCategories())) {
								SyncAdapterCategory blockedCategoriesArray[]=new SyncAdapterCategory[blockedCategories.size()];
								syncService.disallowSyncOf(blockedCategories.toArray(blockedCategoriesArray));
							}
						}
						
						@Override
						public void onSyncStarted(int syncId) {}

						@Override
						public void onAdapterStart(int syncId, Class<?> adapterClass) {}

						@Override
						public void onAdapterSuccess(int syncId, Class<?> adapterClass) {}

						@Override
						public void onAdapterFailure(int syncId,
								Class<?> adapterClass) {}

						@Override
						public void onSyncSuccess(int syncId) {
							if (syncId == mySyncId) {
								restorePrevCategories();
								syncService.removeListener(this);
							}
						}

						@Override
						public void onSyncFailure(int syncId) {
							if (syncId == mySyncId) {
								restorePrevCategories();
								syncService.removeListener(this);
							}
						}

						@Override
						public void onSyncTimeout(int syncId) {
							if (syncId == mySyncId) {
								restorePrevCategories();
								syncService.removeListener(this);
							}
						}
					});
					
					syncService.syncNow(mySyncId, true, Integer.MAX_VALUE);
				}
			}
		}
	}

}
