/*
 * View contract for the award dialog. A presenter fills in the title, texts, XP, coins and image,
 * chooses the confirm button's look and which level-up buttons are enabled, and hears clicks
 * through registered listeners.
 */
package norrolio.gameconsole.views;

import android.graphics.Bitmap;

import norrolio.common.mvc.IView;

public interface IAwardDialogView extends IView {
	public enum ConfirmButtonState {
		Next,
		Close
	}
	
	/**
	 * Bit flags that are ORed together for setAwardDialogButtonState. For example, MORE | CLOSE
	 * gives 5, which enables More and Close but not Share.
	 */
	public static final int MORE = 0x1;
	public static final int SHARE = 0x2;
	public static final int CLOSE = 0x4;

	/**
	 * Each of the four callbacks matches one kind of button the dialog can show.
	 */
	public interface Listener {
		void onNextOrCloseButtonClicked();

		void onXButtonClicked();

		void onMoreButtonClicked();

		void onShareButtonClicked();
	}

	void setMessageFields(String title, String subTitle, String bodyText,
			int amountOfXPUserEarned, Bitmap image, int backgroundDrawableResId);

	void setConfirmButtonState(ConfirmButtonState buttonState);
	
	void addListener(Listener listener);

	void removeListener(Listener listener);

	void setVisibility(int visibility);

	void setConfirmButtonVisibility(int visibility);
	
	void setMessageFieldsWhenLevelUp(int newLevel, String levelName,
			Bitmap bitmapName);

	void setMissionDialogCoins(int baseCoins, int coinBonus, int levelBonus);

	void setLevelUpBonusCoins(int coins);

	void setAwardDialogButtonState(int buttonState);
}
