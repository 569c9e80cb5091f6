package norrolio.common.mvc;

import android.os.Bundle;

/**
 * Opens the console's screens by the names they are registered under.
 */
public interface INavigationManager {
	void registerView(String name, Class<?> viewClass);

	/**
	 * Opens the screen registered as name from the screen from; from gets requestCode's result.
	 */
	void showView(IView from, int requestCode, String name);

	/**
	 * As showView(from, requestCode, name); the opened screen reads data with getLaunchData.
	 */
	void showView(IView from, int requestCode, String name, Bundle data);

	/**
	 * Opens the screen registered as name, from no screen.
	 */
	void showView(int requestCode, String name);

	/**
	 * The data the screen was opened with; null when none.
	 */
	Bundle getLaunchData(IView view);
}
