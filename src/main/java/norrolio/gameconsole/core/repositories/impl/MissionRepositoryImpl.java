/*
 * Reads the games' missions from the Missions table, ordered by id, on a readable session from the
 * storage provider, and offers no writes. Both lookups share query. It builds a Mission from each
 * row by column index and turns a SQLException into an IOException.
 */
package norrolio.gameconsole.core.repositories.impl;

import android.database.Cursor;
import android.database.SQLException;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.repositories.AppRepositoryHelper;
import norrolio.gameconsole.core.repositories.IConsoleStorageProvider;
import norrolio.gameconsole.core.repositories.IDatabaseSession;
import norrolio.gameconsole.core.repositories.IMissionRepository;

/**
 * The missions of the games, in the Missions table of the console's database.
 */
public class MissionRepositoryImpl implements IMissionRepository
{
	/**
	 * The Mission constructor call in query reads these columns by index in this order, so the two
	 * must change together.
	 */
	private static final String[] COLUMNS = { "id", "game_id", "badge_id", "xp", "coins", "award_dialog_title",
			"award_dialog_subtitle", "award_dialog_description", "icon", "completed" };

	private final IConsoleStorageProvider mStorageProvider;

	@Inject
	public MissionRepositoryImpl(IConsoleStorageProvider storageProvider)
	{
		mStorageProvider = storageProvider;
	}

	@Override
	public List<Mission> getAll() throws IOException
	{
		return query(null, null);
	}

	@Override
	public Mission get(long id) throws IOException
	{
		List<Mission> missions = query("id = ?", new String[] { Long.toString(id) });
		// id is the primary key, so at most one row matches.
		return missions.isEmpty() ? null : missions.get(0);
	}

	private List<Mission> query(String selection, String[] selectionArgs) throws IOException
	{
		List<Mission> missions = new ArrayList<Mission>();
		IDatabaseSession session = mStorageProvider.getReadableSession();
		Cursor cur = null;
		try {
			cur = session.getDatabase().query(AppRepositoryHelper.TABLE_MISSIONS, COLUMNS, selection, selectionArgs,
					null, null, "id");
			while (cur.moveToNext()) {
				missions.add(new Mission(cur.getLong(0), cur.getString(1), cur.getString(2), cur.getInt(3),
						cur.getInt(4), cur.getString(5), cur.getString(6), cur.getString(7),
						cur.isNull(8) ? null : cur.getBlob(8), cur.getInt(9) != 0));
			}
			return missions;
		} catch (SQLException e) {
			throw new IOException("could not read missions", e);
		} finally {
			// The cursor is closed before the session, and the session is still closed if closing
			// the cursor throws.
			try {
				if (cur != null) {
					cur.close();
				}
			} finally {
				session.close();
			}
		}
	}
}
