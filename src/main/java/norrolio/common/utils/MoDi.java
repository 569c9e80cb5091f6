package norrolio.common.utils;

import android.content.Context;

import com.google.inject.Injector;

import roboguice.application.RoboApplication;

/**
 * Reaches the running application's RoboGuice injector (GameConsoleApplication's) from code that
 * Android creates itself: services, content providers and broadcast receivers.
 */
public class MoDi {
	private final Injector mInjector;

	private MoDi(Injector injector) {
		mInjector = injector;
	}

	public static MoDi getInjector(Context context) {
		return new MoDi(((RoboApplication) context.getApplicationContext()).getInjector());
	}

	public <T> T getInstance(Class<T> type) {
		return mInjector.getInstance(type);
	}
}
