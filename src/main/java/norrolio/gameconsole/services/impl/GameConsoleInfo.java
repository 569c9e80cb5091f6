/*
 * Gives access to this app's package details and its debuggable flag. The flag is read from the
 * application info once, in the constructor. getInfo looks the package up on every call and, when
 * the package manager cannot find it, logs the error and returns null.
 */
package norrolio.gameconsole.services.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.inject.Inject;

import norrolio.gameconsole.services.IGameConsoleInfo;

import roboguice.util.Ln;

public class GameConsoleInfo implements IGameConsoleInfo {

	private Context mContext;
	private boolean mIsDebuggable;
	
	@Inject
	public GameConsoleInfo(Context context) {
		mContext = context;
		int flags = mContext.getApplicationInfo().flags;
		mIsDebuggable = (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	@Override
	public PackageInfo getInfo() {
		PackageInfo info;
		try {
			info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Ln.e("Could not find requested package", e);
			info = null;
		}
		return info;
	}

	@Override
	public boolean isDebuggable() {
		return mIsDebuggable;
	}
	
	
}
