package norrolio.gameconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import norrolio.common.components.mailslot.MailslotService;
import norrolio.gameconsole.activities.AwardDialogActivity;
import norrolio.gameconsole.activities.RedirectToMarketActivity;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.messages.LevelUpMessage;
import norrolio.gameconsole.core.models.messages.ShowRateUsMessage;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.IGuidedTourManager;
import norrolio.gameconsole.services.R;
import norrolio.server.ConsoleServerStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** C9: the award dialog ("AwardDialog") over the awards polled from the mailslot, and its guided tour. */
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

	private static String text(Activity dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void touch(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	@Test
	public void missionsThenLevelUpWithItsTourThenMore() throws Exception {
		Injector injector = Screens.bootstrapped();
		Application lorlatro = injector.getInstance(IAppRepository.class).getByPackage("norrolio.lorlatro");
		IAwardsManager awards = injector.getInstance(IAwardsManager.class);
		awards.unlockBadge(lorlatro, "first_room");
		awards.unlockBadge(lorlatro, "high_score");

		AwardDialogActivity dialog = Screens.open(null, "AwardDialog", null);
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
		assertEquals(View.GONE, dialog.findViewById(R.id.ad_close_ok_Btn).getVisibility());
		ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.content);
		assertEquals(2, content.getChildCount());
		assertEquals(View.INVISIBLE, content.getChildAt(0).getVisibility());
		assertTrue(injector.getInstance(IGuidedTourManager.class).wasAwardWizardDisplayed());
		Screens.tracked("tutorial/2/start");
		ViewFlipper slides = (ViewFlipper) dialog.findViewById(R.id.gt_award_flipper);
		touch(content.getChildAt(1));
		touch(content.getChildAt(1));
		assertEquals(2, slides.getDisplayedChild());
		assertEquals(View.VISIBLE, content.getChildAt(0).getVisibility());
		assertTrue(dialog.findViewById(R.id.levelup_more_button).isEnabled());
		assertFalse(dialog.findViewById(R.id.levelup_share_button).isEnabled());

		dialog.findViewById(R.id.levelup_more_button).performClick();
		assertEquals(AwardDialogActivity.RESULT_MORE_CLICKED, shadowOf(dialog).getResultCode());
		Screens.tracked("catalog/social/level_up_more_missions/lorlatro/2");
	}

	@Test
	public void aFirstLevelUpLeftByBackThenShareThenXOpensRateUs() throws Exception {
		Injector injector = Screens.bootstrapped();
		LevelUpMessage levelUp = new LevelUpMessage();
		levelUp.ToLevel = 3;
		levelUp.MissionIdThatTriggeredLevelUp = 1;
		ShowRateUsMessage rateUs = new ShowRateUsMessage();
		rateUs.Level = 3;
		injector.getInstance(MailslotService.class).post(levelUp);
		injector.getInstance(MailslotService.class).post(rateUs);

		AwardDialogActivity dialog = Screens.open(null, "AwardDialog", null);
		assertEquals("You reached level 3", text(dialog, R.id.ad_sub_title));
		ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.content);
		assertEquals(2, content.getChildCount());
		content.getChildAt(1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, content.getChildCount());
		assertEquals(View.VISIBLE, content.getChildAt(0).getVisibility());
		Screens.tracked("tutorial/2/abort");

		dialog.findViewById(R.id.levelup_share_button).performClick();
		Intent share = shadowOf(dialog).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("I just reached level 1 playing LorlaTro. Get it here: market://details?id=norrolio.lorlatro",
				share.getStringExtra(Intent.EXTRA_TEXT));
		Screens.tracked("catalog/social/level_up_share/lorlatro/1");

		dialog.findViewById(R.id.ad_x_btn).performClick();
		Intent market = shadowOf(dialog).getNextStartedActivity();
		assertEquals(RedirectToMarketActivity.class.getName(), market.getComponent().getClassName());
		assertEquals(RedirectToMarketActivity.DialogType.RateUs.ordinal(), market.getIntExtra(RedirectToMarketActivity.DIALOG_TYPE_KEY, -1));
		assertEquals(3, market.getIntExtra(RedirectToMarketActivity.RATE_ME_LEVEL_KEY, -1));
		assertTrue(dialog.isFinishing());

		// Nothing waits in the mailslot: Close closes.
		dialog = Screens.open(null, "AwardDialog", null);
		dialog.findViewById(R.id.ad_close_ok_Btn).performClick();
		assertTrue(dialog.isFinishing());
	}
}
