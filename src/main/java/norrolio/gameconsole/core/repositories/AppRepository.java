/*
 * Stores and reads games as rows of the Applications table, using sessions from the injected
 * storage provider. Every read goes through query, which maps each row with fromCursor and orders
 * rows by sort_order, then id; the single-game lookups take the first match, or null when nothing
 * matches. Writes build their row with toValues and open one writable session per call. They turn
 * a SQLException into an IOException and close the session on every path.
 */
package norrolio.gameconsole.core.repositories;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import norrolio.gameconsole.core.models.Application;

/**
 * The games the console knows, in the Applications table of the console's database.
 */
public class AppRepository implements IAppRepository
{
	/**
	 * fromCursor reads these columns by index in this order, so a column added here must also be
	 * read at the same position there.
	 */
	private static final String[] COLUMNS = { "id", "external_id", "name", "package", "description",
			"categories", "sort_order", "thumbnail", "free", "state", "apk_path", "viewable" };

	private final IConsoleStorageProvider mStorageProvider;
	/**
	 * Categories are kept as one JSON text column, and this Gson both writes and reads them.
	 */
	private final Gson mGson = new Gson();

	@Inject
	public AppRepository(IConsoleStorageProvider storageProvider)
	{
		mStorageProvider = storageProvider;
	}

	@Override
	public Application get(long id) throws IOException
	{
		return queryOne("id = ?", Long.toString(id));
	}

	@Override
	public List<Application> getAll() throws IOException
	{
		return query(null, null);
	}

	@Override
	public Application getByPackage(String packageName) throws IOException
	{
		return queryOne("package = ?", packageName);
	}

	@Override
	public Application getByExternalId(String externalId) throws IOException
	{
		return queryOne("external_id = ?", externalId);
	}

	@Override
	public Application create(Application app) throws IOException
	{
		ContentValues values = toValues(app);
		// An ID of 0 leaves id out, so the AUTOINCREMENT key picks the next one. A nonzero ID is
		// inserted as given, and if a row already has it the insert throws and surfaces as
		// IOException.
		if (app.getID() != 0) {
			values.put("id", app.getID());
		}
		IDatabaseSession session = mStorageProvider.getWritableSession();
		try {
			// The new row id is set on the caller's object as well as returned, so the argument
			// itself now carries its ID.
			app.setID(session.getDatabase().insertOrThrow(AppRepositoryHelper.TABLE_APPLICATIONS, null, values));
			return app;
		} catch (SQLException e) {
			throw new IOException("could not store " + app, e);
		} finally {
			session.close();
		}
	}

	@Override
	public void update(Application app) throws IOException
	{
		IDatabaseSession session = mStorageProvider.getWritableSession();
		try {
			// Every column but id is rewritten from the game; an ID with no row changes nothing
			// and raises no error.
			session.getDatabase().update(AppRepositoryHelper.TABLE_APPLICATIONS, toValues(app), "id = ?",
					new String[] { Long.toString(app.getID()) });
		} catch (SQLException e) {
			throw new IOException("could not update " + app, e);
		} finally {
			session.close();
		}
	}

	@Override
	public void delete(long id) throws IOException
	{
		IDatabaseSession session = mStorageProvider.getWritableSession();
		try {
			session.getDatabase().delete(AppRepositoryHelper.TABLE_APPLICATIONS, "id = ?",
					new String[] { Long.toString(id) });
		} catch (SQLException e) {
			throw new IOException("could not delete application " + id, e);
		} finally {
			session.close();
		}
	}

	private Application queryOne(String selection, String arg) throws IOException
	{
		List<Application> apps = query(selection, new String[] { arg });
		// When several rows match, for example two games with the same package, the one first by
		// sort_order, then id, is returned.
		return apps.isEmpty() ? null : apps.get(0);
	}

	private List<Application> query(String selection, String[] selectionArgs) throws IOException
	{
		List<Application> apps = new ArrayList<Application>();
		IDatabaseSession session = mStorageProvider.getReadableSession();
		Cursor cur = null;
		try {
			cur = session.getDatabase().query(AppRepositoryHelper.TABLE_APPLICATIONS, COLUMNS, selection,
					selectionArgs, null, null, "sort_order, id");
			while (cur.moveToNext()) {
				apps.add(fromCursor(cur));
			}
			return apps;
		} catch (SQLException e) {
			throw new IOException("could not read applications", e);
		} finally {
			// The nested finally closes the cursor first and still closes the session if closing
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

	private ContentValues toValues(Application app)
	{
		ContentValues values = new ContentValues();
		values.put("external_id", app.getExternalId());
		values.put("name", app.getName());
		values.put("package", app.getPackage());
		values.put("description", app.getDescription());
		values.put("categories", mGson.toJson(app.getCategories()));
		values.put("sort_order", app.getSortOrder());
		values.put("thumbnail", app.getThumbnail());
		values.put("free", app.isFree());
		// getState() must not be null because name() is called on it, and fromCursor reads the
		// text back with valueOf, so it must match a State constant.
		values.put("state", app.getState().name());
		// A null APK path is stored as SQL NULL rather than as text.
		values.put("apk_path", app.getAPKPath() == null ? null : app.getAPKPath().toString());
		values.put("viewable", app.isViewable());
		return values;
	}

	private Application fromCursor(Cursor cur)
	{
		Application app = new Application();
		app.setID(cur.getLong(0));
		app.setExternalId(cur.getString(1));
		app.setName(cur.getString(2));
		app.setPackage(cur.getString(3));
		app.setDescription(cur.getString(4));
		// The TypeToken keeps the list's element type at run time, so Gson rebuilds Category
		// objects rather than generic maps.
		app.setCategories(mGson.<ArrayList<Application.Category>>fromJson(cur.getString(5),
				new TypeToken<ArrayList<Application.Category>>() {}.getType()));
		app.setSortOrder(cur.getInt(6));
		app.setThumbnail(cur.isNull(7) ? null : cur.getBlob(7));
		// Booleans are stored as INTEGER 1 or 0, and any non-zero value reads back as true.
		app.setFree(cur.getInt(8) != 0);
		app.setState(Application.State.valueOf(cur.getString(9)));
		app.setAPKPath(cur.getString(10));
		app.setViewable(cur.getInt(11) != 0);
		return app;
	}
}
