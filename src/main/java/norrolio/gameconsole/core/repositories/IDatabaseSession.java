package norrolio.gameconsole.core.repositories;

import android.database.sqlite.SQLiteDatabase;

/**
 * A use of the console's database; close it when done.
 */
public interface IDatabaseSession
{
	SQLiteDatabase getDatabase();

	void close();
}
