/*
 * Lets games read and write cloud variables kept in the console's cloud-variables table. A static
 * UriMatcher maps "cloud/<package>" and "shared_cloud[/name]" paths to codes, and query, insert
 * and bulkInsert dispatch on those codes to per-app or shared handlers. Per-app variables use the
 * game_id of the Application found by package name, and shared ones use REMOTE_GAME_ID. Each name
 * is turned into its stored key through SocialService.getGameVarKey. Reads open a readable storage
 * session and copy rows into a MatrixCursor before closing the database cursor and the session.
 */
package norrolio.gameconsole.services.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import norrolio.common.utils.AndroidUtils;
import norrolio.common.logger.L;
import roboguice.util.Ln;
import norrolio.common.utils.MoDi;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.AppRepositoryHelper;
import norrolio.gameconsole.core.repositories.ICloudVariableRepository;
import norrolio.gameconsole.core.repositories.IConsoleStorageProvider;
import norrolio.gameconsole.core.repositories.IDatabaseSession;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.impl.SocialService;

public class PersistentDataContentProvider extends ContentProvider {
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	private static final String CONTENT_URI_PREFIX = "content://norrolio.gameconsole.services.contentprovider.persistent";
	/**
	 * Taken from the same prefix used to build returned URIs, so matched and returned URIs share
	 * one authority.
	 */
	private static final String AUTHORITY = Uri.parse(CONTENT_URI_PREFIX).getAuthority();

	// game id under which shared cloud vars are stored
	private static final String SHARED_INTERNAL_APP_ID = "INTERNAL SHARED APP ID";
	/**
	 * Used both as the game_id column value for shared variables and as the ID of the Application
	 * built in bulkInsertSharedCloudVars.
	 */
	public static final int REMOTE_GAME_ID = -17978438;

	private static final int CLOUD_VARS = 1;
	private static final int APP_CLOUD_VARS = 2;
	private static final int CLOUD_VAR = 3;
	private static final int SHARED_VAR = 4;
	private static final int SHARED_VARS = 5;


	static {
		// "*" matches exactly one path segment, so "shared_cloud/x" is SHARED_VAR and "cloud/a/b"
		// is CLOUD_VAR, while "cloud/a/b/c" gets NO_MATCH.
		sURIMatcher.addURI(AUTHORITY, "shared_cloud", SHARED_VARS);
		sURIMatcher.addURI(AUTHORITY, "shared_cloud/*", SHARED_VAR);

		sURIMatcher.addURI(AUTHORITY, "cloud", CLOUD_VARS);
		sURIMatcher.addURI(AUTHORITY, "cloud/*", APP_CLOUD_VARS);
		sURIMatcher.addURI(AUTHORITY, "cloud/*/*", CLOUD_VAR);
	}


	private ICloudVariableRepository mCloudVarRepo;
	private IAppManager mAppManager;
	private IConsoleStorageProvider mStorageProvider;

	@Override
	public boolean onCreate() {
		MoDi injector = MoDi.getInjector(
				getContextProxy().getApplicationContext());
		mCloudVarRepo = injector.getInstance(ICloudVariableRepository.class);
		mAppManager = injector.getInstance(IAppManager.class);
		mStorageProvider = injector.getInstance(IConsoleStorageProvider.class);

		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Ln.d("got query for URI: %s", uri);

		// check the URI pattern
		Cursor retCursor = null;
		// Only APP_CLOUD_VARS and SHARED_VAR can be read; the other codes, though getType knows
		// them, return a null cursor. For "cloud/abc" the last segment "abc" is taken as the
		// package name.
		switch (sURIMatcher.match(uri)) {
		case APP_CLOUD_VARS:
			retCursor = queryCloudVars(uri.getLastPathSegment());
			break;
		case SHARED_VAR:
			retCursor = querySharedVar(uri.getLastPathSegment());
		    break;
		default:
			Ln.d("Unknown URI: %s", uri);
			break;
		}

		return retCursor;
	}

	@Override
	public String getType(Uri uri) {
		String retVal = null;
		switch (sURIMatcher.match(uri))
		{
		case CLOUD_VARS:
			retVal = "vnd.android.cursor.dir/vnd.norrolio.cloud_vars";
			break;
		case APP_CLOUD_VARS:
			retVal = "vnd.android.cursor.dir/vnd.norrolio.app_cloud_vars";
			break;
		case CLOUD_VAR:
			retVal = "vnd.android.cursor.item/vnd.norrolio.cloud_var";
			break;
		case SHARED_VAR:
			retVal = "vnd.android.cursor.item/vnd.norrolio.shared_cloud_var";
			break;
		case SHARED_VARS:
			retVal = "vnd.android.cursor.dir/vnd.norrolio.shared_cloud_vars";
			break;
		default:
			Ln.d("Unknown URI: %s", uri);
			break;
		}
		return retVal;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int retVal = 0;
		// Per-app writes take the package from the URI, and shared writes use the bare
		// "shared_cloud" path with no name. Unmatched URIs return 0.
		switch (sURIMatcher.match(uri)) {
		case APP_CLOUD_VARS:
			retVal = bulkInsertCloudVars(uri.getLastPathSegment(), values);
			break;
		case SHARED_VARS:
			retVal = bulkInsertSharedCloudVars(values);
			break;
		default:
			Ln.d("Unknown URI: %s", uri);
			break;
		}

		return retVal;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri retVal = null;
		// Only SHARED_VAR is accepted, but the variable name comes from the "name" value, not from
		// the URI's last segment.
		switch (sURIMatcher.match(uri)) {
		case SHARED_VAR:
			retVal = replaceSharedVars(values);
			break;
		default:
			Ln.d("Unknown URI: %s", uri);
			break;
		}
		return retVal;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
	
	/**
	 * onCreate reaches the context through this method, so a subclass can supply a different one.
	 */
	protected Context getContextProxy() {
		return getContext();
	}

	/**********************************
	 * CloudVars Related functionality
	 **********************************/
	private int bulkInsertCloudVars(String appPackage, ContentValues[] values) {
		int retVal = 0;

		// first we get the application to update
		Application app = null;
		try {
			// A failed lookup is logged and, like an unknown package, returns 0 without touching
			// the repository.
			app = mAppManager.getLocalRepository().getByPackage(appPackage);
		} catch (IOException e) {
			L.e(e, "Can't load application for package name: %s", appPackage);
		}

		if (null != app) {
			// second we perform the action
			retVal = mCloudVarRepo.bulkUpdate(app, varContentValuesToMap(values));
		}

		return retVal;
	}


	private int bulkInsertSharedCloudVars(ContentValues[] values) {
		int retVal = 0;

		// first we create the shared game id
		Application sharedApp = new Application();
		// This Application is not looked up; its ID is set to REMOTE_GAME_ID so bulkUpdate
		// receives the same id that querySharedVar and replaceSharedVars use for shared rows.
		sharedApp.setExternalId(SHARED_INTERNAL_APP_ID);
		sharedApp.setID(REMOTE_GAME_ID);

		//second we update
		retVal = mCloudVarRepo.bulkUpdate(sharedApp, varContentValuesToMap(values));

		return retVal;
	}


	private Map<String, Float> varContentValuesToMap(ContentValues[] values) {
		Map<String, Float> updated = new HashMap<String, Float>();
		// Each entry needs "name" and "value"; getAsFloat gives null when the value is missing or
		// cannot be converted. Entries whose names map to the same key collapse, and the later one
		// wins.
		for (ContentValues insert: values) {
			updated.put(SocialService.getGameVarKey(insert.getAsString("name")),
					insert.getAsFloat("value"));
		}

		return updated;
	}

	private Cursor queryCloudVars(String appPackage) {
		Cursor cur = null;
		IDatabaseSession session = null;
		MatrixCursor result = null;
		Application app = null;

		try {
			// first we get the application
			app = mAppManager.getLocalRepository().getByPackage(appPackage);
		} catch (IOException e) {
			L.e(e, "Can't load application for package name: %s", appPackage);
		}

		// When no application was found, the method returns null without opening a session.
		if (null != app) {
			try {
				// second we get the cloud vars for the specific app
				session = mStorageProvider.getReadableSession();
				SQLiteDatabase db = session.getDatabase();
				// The app ID is bound as a string argument, e.g. "game_id = ?" with ["42"].
				cur = db.query(
					/*table:*/ AppRepositoryHelper.TABLE_CLOUD_VARIABLES,
					/*Columns*/new String[]{"key", "value"},
					/*where*/ AndroidUtils.usFormat("%s = ?", "game_id"), 
					/*args*/ new String[]{Long.toString(app.getID())},
					/*groupby*/ null, 
					/*having*/ null, 
					/*sort*/ null);

				// if nothing was returned, we return null rather
				// than an empty cursor
				if (null == cur) {
					return null;
				}
				// getColumnIndexOrThrow throws IllegalArgumentException for an absent column, and
				// the finally block still closes the cursor and the session.
				int nameColIndex = cur
				.getColumnIndexOrThrow("key");
				int valueColIndex = cur
				.getColumnIndexOrThrow("value");

				// Rows are copied into an in-memory MatrixCursor because the database cursor and
				// the session are closed before returning. The stored key goes into the "name"
				// column as is.
				result = new MatrixCursor(
						new String[] { "name",
						"value" });

				// iterate through the cloud vars and add them to the matrix cursor
				for (cur.moveToFirst(); cur.isAfterLast() == false; cur
				.moveToNext()) {
					result.newRow().add(cur.getString(nameColIndex))
					.add(cur.getFloat(valueColIndex));
				}
			}
			finally
			{
				// The finally blocks are nested so the session is closed even when closing the
				// cursor throws.
				try {
					if (null != cur) { cur.close(); }
				} finally {
					if (null != session){session.close();}
				}
			}
		}
		return result;
	}


	/**********************************
	 * Shared Var Related functionality
	 **********************************/
	private Cursor querySharedVar(String varName) {
		Cursor cur = null;
		IDatabaseSession session = null;
		MatrixCursor result = null;

		Ln.d("querySharedVar(\"%s\") [%s]", varName, Integer.toString(REMOTE_GAME_ID));
		try {
			// we get the shared var
			session = mStorageProvider.getReadableSession();
			SQLiteDatabase db = session.getDatabase();
			// Matches on both the shared game id and the transformed key, so a name is looked up
			// exactly as replaceSharedVars stored it.
			cur = db.query(
					/* table: */ AppRepositoryHelper.TABLE_CLOUD_VARIABLES,
					/* Columns */ new String[] { "value" },
					/* where */"" +
							"game_id" + " = ? " +
							"AND " +
							"key" + " = ?",
					/* args */ new String[] {
							Integer.toString(REMOTE_GAME_ID),
							SocialService.getGameVarKey(varName) },
					/* groupby */ null,
					/* having */ null,
					/* sort */ null);

			// if nothing was returned, we return null
			if (null == cur) {
				Ln.d("no cursor at all", varName);
				return result;
			}
			
			int valueColIndex = cur
			.getColumnIndexOrThrow("value");

			// A missing variable gives this empty cursor rather than null; null comes back only
			// when the database returned no cursor.
			result = new MatrixCursor(new String[] { "value" });

			// check that we actually got the var
			if (cur.moveToFirst()) {
				// Only the first matching row is read.
				result.newRow().add(cur.getFloat(valueColIndex));
			} else {
				Ln.d("Empty cursor");
			}
		}
		finally{
			try {
				if (cur != null) {
					cur.close();
				}
			} finally {
				if (session != null) {
					session.close();
				}
			}
		}

		return result;
	}

	private Uri replaceSharedVars(ContentValues values) {
		Uri retUri = null;

		IDatabaseSession session = null;
		Cursor cur = null;
		try{
			// we write the shared var
			session = mStorageProvider.getWritableSession();
			SQLiteDatabase db = session.getDatabase();
			String name = values.getAsString("name");

			ContentValues initialValues = new ContentValues();
			initialValues.put("game_id", REMOTE_GAME_ID);
			initialValues.put("key", SocialService.getGameVarKey(name));
			// The value is stored as the string form of the caller's "value" entry.
			initialValues.put("value", values.getAsString("value"));

			// SQLiteDatabase.replace inserts the row, or replaces an existing row that conflicts
			// with it on a unique constraint.
			db.replace(AppRepositoryHelper.TABLE_CLOUD_VARIABLES, null, initialValues);

			Uri contentUri = Uri.parse(CONTENT_URI_PREFIX);
			// The returned URI, "shared_cloud/<name>", matches SHARED_VAR, so the caller can use
			// it to query the value back.
			retUri = Uri.withAppendedPath(contentUri, "shared_cloud" + "/" + name);
		}
		finally{
			try {
				if (cur != null) {
					cur.close();
				}
			} finally {
				if (session != null) {
					session.close();
				}
			}
		}

		return retUri;
	}
}
