/*
 * Award wizard view with three pages, indexed 0 to 2 as XP, coins and more. Listeners are told
 * about next, back and completion.
 */
package norrolio.gameconsole.views;

import norrolio.common.mvc.IView;

public interface IGTAwardDialogView extends IView {
	
	int XP_SCREEN_INDEX = 0;
	int COINS_SCREEN_INDEX = 1;
	int MORE_SCREEN_INDEX = 2;
	
	void showNext();
	
	void showPrevious();
	
	/**
	 * Compare the result with the *_SCREEN_INDEX constants.
	 */
	int getCurrentViewIndex();

	void addListener(Listener listener);

	void removeListener(Listener listener);

	interface Listener {
		void onNextClicked();
		void onBackClicked();
		void onWizardCompleted();
	}
}
