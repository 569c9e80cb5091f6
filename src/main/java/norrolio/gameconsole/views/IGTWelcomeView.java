/*
 * Welcome view paged forward and back. Listeners are told about next, back and a demo game launch.
 */
package norrolio.gameconsole.views;

import norrolio.common.mvc.IView;

public interface IGTWelcomeView extends IView {
	
	void showNext();
	
	void showPrevious();
	
	void addListener(Listener listener);
	
	void removeListener(Listener listener);
	
	interface Listener {
		void onNextClicked();
		void onBackClicked();
		void onDemoGameLaunched();
	}

}
