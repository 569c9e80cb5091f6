package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Analytics v1 SDK's tracker, which no registry serves. It sends nothing:
 * it keeps the session, referrer, custom variables and page views it is given, so that a run can
 * show what the programs track.
 */
public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker sInstance = new GoogleAnalyticsTracker();

	private String mAccountId;
	private String mReferrer;
	private final Map<Integer, String> mCustomVars = new HashMap<Integer, String>();
	private final List<String> mPageViews = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance() {
		return sInstance;
	}

	public synchronized void startNewSession(String accountId, int dispatchPeriod, Context context) {
		mAccountId = accountId;
		mCustomVars.clear();
		mPageViews.clear();
	}

	public void setDebug(boolean debug) {
	}

	public void setDryRun(boolean dryRun) {
	}

	/** Takes a campaign referrer; one without utm_campaign and utm_source is refused. */
	public synchronized boolean setReferrer(String referrer) {
		if (referrer == null || !referrer.contains("utm_campaign=") || !referrer.contains("utm_source=")) {
			return false;
		}
		mReferrer = referrer;
		return true;
	}

	public boolean setCustomVar(int index, String name, String value) {
		return setCustomVar(index, name, value, 3);
	}

	public synchronized boolean setCustomVar(int index, String name, String value, int scope) {
		if (index < 1 || index > 5 || name == null || value == null) {
			return false;
		}
		mCustomVars.put(index, name + "=" + value);
		return true;
	}

	public synchronized void trackPageView(String page) {
		mPageViews.add(page);
	}

	public synchronized String getAccountId() {
		return mAccountId;
	}

	public synchronized String getReferrer() {
		return mReferrer;
	}

	public synchronized String getCustomVar(int index) {
		return mCustomVars.get(index);
	}

	public synchronized List<String> getPageViews() {
		return new ArrayList<String>(mPageViews);
	}
}
