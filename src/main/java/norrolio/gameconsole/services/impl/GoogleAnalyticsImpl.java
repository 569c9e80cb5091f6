/*
 * Sends Google Analytics page views through the GoogleAnalyticsTracker singleton, running every
 * tracker call on the injected Executor. The constructor queues start(), which opens the session,
 * sets the referrer and fixes the installation and activation custom variables. Each track(page)
 * then queues a refresh of the launch and membership variables followed by the page view.
 */
package norrolio.gameconsole.services.impl;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.inject.Inject;

import java.util.concurrent.Executor;

import norrolio.common.utils.ISharedPreferencesHelper;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.IUserMembership;
import norrolio.gameconsole.services.R;

public class GoogleAnalyticsImpl extends BaseGoogleAnalyticsMgr implements IAnalyticsManager 
{

	/**
	 * Passed to startNewSession as its dispatch interval.
	 */
	private final int INTERVAL = 20;
	/**
	 * Google analytics custom variable slots definition
	 */
	private static final int INSTALLATION_ID_SLOT = 1;
	private static final int GAME_LAUNCHES_ID_SLOT = 2;
	private static final int DAYS_SINCE_ACTIVATION_ID_SLOT = 3;
	private static final int REGISTRATION_STATUS_SLOT = 4;
	
	/**
	 * Scope value sent with every custom variable below.
	 */
	private static final int OPT_SCOPE_LEVEL_PAGE = 3;

	GoogleAnalyticsTracker mTracker;
	private Executor mTrackingExecutor;

	@Inject
	public GoogleAnalyticsImpl(Context context, IUserMembership um, 
			IAwardsManager am, Executor executor,
			ISharedPreferencesHelper prefHelper)
	{
		super(context, um, am, prefHelper);
		mTracker = GoogleAnalyticsTracker.getInstance();
		mTrackingExecutor = executor;
		// Queued rather than called directly, so session setup runs on the executor like the
		// tracking tasks.
		mTrackingExecutor.execute(new Runnable() {
			public void run() {
				start();
			}
		});
	}

	private void start() 
	{
		mTracker.startNewSession(mWebPropertyId, INTERVAL, mContext);
		String marketReferrer = preferences.getString(PREFERENCE_MARKET_REFERRER, null);
		boolean marketReferrerSet = false;
		if (marketReferrer != null) {
			marketReferrerSet = mTracker.setReferrer(marketReferrer);
		}
		// The campaign ID is used only when no stored referrer was accepted and the resource flag
		// is on. A rejected ID throws on the executor's thread, not in the constructor.
		if (!marketReferrerSet && mContext.getResources().getBoolean(R.Boolean.google_use_campaignId)) {
			if (!mTracker.setReferrer(constructCampignId())) {
				throw new RuntimeException("Badly formatted referrer missing campaign, medium and source or click ID");
			}
		}

		// Set once per session; the other two slots change between page views.
		mTracker.setCustomVar(INSTALLATION_ID_SLOT, INSTALLATION_ID_NAME, getInstallationId(), OPT_SCOPE_LEVEL_PAGE);
		mTracker.setCustomVar(DAYS_SINCE_ACTIVATION_ID_SLOT, DAYS_SINCE_ACTIVATION_NAME, String.valueOf(getDaysSinceActivation()),
				OPT_SCOPE_LEVEL_PAGE);
	}

	@Override
	protected void track(final String page)
	{
		mTrackingExecutor.execute(new Runnable() {
			public void run() {
				// Refreshed before each page view so the hit carries current counts.
				mTracker.setCustomVar(GAME_LAUNCHES_ID_SLOT, GAME_LAUNCHES_NAME,
						String.valueOf(getNumGameLaunches()), OPT_SCOPE_LEVEL_PAGE);
				mTracker.setCustomVar(REGISTRATION_STATUS_SLOT, REGISTRATION_STATUS_NAME, getMembershipStatus(),
						OPT_SCOPE_LEVEL_PAGE);
				mTracker.trackPageView(page);
			}
		});
	}

}
