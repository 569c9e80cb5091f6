/*
 * Fetches the missions JSON from the console server, parses it with Gson and rewrites the missions
 * table inside one transaction, keeping completion from the stored rows by mission id. sync first
 * asks HttpUtils whether the list changed since the given time, and skips all work when it has
 * not. bootstrap runs sync with time 0 and marks the step done only on success. sync is
 * synchronized, so two runs cannot interleave their delete and insert. Any download, parse, read
 * or store failure is logged and reported as false.
 */
package norrolio.gameconsole.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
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
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.repositories.AppRepositoryHelper;
import norrolio.gameconsole.core.repositories.IConsoleStorageProvider;
import norrolio.gameconsole.core.repositories.IDatabaseSession;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.services.R;

import roboguice.util.Ln;

/**
 * Brings the games' missions from the console server into the missions table, in place of the
 * ones stored; a mission the player completed stays completed. The first start fetches them as a
 * bootstrap step.
 */
public class MissionsSyncAdapter extends AbstractBootstrapper implements SyncAdapter {
	private static final String MISSIONS_PATH = "missions";

	private final IHttpClientFactory mHttpClientFactory;
	private final IMissionRepository mMissionRepository;
	private final IConsoleStorageProvider mStorageProvider;
	private final String mMissionsUrl;
	private final Gson mGson = new Gson();

	@Inject
	public MissionsSyncAdapter(Context context, IHttpClientFactory httpClientFactory,
			IMissionRepository missionRepository, IConsoleStorageProvider storageProvider) {
		super(UUID.fromString("9d8c7b6a-5e4f-4a3b-8c2d-1e0f9a8b7c03"));
		mHttpClientFactory = httpClientFactory;
		mMissionRepository = missionRepository;
		mStorageProvider = storageProvider;
		// MISSIONS_PATH is appended with no separator, so the base URL resource supplies any slash
		// before it.
		mMissionsUrl = "http://" + context.getString(R.string.game_console_hostname)
				+ context.getString(R.string.game_console_base_url) + MISSIONS_PATH;
	}

	@Override
	public void bootstrap(SharedPreferences preferences) throws IOException {
		// A failed sync throws here, so markBootstrapped is reached only after a successful fetch
		// and store.
		if (!sync(0)) {
			throw new IOException("Could not fetch the missions from " + mMissionsUrl);
		}
		markBootstrapped(preferences);
	}

	@Override
	public synchronized boolean sync(long lastSyncTimestamp) {
		// An unchanged list counts as success and leaves the stored missions as they are.
		if (!HttpUtils.hasChangedSince(mHttpClientFactory, mMissionsUrl, lastSyncTimestamp)) {
			Ln.v("Missions not changed since %d", lastSyncTimestamp);
			return true;
		}
		String json = HttpUtils.downloadContentAsString(mHttpClientFactory, mMissionsUrl);
		// A null body means the download failed; the table is not touched.
		if (json == null) {
			return false;
		}
		IDatabaseSession session = null;
		try {
			Mission[] missions = mGson.fromJson(json, Mission[].class);
			// The completed ids are read before the delete below, because the delete drops them
			// from the table.
			Set<Long> completed = new HashSet<Long>();
			for (Mission mission : mMissionRepository.getAll()) {
				if (mission.isCompleted()) {
					completed.add(mission.getID());
				}
			}

			// The session is closed in the finally block whatever the outcome.
			session = mStorageProvider.getWritableSession();
			SQLiteDatabase db = session.getDatabase();
			db.beginTransaction();
			try {
				// The delete and every insert share the transaction; without
				// setTransactionSuccessful, endTransaction rolls all of them back, so a failing
				// row leaves the old missions in place.
				db.delete(AppRepositoryHelper.TABLE_MISSIONS, null, null);
				for (Mission mission : missions) {
					ContentValues values = new ContentValues();
					values.put("id", mission.getID());
					values.put("game_id", mission.getGameId());
					values.put("badge_id", mission.getBadgeId());
					values.put("xp", mission.getXp());
					values.put("coins", mission.getCoins());
					values.put("award_dialog_title", mission.getAwardDialogTitle());
					values.put("award_dialog_subtitle", mission.getAwardDialogSubtitle());
					values.put("award_dialog_description", mission.getAwardDialogDescription());
					values.put("icon", mission.getIcon());
					// A mission counts as completed if the server says so or the stored row did;
					// for example, stored mission 7 completed and server mission 7 not completed
					// gives 1. A mission only the device had is gone after the sync.
					values.put("completed", mission.isCompleted() || completed.contains(mission.getID()) ? 1 : 0);
					// A rejected row throws SQLException, which is caught below after the
					// rollback.
					db.insertOrThrow(AppRepositoryHelper.TABLE_MISSIONS, null, values);
				}
				db.setTransactionSuccessful();
			}
			finally {
				db.endTransaction();
			}
			Ln.v("Missions synced: %d missions", missions.length);
			return true;
		}
		catch (JsonParseException e) {
			Ln.e(e, "Bad missions from %s", mMissionsUrl);
		}
		catch (IOException e) {
			Ln.e(e, "Cannot read the stored missions");
		}
		catch (SQLException e) {
			Ln.e(e, "Cannot store the missions");
		}
		finally {
			if (session != null) {
				session.close();
			}
		}
		// Reached only after one of the caught failures.
		return false;
	}
}
