package norrolio.gameconsole.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import java.util.Map;

/**
 * The game's view of the installed Game Console: whether it is there and in which version, and
 * its content providers (bootstrap state, player level and XP, cloud variables).
 */
public class SocialService2 {

	/** The first console version whose service and providers games may use. */
	public static final int MIN_COMPATIBLE_VERSION = 8;

	static final Uri BOOTSTRAP_URI = Uri.parse("content://norrolio.gameconsole.services.contentprovider.bootstrap/is_bootstrapped");
	static final Uri PERSISTENT_URI = Uri.parse("content://norrolio.gameconsole.services.contentprovider.persistent");
	private static final String PLAYER_LEVEL_VAR = "player_level";
	private static final String PLAYER_XP_VAR = "player_xp";

	private final Context mContext;

	public SocialService2(Context context) {
		mContext = context;
	}

	private PackageInfo getConsolePackage() {
		try {
			return mContext.getPackageManager().getPackageInfo(SocialServiceFactory.CONSOLE_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public boolean isServiceInstalled() {
		return getConsolePackage() != null;
	}

	/** The console's version code, or -1 when it is not installed. */
	public int getServiceVersion() {
		PackageInfo info = getConsolePackage();
		return info == null ? -1 : info.versionCode;
	}

	private void checkCompatible() throws NoServiceInstalledException, IncompatibleServiceVersionException {
		int version = getServiceVersion();
		if (version < 0) {
			throw new NoServiceInstalledException("The Game Console is not installed");
		}
		if (version < MIN_COMPATIBLE_VERSION) {
			throw new IncompatibleServiceVersionException("Game Console version " + version + " is older than " + MIN_COMPATIBLE_VERSION);
		}
	}

	public boolean isServiceBootstrapped() throws NoServiceInstalledException, IncompatibleServiceVersionException {
		checkCompatible();
		Cursor cursor = mContext.getContentResolver().query(BOOTSTRAP_URI, new String[] { "is_bootstrapped" }, null, null, null);
		if (cursor == null) {
			return false;
		}
		try {
			return cursor.moveToFirst() && cursor.getInt(0) == 1;
		} finally {
			cursor.close();
		}
	}

	public int getPlayerLevel() throws NoServiceInstalledException, IncompatibleServiceVersionException {
		return (int) querySharedVariable(PLAYER_LEVEL_VAR);
	}

	public int getPlayerXp() throws NoServiceInstalledException, IncompatibleServiceVersionException {
		return (int) querySharedVariable(PLAYER_XP_VAR);
	}

	/** A shared cloud variable of the console; 0 when it holds none. */
	private float querySharedVariable(String name) throws NoServiceInstalledException, IncompatibleServiceVersionException {
		checkCompatible();
		Uri uri = Uri.withAppendedPath(PERSISTENT_URI, "shared_cloud/" + name);
		Cursor cursor = mContext.getContentResolver().query(uri, new String[] { "value" }, null, null, null);
		if (cursor == null) {
			return 0;
		}
		try {
			return cursor.moveToFirst() ? cursor.getFloat(0) : 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Stores the game's cloud variables in the console, or the shared ones when shared is set.
	 */
	public void setAllCloudVariables(Map<String, Float> variables, boolean shared) throws NoServiceInstalledException {
		if (!isServiceInstalled()) {
			throw new NoServiceInstalledException("The Game Console is not installed");
		}
		ContentValues[] rows = new ContentValues[variables.size()];
		int i = 0;
		for (Map.Entry<String, Float> variable : variables.entrySet()) {
			rows[i] = new ContentValues();
			rows[i].put("name", variable.getKey());
			rows[i].put("value", variable.getValue());
			i++;
		}
		String path = shared ? "shared_cloud" : "cloud/" + mContext.getPackageName();
		mContext.getContentResolver().bulkInsert(Uri.withAppendedPath(PERSISTENT_URI, path), rows);
	}
}
