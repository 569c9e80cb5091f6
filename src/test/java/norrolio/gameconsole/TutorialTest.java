package norrolio.gameconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import norrolio.gameconsole.services.R;
import norrolio.gameconsole.views.impl.Catalog;
import norrolio.gameconsole.views.impl.TutorialView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The two-page tutorial ("tutorial"), which the Catalog opens first at each start of the console
 * until it is completed: taps walk on, Back walks back, leaving opens the catalog.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
	private static boolean completed() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("norrolio.gameconsole.tutorial", Context.MODE_PRIVATE)
				.getBoolean("norrolio.gameconsole.tutorial.shown", false);
	}

	/** The Catalog as the Splash opens it; gives the tutorial it opens instead of itself. */
	private static TutorialView start() throws Exception {
		Catalog catalog = Robolectric.buildActivity(Catalog.class).setup().get();
		assertTrue(catalog.isFinishing());
		return Screens.started(shadowOf(catalog).getNextStartedActivity());
	}

	/** The tutorial left for the Catalog, which then shows itself. */
	private static void leftForTheCatalog(TutorialView tutorial) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tutorial.isFinishing());
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Catalog.class.getName(), next.getComponent().getClassName());
		Catalog catalog = Screens.started(next);
		assertFalse(catalog.isFinishing());
		assertNull(shadowOf(catalog).getNextStartedActivity());
	}

	@Test
	public void tapsWalkThroughBothPagesAndCompleteIt() throws Exception {
		TutorialView tutorial = start();
		View home = tutorial.findViewById(R.id.tutorial_home_id);
		View wall = tutorial.findViewById(R.id.tutorial_missionwall_id);
		assertEquals(View.VISIBLE, home.getVisibility());
		assertEquals(View.INVISIBLE, wall.getVisibility());
		home.performClick();
		assertEquals(View.INVISIBLE, home.getVisibility());
		assertEquals(View.VISIBLE, wall.getVisibility());
		wall.performClick();
		leftForTheCatalog(tutorial);
		assertTrue(completed());
	}

	@Test
	public void backLeavesItUnfinishedForTheNextStart() throws Exception {
		// One tap, then Back twice: back on the first page, then out; it will show again.
		TutorialView tutorial = start();
		tutorial.findViewById(R.id.tutorial_home_id).performClick();
		tutorial.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tutorial_home_id).getVisibility());
		assertFalse(tutorial.isFinishing());
		tutorial.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		leftForTheCatalog(tutorial);
		assertFalse(completed());
	}
}
