/*
 * Base for controllers; holds the navigation manager given at construction, for subclasses to open
 * screens.
 */
package norrolio.common.mvc;

public abstract class BaseController {
	private final INavigationManager mNavigation;

	protected BaseController(INavigationManager navigation) {
		mNavigation = navigation;
	}

	protected INavigationManager getNavigation() {
		return mNavigation;
	}
}
