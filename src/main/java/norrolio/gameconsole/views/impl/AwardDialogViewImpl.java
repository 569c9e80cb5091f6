/*
 * Implements the award dialog over an inflated layout. setRootLayout must be called first: it
 * looks up every child view, wires click handling and enables all three level-up buttons. The
 * widgets fall into a mission group and a level-up group. The coin setters each show their own
 * group and hide the other, so whichever runs last decides what is on screen. Clicks are matched
 * against the known buttons and passed to every registered listener while the list's monitor is
 * held.
 */
package norrolio.gameconsole.views.impl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import norrolio.common.mvc.BaseView;
import norrolio.gameconsole.services.R;
import norrolio.gameconsole.views.IAwardDialogView;

public class AwardDialogViewImpl extends BaseView implements IAwardDialogView, View.OnClickListener {

	/**
	 * Listeners are notified in the order they were added. Duplicates are kept, so a listener
	 * added twice gets each event twice, and remove drops only one copy.
	 */
	protected List<IAwardDialogView.Listener> mListeners = new ArrayList<IAwardDialogView.Listener>();

	/**
	 * The mission group's confirm button. setConfirmButtonState switches its drawable between Next
	 * and Close.
	 */
	private ImageButton mOKorCloseButton;
	private ImageButton mXButton;
	private TextView mTitleTextView;
	private TextView mSubTitleTextView;
	private TextView mBodyTextView;
	private TextView mMissionCompletedCoinValueTextView;
	private TextView mLevelupBonusCoinsText;
	
	private ImageView mImage;
	private TextView mXpValueTextView;
	private View mRootLayout;
	private View mXpIcon;
	private View mMissionCompletedCoinImage;
	private View mXpText;

	private Button mLevelUpMoreButton;
	private Button mLevelUpShareButton;
	private Button mLevelUpCloseButton;
	
	private View mLevelUpCoinsIcon;
	private View mLevelUpCoinsBonusTitle;
	private View mLevelUpButtonsContainer;
	private View mBackground;


	@Override
	public void setRootLayout(View rootLayout) {
		mRootLayout = rootLayout;
		initView();
	}

	/**
	 * Each lookup assumes the layout has that id. A missing id leaves the field null, and the
	 * first call on that field fails; for the five buttons, that happens in the setOnClickListener
	 * calls below.
	 */
	private void initView() {
		mOKorCloseButton = (ImageButton) mRootLayout
				.findViewById(norrolio.gameconsole.services.R.id.ad_close_ok_Btn);
		mXButton = (ImageButton) mRootLayout
				.findViewById(norrolio.gameconsole.services.R.id.ad_x_btn);
		mTitleTextView = (TextView) mRootLayout
				.findViewById(norrolio.gameconsole.services.R.id.ad_title);
		mSubTitleTextView = (TextView) mRootLayout
				.findViewById(norrolio.gameconsole.services.R.id.ad_sub_title);
		mBodyTextView = (TextView) mRootLayout
				.findViewById(norrolio.gameconsole.services.R.id.ad_bodyText);
		mImage = (ImageView) mRootLayout
				.findViewById(norrolio.gameconsole.services.R.id.ad_img);
		mXpValueTextView = (TextView) mRootLayout
				.findViewById(norrolio.gameconsole.services.R.id.ad_xp_value);
		mMissionCompletedCoinValueTextView = (TextView) mRootLayout
				.findViewById(norrolio.gameconsole.services.R.id.ad_coin_value);
		mMissionCompletedCoinImage = mRootLayout.findViewById(R.id.ad_coin_img);
		mXpIcon = mRootLayout.findViewById(norrolio.gameconsole.services.R.id.ad_xp_img);
		mXpText = mRootLayout.findViewById(norrolio.gameconsole.services.R.id.ad_xp_text);

		mLevelUpMoreButton = (Button) mRootLayout.findViewById(norrolio.gameconsole.services.R.id.levelup_more_button);
		mLevelUpShareButton = (Button) mRootLayout.findViewById(norrolio.gameconsole.services.R.id.levelup_share_button);
		mLevelUpCloseButton = (Button) mRootLayout.findViewById(norrolio.gameconsole.services.R.id.levelup_close_button);
		mLevelupBonusCoinsText = (TextView) mRootLayout.findViewById(norrolio.gameconsole.services.R.id.levelup_coins_bonus_text);
		mLevelUpCoinsIcon = mRootLayout.findViewById(norrolio.gameconsole.services.R.id.levelup_coins_icon);
		mLevelUpCoinsBonusTitle = mRootLayout.findViewById(norrolio.gameconsole.services.R.id.levelup_coins_bonus_title);
		mLevelUpButtonsContainer = mRootLayout.findViewById(norrolio.gameconsole.services.R.id.levelup_buttons_container);
		
		mBackground = mRootLayout.findViewById(norrolio.gameconsole.services.R.id.award_dialog_background);
		
		mOKorCloseButton.setOnClickListener(this);
		mXButton.setOnClickListener(this);
		mLevelUpCloseButton.setOnClickListener(this);
		mLevelUpMoreButton.setOnClickListener(this);
		mLevelUpShareButton.setOnClickListener(this);
		// A freshly laid-out dialog starts with More, Share and Close enabled; callers narrow this
		// afterwards through setAwardDialogButtonState.
		setAwardDialogButtonState(MORE| SHARE | CLOSE);	//enable All buttons
	}

	@Override
	public void setConfirmButtonVisibility(int visibility) {
		this.mOKorCloseButton.setVisibility(visibility);
	}

	@Override
	public void setConfirmButtonState(ConfirmButtonState buttonState) {
		// Only this method and the level-up setter check the precondition. The other setters also
		// need setRootLayout called first, because their fields are set there.
		if (this.mRootLayout == null) {
			throw new IllegalStateException("You must call setRootLayout() prior to using this method.");
        }
		
		Resources res = mRootLayout.getContext().getResources();
		if (buttonState == ConfirmButtonState.Next) {
			mOKorCloseButton.setBackgroundDrawable(res.getDrawable(norrolio.gameconsole.services.R.drawable.ad_next_btn_background));
		} else {
			mOKorCloseButton.setBackgroundDrawable(res.getDrawable(norrolio.gameconsole.services.R.drawable.ad_close_btn_background));
		}
	}

	@Override
	public void setMessageFieldsWhenLevelUp(int newLevel, String levelName, Bitmap icon) {
		if (this.mRootLayout == null) {
			throw new IllegalStateException("You must call setRootLayout() prior to using this method.");
        }
		Resources res = mRootLayout.getContext().getResources();
		String title = res.getString(norrolio.gameconsole.services.R.string.level_up_title);
		// newLevel and levelName are each formatted into their own string resource.
		String subTitle = String.format(res.getString(norrolio.gameconsole.services.R.string.level_up_sub_title), newLevel);
		String description = String.format(res.getString(norrolio.gameconsole.services.R.string.level_up_description), levelName);
		
		// Passes 0 XP and the level-up background. This sets content only; which widgets are
		// visible is decided by setLevelUpBonusCoins or setMissionDialogCoins.
		setMessageFields(title, subTitle, description, 0, icon, norrolio.gameconsole.services.R.drawable.ad_dialog_area_short_level_up);
	}

	@Override
	public void setMessageFields(String title, 
			String subTitle,
			String description, 
			int XPAddedToUser,
			Bitmap icon, 
			int backgroundDrawableResId) {
		mTitleTextView.setText(title);
		mSubTitleTextView.setText(subTitle);
		mBodyTextView.setText(description);
		mXpValueTextView.setText(String.valueOf(XPAddedToUser));
		// A null icon keeps whatever bitmap was shown before, so a reused dialog can still display
		// an earlier image.
		if (icon != null) {
			mImage.setImageBitmap(icon);
		}
		
		//Sets the backgound AKA the coins and image holder.
		int bgDrawable = backgroundDrawableResId == 0 ? norrolio.gameconsole.services.R.drawable.ad_dialog_area_short : backgroundDrawableResId;
		// A resource id of 0 selects the default short area. Any other id, such as the level-up
		// one, is used unchanged.
		mBackground.setBackgroundResource(bgDrawable);
	}

	@Override
	public void setMissionDialogCoins(int baseCoins, int bonusCoins, int currentUserLevel) {
		// Base coins are grouped with the default locale's NumberFormat and wrapped in bold tags;
		// for example, 12500 becomes a bold "12,500" in an English locale.
		StringBuilder message = new StringBuilder(String.format("<b>%s</b>", NumberFormat.getInstance().format(baseCoins)));
		
		// Any non-zero bonus is appended, negative ones included. The resource format receives the
		// formatted bonus first and the third parameter second; for example, base 100 and bonus 20
		// give "<b>100</b> " followed by the formatted bonus text.
		if (bonusCoins != 0) {
			final String format = mRootLayout.getContext().getResources().getString(norrolio.gameconsole.services.R.string.award_dialog_coins_bonus);
			message.append(" ").append(String.format(format, NumberFormat.getInstance().format(bonusCoins), currentUserLevel));
		}
		
		// Html.fromHtml turns the bold tags into styled text.
		mMissionCompletedCoinValueTextView.setText(Html.fromHtml(message.toString()));
		// Shows the mission group and hides the level-up group. Coin widgets appear only when
		// baseCoins is above 0, so a base of 0 hides the coin line even if a bonus was appended.
		setMissionCompletedItemsVisibility(true, baseCoins, true);
	}
	
	/**
	 * Hides the mission group, confirm button included, and shows the level-up buttons. The bonus
	 * coin row appears only for a positive count; for example, 0 keeps the buttons but hides the
	 * coin text, icon and title.
	 */
	public void setLevelUpBonusCoins(int coins) {
		setLevelUpItemsVisibility(true, coins, true);
		
		String format = mRootLayout.getContext().getResources().getString(norrolio.gameconsole.services.R.string.levelup_coins_bonus_text);
		// The text is set even when the row is hidden.
		mLevelupBonusCoinsText.setText(String.format(format, coins));
	}
	
	public synchronized void addListener(
			IAwardDialogView.Listener listener) {
		mListeners.add(listener);
	}

	public synchronized void removeListener(
			IAwardDialogView.Listener listener) {
		mListeners.remove(listener);
	}

	/**
	 * When the last flag is true, the mission group is hidden first. The nested call passes false,
	 * so the two helpers never call each other back and forth.
	 */
	private void setLevelUpItemsVisibility(boolean setAllLevelUpVisibility, int levelBonusCoins, boolean setOtherItemsVisibility) {
		if (setOtherItemsVisibility) {
			setMissionCompletedItemsVisibility(false, 0, false);
		}
		int buttonAndCoinsVisibility = (setAllLevelUpVisibility) ? View.VISIBLE : View.GONE;
		// Bonus widgets need both the group to be shown and a count above 0.
		int coinsBonusVisibility = (setAllLevelUpVisibility && levelBonusCoins > 0) ? View.VISIBLE : View.GONE;
		
		mLevelUpButtonsContainer.setVisibility(buttonAndCoinsVisibility); 
		mLevelupBonusCoinsText.setVisibility(coinsBonusVisibility);
		mLevelUpCoinsIcon.setVisibility(coinsBonusVisibility);
		mLevelUpCoinsBonusTitle.setVisibility(coinsBonusVisibility);
	}
	
	private void setMissionCompletedItemsVisibility(
			boolean setAllItemsVisibility, 
			int coinValue, 
			boolean setOtherItemsVisibility) {
		// Mirrors setLevelUpItemsVisibility; passing false stops the recursion.
		if (setOtherItemsVisibility) {
			setLevelUpItemsVisibility(false, 0, false);
		}
		
		int itemsVisibility = (setAllItemsVisibility) ? View.VISIBLE : View.GONE;
		int coinVisibility = (setAllItemsVisibility && coinValue > 0) ? View.VISIBLE : View.GONE ;
		// The confirm button belongs to this group, so in level-up mode it is hidden and the
		// level-up close button takes its place.
		mOKorCloseButton.setVisibility(itemsVisibility);
		mXpValueTextView.setVisibility(itemsVisibility); // is disabled when view is levelUp.
		mXpIcon.setVisibility(itemsVisibility); // is disabled when view is levelUp.
		mXpText.setVisibility(itemsVisibility); // is disabled when view is levelUp.
		mMissionCompletedCoinValueTextView.setVisibility(coinVisibility);
		mMissionCompletedCoinImage.setVisibility(coinVisibility);
	}

	@Override
	public void onClick(View v) {
		// Holds the list's own monitor while dispatching; addListener and removeListener lock the
		// view object instead.
		synchronized (mListeners) {
			// Both close buttons fire the same callback, so a listener cannot tell the mission
			// confirm button from the level-up close button.
			if ((v == mOKorCloseButton) || (v == mLevelUpCloseButton)) {
				for (IAwardDialogView.Listener listener : mListeners) {
					listener.onNextOrCloseButtonClicked();
				}
			} else if (v == mXButton) {
				for (IAwardDialogView.Listener listener : mListeners) {
					listener.onXButtonClicked();
				}
			} else if (v == mLevelUpMoreButton) {
				for (IAwardDialogView.Listener listener : mListeners) {
					listener.onMoreButtonClicked();
				}
			} else if (v == mLevelUpShareButton) {
				for (IAwardDialogView.Listener listener : mListeners) {
					listener.onShareButtonClicked();
				}
			}
		}
	}

	@Override
	public void setVisibility(int visibility) {
		// Shows or hides the whole dialog root, not just one group.
		mRootLayout.setVisibility(visibility);
	}

	@Override
	public void setAwardDialogButtonState(int buttonStateFlag) {
		// Each bit enables one level-up button and a clear bit disables it; for example, SHARE
		// alone (2) leaves only Share enabled. The confirm and X buttons are not affected.
		mLevelUpMoreButton.setEnabled((buttonStateFlag & MORE) != 0);
		mLevelUpShareButton.setEnabled((buttonStateFlag & SHARE) != 0);
		mLevelUpCloseButton.setEnabled((buttonStateFlag & CLOSE) != 0);
	}
}
