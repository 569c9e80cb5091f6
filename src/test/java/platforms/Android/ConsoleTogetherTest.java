package platforms.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static platforms.Android.Player.key;
import static platforms.Android.Player.waitFor;

import LorlaTro.ServiceManager;
import LorlaTro.tools.Actions;
import LorlaTro.tools.Defines;
import LorlaTro.tools.Variables;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;

import norrolio.common.utils.MoDi;
import norrolio.gameconsole.com.GameConsoleApplication;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.IGameSocialService;
import norrolio.gameconsole.services.KeyNotFoundException;
import norrolio.gameconsole.services.SocialServiceFactory;
import norrolio.server.ConsoleServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The game with the Game Console installed beside it: the connected path. */
@RunWith(RobolectricTestRunner.class)
public class ConsoleTogetherTest {
	private static final int BEST_SCORE = 1;
	private ConsoleServerStandIn mServer;

	@After
	public void uninstall() {
		// the game keeps these for its process; the next test's game has no console
		Defines.isDalrodexInstalled = Defines.isDalrodexCompatible = Defines.hasWallet = 0;
		ServiceManager.destroyServices();
		SocialServiceFactory.releaseSocialService(RuntimeEnvironment.getApplication());
		if (mServer != null) {
			mServer.stop();
		}
	}

	private ActivityController<LorlaTro_2> startWithConsole() throws Exception {
		mServer = new ConsoleServerStandIn().start(ConsoleServerStandIn.DEFAULT_PORT);
		GameConsoleApplication console = InstalledConsole.install();
		assertTrue(InstalledConsole.bootstrapped(console));
		return Player.start();
	}

	/** Badges, coins and cloud values go to the console, which keeps them. */
	@Test
	public void theConsoleKeepsTheGamesBadgesCoinsAndCloudValues() throws Exception {
		ActivityController<LorlaTro_2> game = startWithConsole();
		assertSame(SocialServiceFactory.class, ServiceManager.getSocialService().getClass().getEnclosingClass());
		assertEquals(2880, Defines.hasWallet);

		Actions.earnCoins(5 * 2880);
		assertFalse(Actions.spendCoins(7 * 2880));
		assertTrue(Actions.spendCoins(2 * 2880));
		assertEquals(3 * 2880, Actions.queryCoinBalance());
		Actions.unlockBadge("first_room");
		waitFor(() -> Actions.isBadgeUnlocked("first_room"));
		assertFalse(Actions.isBadgeUnlocked("high_score"));

		// the cloud batch lands in the console's provider and comes back through its service
		Variables.global_intCloud[BEST_SCORE] = 5 * 2880;
		Variables.savePersistentVariables();
		Cursor cloud = game.get().getContentResolver().query(
				Uri.parse("content://" + InstalledConsole.PERSISTENT + "/cloud/norrolio.lorlatro"), null, null, null, null);
		assertEquals(Variables.CloudVarNames.length, cloud.getCount());
		cloud.close();
		Variables.global_intCloud[BEST_SCORE] = 0;
		Variables.loadCloudVariables();
		assertEquals(5 * 2880, Variables.global_intCloud[BEST_SCORE]);

		// released while paused, bound again on resume; the mission of first_room earned 10 coins
		game.pause();
		shadowOf(Looper.getMainLooper()).idle();
		game.resume();
		waitFor(() -> ServiceManager.getSocialService() != null);
		assertEquals(13 * 2880, Actions.queryCoinBalance());
	}

	/** Level and XP from the console, more games and missions open its screens, exit is reported. */
	@Test
	public void theGameOpensTheConsolesScreensAndReportsItsExit() throws Exception {
		ActivityController<LorlaTro_2> game = startWithConsole();
		Actions.unlockBadge("first_room");
		Actions.unlockBadge("high_score");
		waitFor(() -> Actions.dalrodexUserXp() == 150 * 2880);
		assertEquals(2 * 2880, Actions.dalrodexUserLevel());

		Actions.openMoreGames();
		Intent more = shadowOf(game.get()).getNextStartedActivity();
		assertEquals("norrolio.gameconsole.views.impl.Catalog", more.getComponent().getClassName());
		assertEquals("launchEvent_moreGames", more.getStringExtra(SocialServiceFactory.LAUNCH_EVENT_KEY));
		Actions.openGameMissions();
		Intent missions = shadowOf(game.get()).getNextStartedActivity();
		assertEquals("norrolio.gameconsole.activities.GamePageActivity", missions.getComponent().getClassName());
		assertEquals("norrolio.lorlatro", missions.getStringExtra(SocialServiceFactory.GAME_PACKAGE_KEY));

		// Back on the main menu: the console hears of the exit and its catalog opens
		IGameSocialService service = ServiceManager.getSocialService();
		service.setCloudVar("lives", 3f);
		key(KeyEvent.KEYCODE_BACK);
		Intent exit = shadowOf(game.get()).getNextStartedActivity();
		assertEquals("launchEvent_exitGame", exit.getStringExtra(SocialServiceFactory.LAUNCH_EVENT_KEY));
		try {
			service.getCloudVar("lives");
			throw new AssertionError("the console still serves the game after its exit");
		} catch (KeyNotFoundException expected) {
		}
	}

	/** While the console bootstraps the game waits, then starts connected. */
	@Test
	public void theGameWaitsForTheConsolesBootstrap() throws Exception {
		// the console's first start cannot read the server's missions
		mServer = new ConsoleServerStandIn();
		mServer.setMissionsJson("-");
		mServer.start(ConsoleServerStandIn.DEFAULT_PORT);
		InstalledConsole.install();
		Robolectric.buildActivity(LorlaTro_2.class).setup();
		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		assertNull(ServiceManager.getSocialService());

		mServer.setMissionsJson("[]");
		for (int i = 0; i < 100 && wait.isShowing(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Thread.sleep(50);
		}
		assertFalse(wait.isShowing());
		waitFor(() -> ServiceManager.getSocialService() != null);
		assertSame(SocialServiceFactory.class, ServiceManager.getSocialService().getClass().getEnclosingClass());
	}

	/** An older console (version 7) is not used: the game's own service serves, no links open. */
	@Test
	public void anOlderConsoleIsNotUsed() throws Exception {
		PackageInfo old = new PackageInfo();
		old.packageName = SocialServiceFactory.CONSOLE_PACKAGE;
		old.versionCode = 7;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(old);
		ActivityController<LorlaTro_2> game = Player.start();
		assertSame(LorlaTro_2.class, ServiceManager.getSocialService().getClass().getEnclosingClass());
		Actions.openMoreGames();
		assertNull(shadowOf(game.get()).getNextStartedActivity());
		assertEquals(-2880, Actions.dalrodexUserLevel());
	}
}
