package LorlaTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import LorlaTro.tools.Actions;

import android.content.Intent;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import platforms.Android.LorlaTro_2;

/** The game's calls out of the game, with no console installed. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	/** Badges and coins through ServiceManager, answered by LorlaTro_2's local service. */
	@Test
	public void socialCallsAreAnsweredLocallyAndFailWhileReleased() {
		ActivityController<LorlaTro_2> game = Robolectric.buildActivity(LorlaTro_2.class).setup();
		Actions.unlockBadge("firstWorld");
		assertTrue(Actions.isBadgeUnlocked("firstWorld"));
		assertFalse(Actions.isBadgeEnabled("firstWorld"));
		Actions.earnCoins(5 * 2880);
		assertEquals(0, Actions.queryCoinBalance());
		assertFalse(Actions.spendCoins(2880));

		game.pause(); // the service is released while paused: requests fail
		assertFalse(Actions.isBadgeUnlocked("firstWorld"));
		game.resume();
		assertTrue(Actions.isBadgeUnlocked("firstWorld"));
	}

	/** A page opens in the browser, text goes to a share chooser, page views are tracked. */
	@Test
	public void urlShareAndPageViewLeaveTheGame() {
		LorlaTro_2 game = Robolectric.buildActivity(LorlaTro_2.class).setup().get();
		Actions.openUrlAction("http://127.0.0.1/lorlatro");
		Intent view = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/lorlatro", view.getDataString());

		Actions.shareText("LorlaTro", "I reached world 2");
		Intent chooser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		assertEquals("LorlaTro", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("I reached world 2", send.getStringExtra(Intent.EXTRA_TEXT));

		Actions.reportAnalyticsPageView("/world2");
		assertTrue(GoogleAnalyticsTracker.getInstance().getPageViews().contains("/game_lorlatro/world2"));
	}
}
