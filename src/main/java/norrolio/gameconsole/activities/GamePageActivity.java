/*
 * Shows a game's page: the game's name as the title and a list of its missions, each with its
 * experience points, its coins and whether it is done. onCreate looks the game up by the package
 * named in the launching intent. It then scans every mission and keeps those whose game id equals
 * the game's external id.
 */
package norrolio.gameconsole.activities;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.services.R;
import norrolio.gameconsole.services.SocialServiceFactory;
import norrolio.gameconsole.views.IGamePageView;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

/**
 * A game's page ("GamePage"): the game and its missions. The game is the one whose package the
 * launching intent names (as games open their page).
 */
public class GamePageActivity extends BaseActivity
{
	@Inject
	private IGamePageView mView;

	@Inject
	private IAppRepository mAppRepository;

	@Inject
	private IMissionRepository mMissionRepository;

	@InjectView(android.R.id.content)
	private ViewGroup mRootLayout;

	@InjectView(R.id.game_page_title)
	private TextView mTitle;

	@InjectView(R.id.game_page_missions)
	private ListView mMissions;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_page);
		// The game_page layout's root is the first child of the content frame, and the injected
		// view takes it as its root layout.
		mView.setRootLayout(mRootLayout.getChildAt(0));

		List<String> missions = new ArrayList<String>();
		try {
			// If getByPackage returns null, the title keeps the layout's text and the list stays
			// empty.
			Application app = mAppRepository.getByPackage(getIntent().getStringExtra(SocialServiceFactory.GAME_PACKAGE_KEY));
			if (app != null) {
				mTitle.setText(app.getName());
				for (Mission mission : mMissionRepository.getAll()) {
					// Missions are matched on the external id, not on the numeric ID, so a game
					// without an external id shows no missions.
					if (app.getExternalId() != null && app.getExternalId().equals(mission.getGameId())) {
						// For example, subtitle "Level 1", 50 XP, 10 coins and completed gives
						// "Level 1: 50 XP, 10 coins (done)".
						missions.add(String.format("%s: %d XP, %d coins%s", mission.getAwardDialogSubtitle(),
								mission.getXp(), mission.getCoins(), mission.isCompleted() ? " (done)" : ""));
					}
				}
			}
		}
		catch (IOException e) {
			// After a read failure the page still shows the missions gathered before the failure.
			Ln.e(e, "Cannot read the game page");
		}
		// The adapter is set outside the try, so the list gets one even when reading fails.
		mMissions.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, missions));
	}
}
