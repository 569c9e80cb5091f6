/*
 * Reads and writes one float per game and key in the CloudVariables table, each call on its own
 * session from the storage provider. Single writes and bulk writes both go through replace, which
 * overwrites any existing row for the same game id and key. Unlike the other repositories, it does
 * not wrap a SQLException, which reaches the caller unchecked.
 */
package norrolio.gameconsole.core.repositories.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.inject.Inject;

import java.util.Map;

import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.AppRepositoryHelper;
import norrolio.gameconsole.core.repositories.ICloudVariableRepository;
import norrolio.gameconsole.core.repositories.IConsoleStorageProvider;
import norrolio.gameconsole.core.repositories.IDatabaseSession;

/**
 * Cloud variables in the CloudVariables table: one value per game id and key.
 */
public class CloudVariableRepositoryImpl implements ICloudVariableRepository
{
	private final IConsoleStorageProvider mStorageProvider;

	@Inject
	public CloudVariableRepositoryImpl(IConsoleStorageProvider storageProvider)
	{
		mStorageProvider = storageProvider;
	}

	@Override
	public float queryCloudValue(Application app, String key)
	{
		IDatabaseSession session = mStorageProvider.getReadableSession();
		Cursor cur = null;
		try {
			// The game is matched by its local ID from the Applications table.
			cur = session.getDatabase().query(AppRepositoryHelper.TABLE_CLOUD_VARIABLES, new String[] { "value" },
					"game_id = ? AND key = ?", new String[] { Long.toString(app.getID()), key }, null, null, null);
			// UNIQUE(game_id, key) allows at most one row, so the first row holds the value.
			if (!cur.moveToFirst()) {
				throw new IllegalArgumentException(String.format("no cloud value %s for game %d", key, app.getID()));
			}
			return cur.getFloat(0);
		} finally {
			try {
				if (cur != null) {
					cur.close();
				}
			} finally {
				session.close();
			}
		}
	}

	@Override
	public void storeCloudValue(Application app, String key, float value)
	{
		IDatabaseSession session = mStorageProvider.getWritableSession();
		try {
			replace(session.getDatabase(), app, key, value);
		} finally {
			session.close();
		}
	}

	@Override
	public int bulkUpdate(Application app, Map<String, Float> values)
	{
		int stored = 0;
		IDatabaseSession session = mStorageProvider.getWritableSession();
		SQLiteDatabase db = session.getDatabase();
		try {
			// One transaction makes the whole map land together. If any replace throws,
			// endTransaction runs without setTransactionSuccessful and rolls back every row, and
			// the exception leaves before stored is returned.
			db.beginTransaction();
			try {
				for (Map.Entry<String, Float> entry : values.entrySet()) {
					replace(db, app, entry.getKey(), entry.getValue());
					stored++;
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			session.close();
		}
		// An empty map stores nothing and returns 0.
		return stored;
	}

	private void replace(SQLiteDatabase db, Application app, String key, float value)
	{
		ContentValues row = new ContentValues();
		row.put("game_id", app.getID());
		row.put("key", key);
		row.put("value", value);
		// On a clash over (game_id, key), the old row is deleted and the new one inserted; other
		// failures throw SQLException.
		db.replaceOrThrow(AppRepositoryHelper.TABLE_CLOUD_VARIABLES, null, row);
	}
}
