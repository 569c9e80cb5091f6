/*
 * onResume reloads the viewable games from the local repository each time, and the list position
 * indexes mApps. onItemClick routes a game by its state and remembers it in mChosen; the purchase
 * page and the download screen report back through onActivityResult, which acts on that remembered
 * game. Work that may block runs on the injected Executor: the update check, plan loading and
 * purchasing. Each of these returns to the UI thread with runOnUiThread before it touches views or
 * starts activities. installApk is the activation strategy handed to the app manager.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

import norrolio.common.components.mailslot.MailslotService;
import norrolio.common.mvc.INavigationManager;
import norrolio.gameconsole.activities.BaseActivity;
import norrolio.gameconsole.activities.RedirectToMarketActivity;
import norrolio.gameconsole.common.IProcessListener;
import norrolio.gameconsole.controllers.DownloadController;
import norrolio.gameconsole.controllers.IGTWelcomeViewController;
import norrolio.gameconsole.controllers.IPurchaseManager;
import norrolio.gameconsole.controllers.impl.RedirectToMarketViewControllerImpl;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.LocaleInfo;
import norrolio.gameconsole.services.AppManagerProgressEventArgs;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAutoUpdater;
import norrolio.gameconsole.services.IGuidedTourManager;
import norrolio.gameconsole.services.IUserMembership;
import norrolio.gameconsole.services.R;
import norrolio.gameconsole.services.SocialServiceFactory;
import norrolio.gameconsole.views.IGTWelcomeView;
import norrolio.gameconsole.views.IPurchaseView;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

/**
 * The catalog ("CatalogScreen"): the games in the app repository, by their sort order. Choosing an
 * installed or downloaded game activates it (launch, or Android's package installer); a remote one
 * goes to the market, to the purchase page while a paid game has no membership, or to the download
 * screen. Each start of the console shows the tutorial first until it is completed; on the first
 * start the welcome tour (GTWelcomeView) shows over it. Back from a game that left awards, it opens
 * the award dialog. At its start it prefetches the EULA and checks for the console's update.
 */
public class Catalog extends BaseActivity implements AdapterView.OnItemClickListener, IAppManager.ActivationResponseStrategy
{
	private static final int REQUEST_DOWNLOAD = 1;
	private static final int REQUEST_PURCHASE = 102;
	private static final int REQUEST_INSTALL = 101;
	/**
	 * Result code of a completed download or purchase page; 902 and 903 results are ignored.
	 */
	private static final int RESULT_COMPLETED = 901;
	private static final String TUTORIAL_PREFERENCES = "norrolio.gameconsole.tutorial";
	private static final String TUTORIAL_SHOWN = "norrolio.gameconsole.tutorial.shown";

	/** The running console whose start has offered the tutorial already. */
	private static android.app.Application sTutorialOfferedIn;

	@Inject
	private IAppManager mAppManager;

	@Inject
	private INavigationManager mNavigation;

	@Inject
	private IAnalyticsManager mAnalyticsManager;

	@Inject
	private IGuidedTourManager mGuidedTourManager;

	@Inject
	private IGTWelcomeViewController mWelcomeController;

	@Inject
	private IGTWelcomeView mWelcomeView;

	@Inject
	private IUserMembership mMembership;

	@Inject
	private IPurchaseManager mPurchaseManager;

	@Inject
	private IAutoUpdater mAutoUpdater;

	@Inject
	private Eula mEula;

	@Inject
	private MailslotService mMailslot;

	@Inject
	private Executor mExecutor;

	@InjectView(R.id.catalog_list)
	private ListView mList;

	/**
	 * Filled in the same order as the adapter's labels, so a clicked position indexes it directly.
	 */
	private final List<Application> mApps = new ArrayList<Application>();

	/** The game a purchase page or the download screen was opened for. */
	private Application mChosen;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.catalog);
		mList.setOnItemClickListener(this);

		// The tutorial opens the catalog again when it ends.
		if (sTutorialOfferedIn != getApplication()
				&& !getSharedPreferences(TUTORIAL_PREFERENCES, Context.MODE_PRIVATE).getBoolean(TUTORIAL_SHOWN, false)) {
			// Keyed by the Application object, the tutorial is offered at most once per process
			// even if it is not completed; finishing and returning skip the EULA, update and tour
			// work until the next catalog.
			sTutorialOfferedIn = getApplication();
			mNavigation.showView(this, 0, "tutorial");
			finish();
			return;
		}

		mEula.cacheRemoteEulaAsync(mMembership.getMembershipState().hasAccess());
		// autoUpdate runs off the UI thread; mUpdateListener posts the install back to it.
		mExecutor.execute(new Runnable() {
			@Override
			public void run()
			{
				mAutoUpdater.autoUpdate(mUpdateListener);
			}
		});

		if (!mGuidedTourManager.wasWelcomeWizardDisplayed()) {
			showWelcomeTour();
		}
		// The award dialog opens only when a game's exit launched the catalog and the mailslot
		// holds something.
		if ("launchEvent_exitGame".equals(getIntent().getStringExtra(SocialServiceFactory.LAUNCH_EVENT_KEY))
				&& !mMailslot.isEmpty()) {
			mNavigation.showView(this, 0, "AwardDialog");
		}
	}

	private final IProcessListener<AppManagerProgressEventArgs> mUpdateListener = new IProcessListener<AppManagerProgressEventArgs>() {
		@Override
		public void onStart(Object sender, AppManagerProgressEventArgs args)
		{
		}

		@Override
		public void OnProgress(Object sender, AppManagerProgressEventArgs args)
		{
		}

		@Override
		public void onEnd(Object sender, final AppManagerProgressEventArgs args)
		{
			// Only an end at 100 percent starts the install; any other end is ignored.
			if (args.getProgress() == 100) {
				runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						// onEnd may come from the executor's thread, and starting the installer
						// needs the UI thread.
						installApk(args.getApp().getAPKPath(), REQUEST_INSTALL);
					}
				});
			}
		}
	};

	private void showWelcomeTour()
	{
		// Inflated with no parent and added to the content root, so the tour lies over the list.
		View tour = LayoutInflater.from(this).inflate(R.layout.guided_tour_welcome_wizard, null);
		((ViewGroup) findViewById(android.R.id.content)).addView(tour);
		mWelcomeView.setRootLayout(tour);
		mWelcomeController.setView(mWelcomeView);
		mWelcomeController.setActivityControlProvider(this);
		mWelcomeController.onCreate(null);
		// Flagged at once, so the tour is not shown again even if the console closes during it.
		mGuidedTourManager.setWelcomeWizardDisplayed();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mWelcomeController.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Reloading on each resume shows states changed by downloads and installs.
		mAppManager.cleanup();
		showGames();
	}

	private void showGames()
	{
		mApps.clear();
		try {
			for (Application app : mAppManager.getLocalRepository().getAll()) {
				if (app.isViewable()) {
					mApps.add(app);
				}
			}
		}
		catch (IOException e) {
			// On a read failure the list shows the games read before it, since mApps was cleared
			// first.
			Ln.e(e, "Cannot read the games");
		}
		List<String> labels = new ArrayList<String>();
		for (Application app : mApps) {
			labels.add(app.getName() + " (" + app.getState() + ")");
		}
		// Each label is the name and state, for example "Chess (Installed)".
		mList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Application app = mApps.get(position);
		// Kept for onActivityResult, which acts on the game the page or screen was opened for.
		mChosen = app;
		// Every non-remote state is activated, but only launching an installed game is reported to
		// analytics.
		if (app.getState() != Application.State.Remote) {
			if (app.getState() == Application.State.Installed) {
				mAnalyticsManager.GameLaunched(app);
			}
			mAppManager.activateApp(app, this);
		}
		else if (app.isMarketApp()) {
			Bundle data = new Bundle();
			data.putInt(RedirectToMarketActivity.DIALOG_TYPE_KEY, RedirectToMarketActivity.DialogType.RedirectForDownload.ordinal());
			data.putString(RedirectToMarketViewControllerImpl.PACKAGE_NAME_KEY, app.getPackage());
			mNavigation.showView(this, 0, "RedirectToMarket", data);
		}
		else if (!app.isFree() && !mMembership.getMembershipState().hasAccess()) {
			showPurchase();
		}
		else {
			download(app);
		}
	}

	private void download(Application app)
	{
		mAnalyticsManager.GameDownloadStart(app);
		Bundle data = new Bundle();
		data.putLong(DownloadController.DOWNLOAD_ID_KEY, app.getID());
		// REQUEST_DOWNLOAD brings the screen's result back to onActivityResult.
		mNavigation.showView(this, REQUEST_DOWNLOAD, "DownloadScreen", data);
	}

	/** Loads the plans off the UI thread, as the purchase pages read them, then shows the purchase page. */
	private void showPurchase()
	{
		// valueOf throws IllegalArgumentException when the resource string names no
		// PurchaseViewType.
		final IPurchaseView.PurchaseViewType type = IPurchaseView.PurchaseViewType.valueOf(getString(R.string.purchase_view_type));
		mExecutor.execute(new Runnable() {
			@Override
			public void run()
			{
				// Plans are loaded once and reused on later calls.
				if (!mMembership.areAvailablePlansLoaded()) {
					LocaleInfo locale = new LocaleInfo();
					locale.Locale = Locale.getDefault().getLanguage();
					mMembership.loadAvailablePlans(mMembership.getChannelIdFromPurchaseType(type), locale);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						// Checked again on the UI thread; when loading failed, only a warning is
						// logged.
						if (mMembership.areAvailablePlansLoaded()) {
							mPurchaseManager.showPurchase(Catalog.this);
						}
						else {
							Ln.w("No purchase plans to offer");
						}
					}
				});
			}
		});
	}

	/** Buys the first plan off the UI thread; the game is downloaded only when that gives access. */
	private void purchase(final Application app)
	{
		mExecutor.execute(new Runnable() {
			@Override
			public void run()
			{
				// Login and purchase both block, which is why they run on the executor.
				if (!mMembership.isLoggedIn()) {
					mMembership.loginUser();
				}
				// Always buys the first available plan; the download starts only when the returned
				// state grants access.
				if (mMembership.purchasePlan((int) mMembership.getAvailablePlans().get(0).Id).hasAccess()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							download(app);
						}
					});
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only 901 results proceed, and only while a chosen game is remembered.
		if (resultCode != RESULT_COMPLETED || mChosen == null) {
			return;
		}
		if (requestCode == REQUEST_PURCHASE) {
			purchase(mChosen);
		}
		else if (requestCode == REQUEST_DOWNLOAD) {
			try {
				// The game is read again because the remembered object still holds its state from
				// before the download.
				mAppManager.activateApp(mAppManager.getLocalRepository().get(mChosen.getID()), this);
			}
			catch (IOException e) {
				Ln.e(e, "Cannot read %s", mChosen.getName());
			}
		}
	}

	@Override
	public void installApk(Uri apkPath, int requestCode)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(apkPath, "application/vnd.android.package-archive");
		// The result comes back under requestCode, but onActivityResult acts on neither
		// REQUEST_INSTALL nor any code besides purchase and download.
		startActivityForResult(intent, requestCode);
	}
}
