/*
 * Creates and opens the console's single SQLite database file and hands out sessions on it to the
 * repositories. On first open, onCreate builds all three tables in schema version 1. A session
 * wraps the database that the helper keeps open, so closing the session only drops its reference.
 */
package norrolio.gameconsole.core.repositories;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.inject.Inject;

/**
 * The console's one database: the games (AppRepository), the games' cloud variables
 * (CloudVariableRepositoryImpl) and the missions (MissionRepositoryImpl).
 */
public class AppRepositoryHelper extends SQLiteOpenHelper implements IConsoleStorageProvider
{
	private static final String DATABASE_NAME = "gameconsole.db";
	private static final int DATABASE_VERSION = 1;

	public static final String TABLE_APPLICATIONS = "Applications";
	public static final String TABLE_CLOUD_VARIABLES = "CloudVariables";
	public static final String TABLE_MISSIONS = "Missions";

	@Inject
	public AppRepositoryHelper(Context context)
	{
		// Taking the application context keeps the helper from holding on to a short-lived
		// activity or service.
		super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE " + TABLE_APPLICATIONS + " ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "external_id TEXT, "
				+ "name TEXT, "
				+ "package TEXT, "
				+ "description TEXT, "
				+ "categories TEXT, "
				+ "sort_order INTEGER, "
				+ "thumbnail BLOB, "
				+ "free INTEGER, "
				+ "state TEXT, "
				+ "apk_path TEXT, "
				+ "viewable INTEGER)");
		// The UNIQUE pair lets CloudVariableRepositoryImpl's replace overwrite the value for an
		// existing game and key instead of adding a second row.
		db.execSQL("CREATE TABLE " + TABLE_CLOUD_VARIABLES + " ("
				+ "game_id INTEGER NOT NULL, "
				+ "key TEXT NOT NULL, "
				+ "value REAL, "
				+ "UNIQUE (game_id, key))");
		// Mission ids are a plain INTEGER PRIMARY KEY without AUTOINCREMENT, and game_id is TEXT
		// here, while CloudVariables keeps it as an integer.
		db.execSQL("CREATE TABLE " + TABLE_MISSIONS + " ("
				+ "id INTEGER PRIMARY KEY, "
				+ "game_id TEXT, "
				+ "badge_id TEXT, "
				+ "xp INTEGER, "
				+ "coins INTEGER, "
				+ "award_dialog_title TEXT, "
				+ "award_dialog_subtitle TEXT, "
				+ "award_dialog_description TEXT, "
				+ "icon BLOB, "
				+ "completed INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	@Override
	public IDatabaseSession getReadableSession()
	{
		// On first use, either getter opens the file and runs onCreate if the database is new.
		return new Session(getReadableDatabase());
	}

	@Override
	public IDatabaseSession getWritableSession()
	{
		return new Session(getWritableDatabase());
	}

	/**
	 * The helper keeps the database open for every user, so closing a session leaves it open.
	 */
	private static class Session implements IDatabaseSession
	{
		private SQLiteDatabase mDatabase;

		Session(SQLiteDatabase database)
		{
			mDatabase = database;
		}

		@Override
		public SQLiteDatabase getDatabase()
		{
			return mDatabase;
		}

		@Override
		public void close()
		{
			mDatabase = null;
		}
	}
}
