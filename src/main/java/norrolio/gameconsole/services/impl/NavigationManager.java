/*
 * Maps screen names to Activity classes and starts them. registerView fills the map; showView
 * looks the name up under the same lock and starts the Activity either from the calling Activity
 * for a result or from the application context in a new task. getLaunchData reads the extras back
 * on the started side.
 */
package norrolio.gameconsole.services.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import norrolio.common.mvc.INavigationManager;
import norrolio.common.mvc.IView;

import roboguice.util.Ln;

/**
 * Screens are Activities registered under a name. A screen opened from an Activity is started for a
 * result; the launch data travels as the Intent's extras.
 */
public class NavigationManager implements INavigationManager {
	private final Context mContext;
	private final Map<String, Class<?>> mViews = new HashMap<String, Class<?>>();

	@Inject
	public NavigationManager(Context context) {
		// Holds the application context, so the manager keeps no activity alive.
		mContext = context.getApplicationContext();
	}

	@Override
	public synchronized void registerView(String name, Class<?> viewClass) {
		mViews.put(name, viewClass);
	}

	@Override
	public void showView(IView from, int requestCode, String name) {
		showView(from, requestCode, name, null);
	}

	@Override
	public void showView(int requestCode, String name) {
		showView(null, requestCode, name, null);
	}

	@Override
	public void showView(IView from, int requestCode, String name, Bundle data) {
		Class<?> viewClass;
		synchronized (this) {
			viewClass = mViews.get(name);
		}
		if (viewClass == null) {
			// An unregistered name throws instead of doing nothing.
			throw new IllegalArgumentException("No view is registered as " + name);
		}
		Ln.d("showing view %s (%s)", name, viewClass.getName());

		// A null or non-Activity view takes the else path: requestCode is not used and no result
		// comes back.
		if (from instanceof Activity) {
			Activity activity = (Activity) from;
			Intent intent = new Intent(activity, viewClass);
			if (data != null) {
				intent.putExtras(data);
			}
			activity.startActivityForResult(intent, requestCode);
		} else {
			Intent intent = new Intent(mContext, viewClass);
			// NEW_TASK is needed to start an Activity from a non-Activity context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (data != null) {
				intent.putExtras(data);
			}
			mContext.startActivity(intent);
		}
	}

	@Override
	public Bundle getLaunchData(IView view) {
		if (view instanceof Activity) {
			// Null when the screen was started without extras.
			return ((Activity) view).getIntent().getExtras();
		}
		return null;
	}
}
