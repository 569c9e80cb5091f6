/*
 * Checks what the console offers games. This covers the persistent content provider's shared and
 * per-game values and the social service's binding of a game by package. It also covers the game
 * page intent. Shared values are read one name at a time through a query and written with
 * bulkInsert. URIs the provider does not accept give 0 rows or a null cursor. The service is
 * created in-process and bound through its own onBind, so its calls run directly. Two tests add a
 * LorlaTro record first, because the service and the game page look the game up by package.
 */
package norrolio.gameconsole.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.widget.TextView;

import norrolio.common.utils.MoDi;
import norrolio.gameconsole.activities.GamePageActivity;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.services.impl.SocialService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the console serves games: its content providers' URIs and its service's binding of a game. */
@RunWith(RobolectricTestRunner.class)
public class ForGamesTest {
	/**
	 * Base URI of the persistent provider; shared values sit under shared_cloud/, and per-game
	 * ones under cloud/ plus the package.
	 */
	private static final String PERSISTENT = "content://norrolio.gameconsole.services.contentprovider.persistent/";

	/**
	 * Reads the value column of one shared name, or -1 when the query gives no row; the cursor is
	 * closed either way. For example, "music" is never written, so it reads -1.
	 */
	private static float shared(ContentResolver resolver, String name) {
		Cursor cursor = resolver.query(Uri.parse(PERSISTENT + "shared_cloud/" + name), new String[] { "value" }, null, null, null);
		try {
			return cursor.moveToFirst() ? cursor.getFloat(0) : -1;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Stores a LorlaTro record through the app's own injector, so the provider and service find
	 * the package.
	 */
	private static void addLorlaTro() throws Exception {
		Application game = new Application();
		game.setExternalId("lorlatro");
		game.setName("LorlaTro");
		game.setPackage("norrolio.lorlatro");
		MoDi.getInjector(RuntimeEnvironment.getApplication()).getInstance(IAppRepository.class).create(game);
	}

	/** Shared values in a batch, read one by one; the player's level from the start; unknown games and URIs refused. */
	@Test
	public void sharedValuesAreKeptAndUnknownGamesAndUrisRefused() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// player_level starts at 1 and player_xp at 0 before anything is written.
		assertEquals(1f, shared(resolver, "player_level"), 0f);
		assertEquals(0f, shared(resolver, "player_xp"), 0f);
		ContentValues row = new ContentValues();
		row.put("name", "volume");
		row.put("value", 0.5f);
		ContentValues[] rows = { row };
		// bulkInsert returns the count of rows stored: one here.
		assertEquals(1, resolver.bulkInsert(Uri.parse(PERSISTENT + "shared_cloud"), rows));
		assertEquals(0.5f, shared(resolver, "volume"), 0f);
		assertEquals(-1f, shared(resolver, "music"), 0f);

		// A package with no game record is refused: nothing is inserted and the query gives null.
		assertEquals(0, resolver.bulkInsert(Uri.parse(PERSISTENT + "cloud/norrolio.unknown"), rows));
		assertNull(resolver.query(Uri.parse(PERSISTENT + "cloud/norrolio.unknown"), null, null, null, null));
		// Inserts go only to the collection URI; a single-name URI takes none.
		assertEquals(0, resolver.bulkInsert(Uri.parse(PERSISTENT + "shared_cloud/volume"), rows));
		// The cloud path without a package is not a URI the provider answers.
		assertNull(resolver.query(Uri.parse(PERSISTENT + "cloud"), null, null, null, null));
	}

	/** A game is bound by its own package only; values then are the game's. */
	@Test
	public void aGameIsBoundByItsOwnPackageOnly() throws Exception {
		addLorlaTro();
		// onBind(null) hands back the service's binder, and asInterface wraps it so calls run in
		// this process.
		IGameSocialServiceAndroid service = IGameSocialServiceAndroid.Stub.asInterface(
				Robolectric.buildService(SocialService.class).create().get().onBind(null));

		service.setGameUID("norrolio.lorlatro"); // the console's own process names the game
		service.setCloudVar("lives", 3f);
		// Here the process's UID does not own the package, so the game is not bound and only the
		// status, 0, is checked.
		assertEquals(0, service.getCloudVar("lives").getStatus());

		// Makes the test process's UID own LorlaTro's package, so the same setGameUID call now
		// binds it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(Process.myUid(), "norrolio.lorlatro");
		service.setGameUID("norrolio.lorlatro");
		service.setCloudVar("lives", 3f);
		// Once bound, the value set is read back: 3.
		assertEquals(3f, service.getCloudVar("lives").getValue(), 0f);
	}

	/** The game page a game opens shows that game. */
	@Test
	public void theGamePageShowsTheGameThatOpensIt() throws Exception {
		addLorlaTro();
		// The intent carries the game's package and the event name; the page looks the game up by
		// that package.
		GamePageActivity page = Robolectric.buildActivity(GamePageActivity.class,
				SocialServiceFactory.buildGamePageIntent("norrolio.lorlatro", "launchEvent_gameMissionPage")).setup().get();
		// The title is the stored record's name, so the page shows the game added above.
		assertEquals("LorlaTro", ((TextView) page.findViewById(R.id.game_page_title)).getText().toString());
	}
}
