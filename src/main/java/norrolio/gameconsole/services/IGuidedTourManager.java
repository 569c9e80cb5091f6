package norrolio.gameconsole.services;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

public interface IGuidedTourManager
{
	/**
	 * was the welcome wizard displayed
	 * @return true if displayed or the tour is disabled
	 */
	boolean wasWelcomeWizardDisplayed();
	/**
	 * set the welcome dialog as displayed
	 */
	void setWelcomeWizardDisplayed();
	/**
	 * was the award wizard displayed
	 * @return true if displayed or the tour is disabled
	 */
	boolean wasAwardWizardDisplayed();
	/**
	 * set the award wizard as displayed
	 */
	void setAwardWizardDisplayed();

	/**
	 * Returns one shared WebView attached to the given container, moving it out of any earlier
	 * container.
	 */
	WebView provideWebView( Context context, ViewGroup container );
	
	/**
	 * The next provideWebView then creates a new view.
	 */
	void releaseWebView();

}
