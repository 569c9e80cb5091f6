/*
 * sync serves both the periodic sync and the first-start bootstrap, which passes 0 as the
 * timestamp. It asks HttpUtils whether the catalog changed, downloads it as JSON, parses it with
 * Gson and writes through IAppRepository inside a transaction begun on the storage provider's
 * writable session. It returns true when the catalog is unchanged or stored, and false when the
 * download, parse or store fails, in which case the transaction is not marked successful. It is
 * synchronized so two syncs do not interleave their writes.
 */
package norrolio.gameconsole.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import dalrodex.common.utils.HttpUtils;
import norrolio.common.services.sync.SyncAdapter;
import norrolio.common.utils.IHttpClientFactory;
import norrolio.gameconsole.bootstrap.AbstractBootstrapper;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.core.repositories.IConsoleStorageProvider;
import norrolio.gameconsole.core.repositories.IDatabaseSession;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.R;

import roboguice.util.Ln;

/**
 * Brings the games of the catalog from the console server into the app repository: new games come
 * in Remote (Installed when their package is already on the device), known games get the catalog's
 * description and keep their state on this device, and games the catalog dropped go unless they
 * were downloaded or installed, all in one transaction. The first start fetches the catalog as a
 * bootstrap step.
 */
public class CatalogSyncAdapter extends AbstractBootstrapper implements SyncAdapter {
	private static final String CATALOG_PATH = "catalog";

	private final IHttpClientFactory mHttpClientFactory;
	private final IAppRepository mAppRepository;
	private final IAppManager mAppManager;
	private final IConsoleStorageProvider mStorageProvider;
	private final String mCatalogUrl;
	private final Gson mGson = new Gson();

	@Inject
	public CatalogSyncAdapter(Context context, IHttpClientFactory httpClientFactory, IAppRepository appRepository,
			IAppManager appManager, IConsoleStorageProvider storageProvider) {
		super(UUID.fromString("6a1e2b3c-4d5e-4f60-8a7b-9c0d1e2f3a02"));
		mHttpClientFactory = httpClientFactory;
		mAppRepository = appRepository;
		mAppManager = appManager;
		mStorageProvider = storageProvider;
		mCatalogUrl = "http://" + context.getString(R.string.game_console_hostname)
				+ context.getString(R.string.game_console_base_url) + CATALOG_PATH;
	}

	@Override
	public void bootstrap(SharedPreferences preferences) throws IOException {
		// A failed sync throws before markBootstrapped, so the step is not marked and is run again
		// later.
		if (!sync(0)) {
			throw new IOException("Could not fetch the catalog from " + mCatalogUrl);
		}
		markBootstrapped(preferences);
	}

	@Override
	public synchronized boolean sync(long lastSyncTimestamp) {
		if (!HttpUtils.hasChangedSince(mHttpClientFactory, mCatalogUrl, lastSyncTimestamp)) {
			Ln.v("Catalog not changed since %d", lastSyncTimestamp);
			// An unchanged catalog counts as success and touches nothing.
			return true;
		}
		String json = HttpUtils.downloadContentAsString(mHttpClientFactory, mCatalogUrl);
		if (json == null) {
			// A failed download returns before any session or transaction is opened.
			return false;
		}
		IDatabaseSession session = mStorageProvider.getWritableSession();
		SQLiteDatabase db = session.getDatabase();
		db.beginTransaction();
		try {
			// Parsed inside the try, so a JsonParseException ends in the finally block and the
			// method returns false.
			Application[] catalog = mGson.fromJson(json, Application[].class);
			Set<String> externalIds = new HashSet<String>();
			for (Application remote : catalog) {
				externalIds.add(remote.getExternalId());
				Application local = mAppRepository.getByExternalId(remote.getExternalId());
				if (local == null) {
					// Drops any id in the catalog entry, so the row gets a local one.
					remote.setID(0);
					remote.setState(mAppManager.isInstalled(remote.getPackage())
							? Application.State.Installed
							: Application.State.Remote);
					mAppRepository.create(remote);
				}
				else {
					// Keeps the local id and state; the APK path is kept only for games that are
					// no longer Remote, so a downloaded or installed game keeps its file.
					remote.setID(local.getID());
					remote.setState(local.getState());
					if (local.getState() != Application.State.Remote) {
						remote.setAPKPath(local.getAPKPath());
					}
					mAppRepository.update(remote);
				}
			}
			// Read after the loop, so newly created games are included too; their external ids are
			// already in the set.
			for (Application local : mAppRepository.getAll()) {
				if (!externalIds.contains(local.getExternalId()) && local.getState() == Application.State.Remote) {
					mAppRepository.delete(local.getID());
				}
			}
			// Marked only after every step succeeds; endTransaction in finally commits when it is
			// marked and rolls back otherwise.
			db.setTransactionSuccessful();
			Ln.v("Catalog synced: %d games", catalog.length);
			return true;
		}
		catch (JsonParseException | IllegalArgumentException e) {
			// IllegalArgumentException: an entry the database refuses, as one without ExternalId.
			Ln.e(e, "Bad catalog from %s", mCatalogUrl);
		}
		catch (IOException e) {
			Ln.e(e, "Cannot store the catalog");
		}
		finally {
			// The transaction ends before the session closes, on every path.
			db.endTransaction();
			session.close();
		}
		return false;
	}
}
