/*
 * Steps through slides 0 to 2 of a guided-tour view flipper with fading transitions, forwarding
 * user input to registered listeners. Setting the root layout binds the views and installs key and
 * touch handlers. These handlers never change slides themselves; only showNext and showPrevious
 * do, and each re-runs onSlideChanged. onSlideChanged loads bundled HTML pages into web views from
 * the guided tour manager and starts each slide's bouncing pointer animation.
 */
package norrolio.gameconsole.views.impl;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import norrolio.common.mvc.BaseView;
import norrolio.gameconsole.services.IGuidedTourManager;
import norrolio.gameconsole.services.R;
import norrolio.gameconsole.views.IGTAwardDialogView;

import roboguice.util.Ln;

public class GTAwardDialogView extends BaseView implements IGTAwardDialogView
{

	/**
	 * Highest index showNext moves to; on this slide a touch completes the wizard instead of
	 * asking for the next slide.
	 */
	private static final int LAST_SCREEN_INDEX = 2;
	private static final String XP_HTML_PATH = "file:///android_asset/guided_tour/xp.html";
	private static final String COINS_HTML_PATH = "file:///android_asset/guided_tour/coins.html";
	@Inject
	private IGuidedTourManager mManager;

	private ViewFlipper mViewFlipper;
	private ImageView mPointerXp;
	private ImageView mPointerCoins;
	private ImageView mPointerMore;
	/**
	 * add, remove, onNextClicked and onWizardCompleted hold the instance lock while touching this
	 * list.
	 */
	private List<Listener> mListeners = new ArrayList<Listener>();
	/**
	 * Kept in a field so onSlideChanged can attach the same handler to each web view, letting
	 * touches on a page drive the tour as touches on the root do.
	 */
	private View.OnTouchListener mOnTouchListener;

	@Override
	public void setRootLayout(View rootLayout)
	{
		super.setRootLayout(rootLayout);
		initView();
	}

	private void initView()
	{
		View rootLayout = getRootLayout();
		mPointerXp = (ImageView) rootLayout.findViewById(R.id.gt_arrow_pointer_xp);
		mPointerCoins = (ImageView) rootLayout.findViewById(R.id.gt_arrow_pointer_coins);
		mPointerMore = (ImageView) rootLayout.findViewById(R.id.gt_arrow_pointer_more);
		mViewFlipper = (ViewFlipper) rootLayout.findViewById(R.id.gt_award_flipper);
		
		// The first child animates too, so the opening slide fades in like later ones.
		mViewFlipper.setAnimateFirstView(true);
		Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
		mViewFlipper.setInAnimation(fadeInAnimation);
		mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out));



		rootLayout.setFocusable(true);
		rootLayout.setFocusableInTouchMode(true);
		rootLayout.requestFocus();
		// Consumes every key; only a Back key-down notifies listeners, so key-up and other keys
		// are dropped.
		rootLayout.setOnKeyListener(new View.OnKeyListener()
		{

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				Ln.d("click event received");
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
				{
					onBackClicked();
				}
				return true;
			}
		});
		mOnTouchListener = new View.OnTouchListener()
		{
			

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean result;
				// Before the last slide, a touch-down asks listeners for the next slide and the
				// gesture is consumed. On the last slide, a touch-down reports completion and
				// returns false, leaving the touch unconsumed. Example: at index 1 a down calls
				// onNextClicked; at index 2 it calls onWizardCompleted.
				if (getCurrentViewIndex() != LAST_SCREEN_INDEX)
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						onNextClicked();
					}
					result = true;
				}
				else
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						onWizardCompleted();
					}
					result = false;
				}
				return result;
			}
		};
		rootLayout.setOnTouchListener(mOnTouchListener);
		rootLayout.setAnimation(fadeInAnimation);
		// Sets up the slide shown at start.
		onSlideChanged();
	}

	@Override
	public void showPrevious()
	{
		Ln.d("showing previous screen");
		// Ignored on the first slide, so the flipper never wraps from first to last.
		if (getCurrentViewIndex() > 0)
		{
			mViewFlipper.showPrevious();
			onSlideChanged();
		}

	}

	@Override
	public void showNext()
	{
		Ln.d("Showing next screen");
		// Ignored on slide 2, which stops the flipper wrapping back to the first slide.
		if (getCurrentViewIndex() < LAST_SCREEN_INDEX)
		{
			mViewFlipper.showNext();
			onSlideChanged();
		}
	}

	@Override
	public int getCurrentViewIndex()
	{
		return mViewFlipper.getDisplayedChild();
	}

	@Override
	public synchronized void addListener(Listener listener)
	{
		Ln.d("Welcome view - listener added");
		mListeners.add(listener);
	}

	@Override
	public synchronized void removeListener(Listener listener)
	{
		mListeners.remove(listener);
	}

	protected synchronized void onNextClicked()
	{
		Ln.d("next clicked");
		for (Listener listener : mListeners)
		{
			listener.onNextClicked();
		}
	}

	protected synchronized void onWizardCompleted()
	{
		Ln.d("wizard completed");
		for (Listener listener : mListeners)
		{
			listener.onWizardCompleted();
		}
	}

	private void onBackClicked()
	{
		Ln.d("back clicked");
		for (Listener listener : mListeners)
		{
			listener.onBackClicked();
		}
	}

	/**
	 * The checks against XP_SCREEN_INDEX, COINS_SCREEN_INDEX and MORE_SCREEN_INDEX are separate
	 * ifs. Web views are requested from the manager again each time their slide is shown, so the
	 * page reloads on every visit.
	 */
	private void onSlideChanged()
	{
		Ln.d("slide changed - updating animations");
		int currentViewIndex = getCurrentViewIndex();
		View rootLayout = getRootLayout();
		if (currentViewIndex == XP_SCREEN_INDEX)
		{
			WebView xpWebView = mManager.provideWebView(rootLayout.getContext(),
				(ViewGroup) rootLayout.findViewById(R.id.gt_xp_web_view_container));
			xpWebView.setOnTouchListener(mOnTouchListener);
			xpWebView.loadUrl(XP_HTML_PATH);
			mPointerXp.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.up_down_animation));
		}
		if (currentViewIndex == COINS_SCREEN_INDEX)
		{
			WebView coinsWebView = mManager.provideWebView(rootLayout.getContext(),
				(ViewGroup) rootLayout.findViewById(R.id.gt_coins_web_view_container));
			coinsWebView.setOnTouchListener(mOnTouchListener);
			coinsWebView.loadUrl(COINS_HTML_PATH);
			mPointerCoins.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.up_down_animation));
		}
		if (currentViewIndex == MORE_SCREEN_INDEX)
		{
			mPointerMore.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.up_down_animation));
		}
	}
}
