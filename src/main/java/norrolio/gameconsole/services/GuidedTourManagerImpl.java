/*
 * Tracks whether the welcome and award tours were shown and owns one reusable WebView for showing
 * them. The constructor loads the stored GuidedTourState once. The was methods read that cached
 * copy, and the set methods update it and then save the whole state through the repository.
 * provideWebView and releaseWebView share the WebView and its current container.
 */
package norrolio.gameconsole.services;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.inject.Inject;

import norrolio.gameconsole.core.models.GuidedTourState;
import norrolio.gameconsole.core.repositories.IGuidedTourStateRepo;

public class GuidedTourManagerImpl implements IGuidedTourManager
{
	/**
	 * shared pref repo for state
	 */
	IGuidedTourStateRepo mRepo;
	/**
	 * is tutorial enabled
	 */
	private boolean mTutorialEnabled;

	/**
	 * current state POJO
	 */
	GuidedTourState mState;

	private final Context mContext;
	private WebView mWebView;
	private ViewGroup mWebViewContainer;

	@Inject
	public GuidedTourManagerImpl( IGuidedTourStateRepo repo, Context context )
	{
		mRepo = repo;
		mContext = context;
		mState = mRepo.load();
		// The enable flag comes from a boolean resource and is read only here.
		mTutorialEnabled = mContext.getResources().getBoolean(R.Boolean.enable_guided_tour);
	}

	@Override
	public boolean wasWelcomeWizardDisplayed()
	{
		// A disabled tour reads as already displayed: a false flag with the tutorial disabled
		// returns true, and nothing is written.
		return mState.isWelcomeTourDisplayed() || !mTutorialEnabled;
	}

	@Override
	public void setWelcomeWizardDisplayed()
	{
		mState.setWelcomeTourDisplayed(true);
		mRepo.save(mState);
	}

	@Override
	public boolean wasAwardWizardDisplayed()
	{
		return mState.isAwardTourDisplayed() || !mTutorialEnabled;
	}

	@Override
	public void setAwardWizardDisplayed()
	{
		mState.setAwardTourDisplayed(true);
		mRepo.save(mState);
	}

	@Override
	public WebView provideWebView(Context context, ViewGroup container)
	{
		// The WebView is created once, with the context passed here, and is reused on later calls
		// until releaseWebView clears it.
		if (mWebView == null) {
			mWebView = new WebView(context);
			mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
			mWebView.setBackgroundColor(Color.TRANSPARENT);
			mWebView.setVerticalScrollBarEnabled(false);
			mWebView.setHorizontalScrollBarEnabled(false);
			mWebView.setFocusable(true);
			mWebView.setClickable(true);
		}
		// A View may have only one parent, so it is detached from the previous container before
		// being added to the new one.
		if (mWebViewContainer != null) {
			mWebViewContainer.removeView(mWebView);
		}
		mWebViewContainer = container;
		container.addView(mWebView);
		return mWebView;
	}

	@Override
	public void releaseWebView()
	{
		if (mWebView != null) {
			mWebViewContainer.removeView(mWebView);
			mWebView.freeMemory();
			mWebView.destroy();
			mWebView = null;
			mWebViewContainer = null;
		}
	}

}
