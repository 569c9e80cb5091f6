package norrolio.gameconsole.views.impl;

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

import norrolio.common.mvc.INavigationManager;
import norrolio.gameconsole.activities.BaseActivity;
import norrolio.gameconsole.controllers.DownloadController;
import norrolio.gameconsole.controllers.IGTWelcomeViewController;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IGuidedTourManager;
import norrolio.gameconsole.services.R;
import norrolio.gameconsole.views.IGTWelcomeView;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

/**
 * The catalog ("CatalogScreen"): the games in the app repository, by their sort order. Choosing an
 * installed game launches it; choosing another opens the download screen for it. On the first
 * start the welcome tour (GTWelcomeView) shows over it.
 */
public class Catalog extends BaseActivity implements AdapterView.OnItemClickListener
{
	private static final int REQUEST_DOWNLOAD = 1;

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

	@InjectView(R.id.catalog_list)
	private ListView mList;

	private final List<Application> mApps = new ArrayList<Application>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.catalog);
		mList.setOnItemClickListener(this);

		if (!mGuidedTourManager.wasWelcomeWizardDisplayed()) {
			showWelcomeTour();
		}
	}

	private void showWelcomeTour()
	{
		View tour = LayoutInflater.from(this).inflate(R.layout.guided_tour_welcome_wizard, null);
		((ViewGroup) findViewById(android.R.id.content)).addView(tour);
		mWelcomeView.setRootLayout(tour);
		mWelcomeController.setView(mWelcomeView);
		mWelcomeController.setActivityControlProvider(this);
		mWelcomeController.onCreate(null);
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
			Ln.e(e, "Cannot read the games");
		}
		List<String> labels = new ArrayList<String>();
		for (Application app : mApps) {
			labels.add(app.getName() + " (" + app.getState() + ")");
		}
		mList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Application app = mApps.get(position);
		if (mAppManager.isInstalled(app)) {
			try {
				app = mAppManager.updateAppState(app);
				mAnalyticsManager.GameLaunched(app);
				mAppManager.launchApp(app);
			}
			catch (Exception e) {
				Ln.e(e, "Cannot launch %s", app.getName());
			}
		}
		else {
			mAnalyticsManager.GameDownloadStart(app);
			Bundle data = new Bundle();
			data.putLong(DownloadController.DOWNLOAD_ID_KEY, app.getID());
			mNavigation.showView(this, REQUEST_DOWNLOAD, "DownloadScreen", data);
		}
	}
}
