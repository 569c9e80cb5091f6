/*
 * Drives the award dialog after a bootstrapped console. playAndExit unlocks badges on the game
 * with package norrolio.lorlatro, starts the Catalog with the exit-game launch event and returns
 * the intent the Catalog started, which each test opens with Screens.started. The awards then
 * appear one page at a time, each OK moving to the next. A level-up page adds a guided tour as a
 * second child of the content view while the dialog beneath is hidden. Screens.tracked is given
 * the path each step is expected to report, and the server runs once for the class on
 * DEFAULT_PORT.
 */
package norrolio.gameconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.inject.Injector;

import norrolio.gameconsole.activities.AwardDialogActivity;
import norrolio.gameconsole.activities.RedirectToMarketActivity;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.IGuidedTourManager;
import norrolio.gameconsole.services.R;
import norrolio.gameconsole.services.SocialServiceFactory;
import norrolio.gameconsole.views.impl.Catalog;
import norrolio.server.ConsoleServerStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The award dialog ("AwardDialog") over the awards a game left in the mailslot, and its guided tour. */
@RunWith(RobolectricTestRunner.class)
public class AwardDialogTest {
	private static ConsoleServerStandIn sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = new ConsoleServerStandIn().start(ConsoleServerStandIn.DEFAULT_PORT);
	}

	@AfterClass
	public static void stopServer() {
		sServer.stop();
	}

	/**
	 * Reads a TextView's text by id; a view of another type throws ClassCastException, and an id
	 * not found throws NullPointerException.
	 */
	private static String text(Activity dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * A single ACTION_DOWN at (10, 10) with zero times and no matching UP; the tests count each
	 * such touch as one step forward through the tour.
	 */
	private static void touch(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	/**
	 * Plays LorlaTro after the console's start: its badges unlock (as the console's service does for
	 * the game), then the game exits to the Catalog, which opens the award dialog when awards wait.
	 */
	private static Intent playAndExit(String... badges) throws Exception {
		// Waits for the bootstrap so that the game and its missions are stored before any badge
		// unlocks.
		Injector injector = ConsoleJobs.bootstrapped();
		Screens.catalog(null);
		Application lorlatro = injector.getInstance(IAppRepository.class).getByPackage("norrolio.lorlatro");
		// Each named badge is unlocked for the game, leaving awards waiting for the Catalog to
		// find.
		for (String badge : badges) {
			injector.getInstance(IAwardsManager.class).unlockBadge(lorlatro, badge);
		}
		// launchEvent_exitGame makes the Catalog check for waiting awards; the intent returned is
		// the award dialog it started, or null when nothing waits, as the last test shows.
		Catalog catalog = Screens.started(SocialServiceFactory.buildCatalogIntent("norrolio.lorlatro", "launchEvent_exitGame"));
		return shadowOf(catalog).getNextStartedActivity();
	}

	@Test
	public void missionsThenLevelUpWithItsTourThenMore() throws Exception {
		// Two badges, then a level-up: three pages, each reached by the OK of the one before.
		AwardDialogActivity dialog = Screens.started(playAndExit("first_room", "high_score"));
		assertEquals("First steps", text(dialog, R.id.ad_sub_title));
		assertEquals("Leave the first room", text(dialog, R.id.ad_bodyText));
		assertEquals("50", text(dialog, R.id.ad_xp_value));
		assertEquals("10", text(dialog, R.id.ad_coin_value));
		dialog.findViewById(R.id.ad_close_ok_Btn).performClick();
		assertEquals("Top of the tower", text(dialog, R.id.ad_sub_title));
		dialog.findViewById(R.id.ad_close_ok_Btn).performClick();

		// The first level-up: the dialog, then the tour over it.
		assertEquals("Level up!", text(dialog, R.id.ad_title));
		assertEquals("You reached level 2", text(dialog, R.id.ad_sub_title));
		assertEquals("Your new rank: Apprentice.", text(dialog, R.id.ad_bodyText));
		assertEquals("+5% coins", text(dialog, R.id.levelup_coins_bonus_text));
		// The level-up page hides OK; its own More and Share buttons take over.
		assertEquals(View.GONE, dialog.findViewById(R.id.ad_close_ok_Btn).getVisibility());
		ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.content);
		// Child 0 is the dialog's layout, now INVISIBLE; child 1 is the tour laid over it.
		assertEquals(2, content.getChildCount());
		assertEquals(View.INVISIBLE, content.getChildAt(0).getVisibility());
		// The guided tour manager records that the award tour was shown.
		assertTrue(ConsoleJobs.injector().getInstance(IGuidedTourManager.class).wasAwardWizardDisplayed());
		Screens.tracked("tutorial/2/start");
		ViewFlipper slides = (ViewFlipper) dialog.findViewById(R.id.gt_award_flipper);
		// Two touches move the flipper from slide 0 to slide 2, which shows the dialog again with
		// More enabled and Share disabled.
		touch(content.getChildAt(1));
		touch(content.getChildAt(1));
		assertEquals(2, slides.getDisplayedChild());
		assertEquals(View.VISIBLE, content.getChildAt(0).getVisibility());
		assertTrue(dialog.findViewById(R.id.levelup_more_button).isEnabled());
		assertFalse(dialog.findViewById(R.id.levelup_share_button).isEnabled());

		dialog.findViewById(R.id.levelup_more_button).performClick();
		// More sets RESULT_MORE_CLICKED as the activity's result.
		assertEquals(AwardDialogActivity.RESULT_MORE_CLICKED, shadowOf(dialog).getResultCode());
		Screens.tracked("catalog/social/level_up_more_missions/lorlatro/2");
	}

	@Test
	public void aFirstLevelUpLeftByBackThenShareThenXOpensRateUs() throws Exception {
		// last_room alone leads to a level-up to 3 rather than 2, so the level in the texts below
		// differs from the first test.
		AwardDialogActivity dialog = Screens.started(playAndExit("last_room"));
		assertEquals("The tower's top", text(dialog, R.id.ad_sub_title));
		dialog.findViewById(R.id.ad_close_ok_Btn).performClick();
		// The level-up page is checked only after the main looper idles following the OK click.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("You reached level 3", text(dialog, R.id.ad_sub_title));
		ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.content);
		assertEquals(2, content.getChildCount());
		// Back on the tour asks for confirmation; the positive button aborts the tour, removing it
		// from the content view and showing the dialog again.
		content.getChildAt(1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, content.getChildCount());
		assertEquals(View.VISIBLE, content.getChildAt(0).getVisibility());
		Screens.tracked("tutorial/2/abort");

		// Share starts a chooser; the text in its EXTRA_INTENT carries the level and the game's
		// market link.
		dialog.findViewById(R.id.levelup_share_button).performClick();
		Intent share = shadowOf(dialog).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("I just reached level 3 playing LorlaTro. Get it here: market://details?id=norrolio.lorlatro",
				share.getStringExtra(Intent.EXTRA_TEXT));
		Screens.tracked("catalog/social/level_up_share/lorlatro/3");

		// X leaves the rest for the rate-us dialog, whose OK opens the console in the market.
		dialog.findViewById(R.id.ad_x_btn).performClick();
		assertTrue(dialog.isFinishing());
		RedirectToMarketActivity rateUs = Screens.started(shadowOf(dialog).getNextStartedActivity());
		TextView ok = (TextView) rateUs.findViewById(R.id.market_dialog_ok);
		assertEquals("Rate now", ok.getText().toString());
		// The OK label has a typeface set that is not the default.
		assertTrue(ok.getTypeface() != null && ok.getTypeface() != android.graphics.Typeface.DEFAULT);
		Screens.tracked("catalog/social/Rating/Displayed/3");
		ok.performClick();
		// OK opens the market page of the console's own package and finishes the screen.
		assertEquals("market://details?id=" + rateUs.getPackageName(), shadowOf(rateUs).getNextStartedActivity().getDataString());
		assertTrue(rateUs.isFinishing());
		Screens.tracked("catalog/social/Rating/Yes/3");

		// Nothing waits in the mailslot now: the next exit opens no award dialog.
		Catalog catalog = Screens.started(SocialServiceFactory.buildCatalogIntent("norrolio.lorlatro", "launchEvent_exitGame"));
		assertNull(shadowOf(catalog).getNextStartedActivity());
	}
}
