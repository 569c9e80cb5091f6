/*
 * Base controller for award dialogs that turns button presses into listener callbacks, analytics
 * page views and a social-network share flow. onShareClicked lazily creates the SocialNetwork from
 * the activity provider's activity and logs in if needed. It then calls the subclass's
 * specificFacebookPost, which can use postToFacebook. The ActivityControlProvider listener
 * forwards activity results to that network. Every analytics path carries the dialog type given to
 * the constructor and whether onCreate saw the overlay launch event.
 */
package norrolio.gameconsole.controllers.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.util.HashMap;

import norrolio.common.DalrodexSdk;
import norrolio.common.analytics.GoogleAnalytics;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.L;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.controllers.AwardDialogController;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.social.SocialNetwork;
import norrolio.gameconsole.social.SocialNetworkAsyncResponseListener;
import norrolio.gameconsole.social.SocialNetworkError;
import norrolio.gameconsole.views.AwardDialogView;
import norrolio.gameconsole.views.OverlayManager;

/**
 * Responsible for handling shared events of all award dialogs.
 * 
 *
 * @param <TView> the desired view type
 */
public abstract class AbstractAwardDialogController<TView extends AwardDialogView>
		implements AwardDialogController<TView> {
	
	/**
	 * The constant's name is placed in the event field of the path built by reportAnalytics, e.g.
	 * "event:Next".
	 */
	protected enum AnalyticsEventType {
		Display,
		Next,
		Share,
		Close
	};
	
	/**
	 * Null until the first onShareClicked; postToFacebook and activity-result forwarding both need
	 * it set by then.
	 */
	private SocialNetwork mSocialNetwork = null;
	private NextButtonClickListener mNextButtonClickListener;
	private OnCloseListenener mOnCloseListener;
	
	private ActivityControlProvider mActivityControlProvider;
	private String mAnalyticsDialogType;
	private final IAwardsManager mAwardsManager;
	private final OverlayManager mOverlayManager;
	/**
	 * Set by onCreate; switches the analytics ref values to their "Overlay" forms.
	 */
	private boolean mIsLaunchEventOverlay;
	
	public AbstractAwardDialogController(Context context, OverlayManager overlayManager, IAwardsManager awardsManager, String analyticsDialogType) {
		mOverlayManager = overlayManager;
		mAwardsManager = awardsManager;
		mAnalyticsDialogType = analyticsDialogType;
	}

	@Override
	public void onCreate(Bundle creationArgs) {
		// creationArgs must be non-null. The flag is true only when the launch-event extra equals
		// "launchEvent_overlay" exactly, and false when the extra is absent.
		mOverlayManager.resetStats();
		String launchEvent = creationArgs.getString("norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY");
		mIsLaunchEventOverlay = "launchEvent_overlay".equals(launchEvent);
	}
	
	@Override
	public void onDestroy() { }
	
	@Override
	public void setActivityControlProvider(ActivityControlProvider provider) {
		mActivityControlProvider = provider;
		// Must run before onShareClicked, which takes its activity from this provider.
		mActivityControlProvider.addListener(mActivityControlProviderListener);
	}

	private ActivityControlProvider.Listener mActivityControlProviderListener = new ActivityControlProvider.Listener() {
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Before the first share there is no network, so results that arrive then are dropped.
			if (null != mSocialNetwork)
			{
				mSocialNetwork.onActivityResult(requestCode, resultCode, data);
			}
		}
		
		// This callback and the two below return false without acting on the menu or key event.
		@Override
		public boolean onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo, MenuInflater menuInflater) { return false; }
		@Override
		public boolean onContextItemSelected(MenuItem item) { return false; }
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) { return false; }
	};
	
	/**
	 * Called once the user is logged in, either right away or from the login's onComplete, so
	 * mSocialNetwork exists when it runs.
	 */
	protected abstract void specificFacebookPost();

	@Override
	public void onShareClicked() {
		// Share is reported before any login, so it is counted even when the login later fails or
		// is cancelled.
		reportAnalytics(AnalyticsEventType.Share);	
		if (null == mSocialNetwork) {
			mSocialNetwork = DalrodexSdk.createSocialNetwork(mActivityControlProvider.getActivity());
		}
		
		SocialNetworkAsyncResponseListener responseListener = new SocialNetworkAsyncResponseListener()
		{
			@Override
			public void onError(SocialNetworkError socialNetworkError) {
				L.v("FbLogin: The following error occured: %s",
						socialNetworkError.toString());
				// Login outcomes are reported only when a login is attempted; an already logged-in
				// user produces no Facebook/Login page view.
				reportFacebookLoginAnalytics("failed");
			}

			@Override
			public void onComplete() {
				L.v("FbLogin: Completed");
				specificFacebookPost();

				reportFacebookLoginAnalytics("success");
			}
			
			@Override
			public void onCancel() {
				L.v("FbLogin: Cancelled");
				reportFacebookLoginAnalytics("canceled");
			}

		};
		
		if (!mSocialNetwork.isLoggedIn()) {
			mSocialNetwork.login(responseListener);
		} else {
			specificFacebookPost();
		}
	
	}

	@Override
	public void onNextClicked() {
		// Signals close with false before the Next analytics and the next-button callback, while
		// back and notifyNoMoreMessages pass true.
		if (null != mOnCloseListener) {
			mOnCloseListener.onClose(false);
		}
		
		reportAnalytics(AnalyticsEventType.Next);
		
		if (null != mNextButtonClickListener) {
			mNextButtonClickListener.onClick();
		}
	}

	@Override
	public void onBackClicked() {
		if (null != mOnCloseListener) {
			mOnCloseListener.onClose(true);
		}
	}
	
	/**
	 * Needs mSocialNetwork created by onShareClicked first. The four arguments become the message,
	 * picture, name and link post parameters, and the post's outcome is only logged.
	 */
	protected void postToFacebook(String postDescription, String pictureUrl, String name, String link) {
		SocialNetworkAsyncResponseListener responseListener = new SocialNetworkAsyncResponseListener()
		{
			@Override
			public void onError(SocialNetworkError socialNetworkError) {
				L.e("FbPost: The following error occured: %s",
						socialNetworkError.toString());
			}

			@Override
			public void onComplete() {
				L.e("FbPost: Completed");
			}
			
			@Override
			public void onCancel() {
				L.e("FbPost: Cancelled");
			}
		};

		HashMap<String, String> postParams = new HashMap<String, String>();
		postParams.put("message", postDescription);
		postParams.put("picture", pictureUrl);
		postParams.put("name", name);
		postParams.put("link", link);

		mSocialNetwork.post(postParams, responseListener, true);
	}
	
	protected void reportFacebookLoginAnalytics(String sub) {
		// Example: dialog type "LevelUp" with the overlay flag and sub "success" gives
		// "Facebook/Login/success/ref:Overlay_LevelUp"; without the flag the ref is "LevelUp".
		String ref = mAnalyticsDialogType;
		if (mIsLaunchEventOverlay) {
			ref = "Overlay_" + ref;
		}
		GoogleAnalytics.reportDalrodexAnalyticsPageView(AndroidUtils.usFormat("Facebook/Login/%s/ref:%s", sub, ref));
	}
	
	protected void reportAnalytics(AnalyticsEventType event) {
		// Example: type "LevelUp", event Share, overlay launch, 120 xp and 40 coins gives
		// "dialog:LevelUp/event:Share/ref:Overlay/xp:120/coins:40". The balance is read for the
		// "dalrodex_coins" currency when the report is made.
		String launchSource = mIsLaunchEventOverlay ? "Overlay" : "NA";
		int balance = mAwardsManager.getCoinBalance("dalrodex_coins");
		int exp = mAwardsManager.getExperiencePoints();
		GoogleAnalytics.reportDalrodexAnalyticsPageView(
				AndroidUtils.usFormat("dialog:%s/event:%s/ref:%s/xp:%d/coins:%d", 
				mAnalyticsDialogType, event, launchSource, exp, balance));
	}
	
	public void setOnCloseListener(OnCloseListenener onCloseListener) {
		mOnCloseListener = onCloseListener;
	}
	
	public void setNextKeyClickListener(NextButtonClickListener nextClickListener) {
		mNextButtonClickListener = nextClickListener;
		
	}
	
	@Override
	public void notifyNoMoreMessages() {
		if (null != mOnCloseListener) {
			mOnCloseListener.onClose(true);
		}
	}
}
