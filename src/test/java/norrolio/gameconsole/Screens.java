package norrolio.gameconsole;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.concurrent.Callable;

import norrolio.common.mvc.INavigationManager;
import norrolio.common.mvc.IView;
import norrolio.gameconsole.services.R;
import norrolio.gameconsole.views.impl.Catalog;
import norrolio.gameconsole.views.impl.TutorialView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;


/**
 * Test helper: opens the console's screens as the program does, by their navigation names, and
 * waits for what their background threads do.
 */
public final class Screens {
	private Screens() {
	}

	/**
	 * The Catalog as a start of the console opens it (as the Splash does, with intent): the tutorial
	 * comes first and is left with Back, then the tutorial opens the Catalog this gives.
	 */
	public static Catalog catalog(Intent intent) throws Exception {
		Catalog first = Robolectric.buildActivity(Catalog.class, intent).setup().get();
		shadowOf(first).getNextStartedActivity();
		TutorialView tutorial = started(shadowOf(first).getNextStartedActivityForResult().intent);
		tutorial.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		return started(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** Chooses the game at position in the catalog; gives the screen the Catalog opens for it, for a result. */
	public static IntentForResult choose(final Catalog catalog, int position) throws Exception {
		while (shadowOf(catalog).getNextStartedActivityForResult() != null) {
			// what was started before
		}
		shadowOf((ListView) catalog.findViewById(R.id.catalog_list)).performItemClick(position);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(catalog).peekNextStartedActivityForResult() != null;
			}
		});
		shadowOf(catalog).getNextStartedActivity();
		return shadowOf(catalog).getNextStartedActivityForResult();
	}

	/** Installs pkg on the device, as the host would hold it: a launcher activity. */
	public static void installGame(String pkg) {
		ComponentName launcher = new ComponentName(pkg, "platforms.Android.LorlaTro_2");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, filter);
	}

	/** Shows the screen registered as name from the screen from (or none) and creates the Activity started for it. */
	public static <T extends Activity> T open(IView from, String name, Bundle data) throws Exception {
		ConsoleJobs.injector().getInstance(INavigationManager.class).showView(from, 102, name, data);
		Intent intent = from instanceof Activity ? shadowOf((Activity) from).getNextStartedActivity()
				: shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return started(intent);
	}

	@SuppressWarnings("unchecked")
	public static <T extends Activity> T started(Intent intent) throws Exception {
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Runs the main looper until done answers true (at most 10 s); a background task may change the answer after. */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		boolean met = done.call();
		for (int i = 0; i < 1000 && !met; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			met = done.call();
		}
		assertTrue(met);
	}

	/** Waits until the analytics tracker got a page view that holds page. */
	public static void tracked(final String page) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (String view : GoogleAnalyticsTracker.getInstance().getPageViews()) {
					if (view.contains(page)) {
						return true;
					}
				}
				return false;
			}
		});
	}
}
