/*
 * Drives the market dialog. onCreate takes the package name from the creation bundle, and onResume
 * and onPause add and remove this controller as the view's listener. OK and Cancel each report to
 * analytics and then close the activity; OK also opens the package's market page first. With a
 * rate level above zero the events are reported as a rating prompt; otherwise the package's game
 * is looked up and reported only if it is found. setView and setActivityControlProvider must be
 * called before any click, and onDestroy clears both.
 */
package norrolio.gameconsole.controllers.impl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.inject.Inject;

import java.io.IOException;

import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.controllers.IController;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.R;
import norrolio.gameconsole.views.IRedirectToMarketView;

import roboguice.util.Ln;

/**
 * The market dialog: OK opens the market page of the package the dialog was opened for (the
 * console's own one when it asks to be rated), Cancel closes it.
 */
public class RedirectToMarketViewControllerImpl implements IController<IRedirectToMarketView>, IRedirectToMarketView.Listener
{
	/**
	 * The key's text is used exactly as written, so callers must put the package under this
	 * constant.
	 */
	public static final String PACKAGE_NAME_KEY = "norrolio.gameconsole.controllers.impl.RedirectToMarketViewControllerImpl.PACKAGE_NANE";

	private final Context mContext;
	private final IAnalyticsManager mAnalyticsManager;
	private final IAppRepository mAppRepository;

	private IRedirectToMarketView mView;
	private ActivityControlProvider mControlProvider;
	private String mPackageName;
	/**
	 * Zero means the dialog is not a rating prompt. setRateLevel must come before onCreate for the
	 * displayed event to be reported.
	 */
	private int mRateLevel = 0;

	@Inject
	public RedirectToMarketViewControllerImpl(Context context, IAnalyticsManager analyticsManager, IAppRepository appRepository)
	{
		mContext = context;
		mAnalyticsManager = analyticsManager;
		mAppRepository = appRepository;
	}

	public void setRateLevel(int level)
	{
		mRateLevel = level;
	}

	@Override
	public void setView(IRedirectToMarketView view)
	{
		mView = view;
	}

	@Override
	public void setActivityControlProvider(ActivityControlProvider provider)
	{
		mControlProvider = provider;
	}

	@Override
	public void onCreate(Bundle creationArgs)
	{
		// creationArgs must not be null.
		mPackageName = creationArgs.getString(PACKAGE_NAME_KEY);
		if (mRateLevel > 0) {
			mAnalyticsManager.rateUsDisplayed(mRateLevel);
		}
	}

	@Override
	public void onResume()
	{
		mView.addListener(this);
	}

	@Override
	public void onPause()
	{
		mView.removeListener(this);
	}

	@Override
	public void onDestroy()
	{
		mView = null;
		mControlProvider = null;
	}

	@Override
	public void onOkClicked()
	{
		if (mRateLevel > 0) {
			mAnalyticsManager.rateUsOk(mRateLevel);
		}
		else {
			Application app = getApp();
			if (app != null) {
				mAnalyticsManager.redirectMarketOk(app);
			}
		}
		// market_uri is a format string whose %s takes the package; a null package is formatted as
		// "null".
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(mContext.getString(R.string.market_uri), mPackageName)));
		// Starting an activity from a context that may not be an activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
		// The dialog's activity closes after the market is launched.
		mControlProvider.closeActivity();
	}

	@Override
	public void onCancelClicked()
	{
		if (mRateLevel > 0) {
			mAnalyticsManager.rateUsCancel(mRateLevel);
		}
		else {
			Application app = getApp();
			if (app != null) {
				mAnalyticsManager.redirectMarketCancel(app);
			}
		}
		mControlProvider.closeActivity();
	}

	private Application getApp()
	{
		try {
			// An unknown package, or a read error caught below, gives null, and the redirect event
			// is then skipped.
			return mAppRepository.getByPackage(mPackageName);
		}
		catch (IOException e) {
			Ln.e(e, "Cannot read the game of %s", mPackageName);
			return null;
		}
	}
}
