package norrolio.gameconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import norrolio.gameconsole.services.R;
import norrolio.gameconsole.views.impl.Catalog;
import norrolio.gameconsole.views.impl.TutorialView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** C6: the two-page tutorial ("tutorial"): taps walk on, Back walks back, leaving opens the catalog. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
	private static boolean completed() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("norrolio.gameconsole.tutorial", Context.MODE_PRIVATE)
				.getBoolean("norrolio.gameconsole.tutorial.shown", false);
	}

	private static void leftForTheCatalog(TutorialView tutorial) {
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tutorial.isFinishing());
		assertEquals(Catalog.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tapsWalkThroughBothPagesAndBackLeavesItUnfinished() throws Exception {
		TutorialView tutorial = Screens.open(null, "tutorial", null);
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

		// One tap, then Back twice: back on the first page, then out; it will show again.
		tutorial = Screens.open(null, "tutorial", null);
		tutorial.findViewById(R.id.tutorial_home_id).performClick();
		tutorial.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tutorial_home_id).getVisibility());
		assertFalse(tutorial.isFinishing());
		tutorial.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		leftForTheCatalog(tutorial);
		assertFalse(completed());
	}
}
