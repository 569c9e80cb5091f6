package norrolio.gameconsole.core.repositories;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.util.List;

import norrolio.gameconsole.core.models.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppRepositoryTest {

	private static Application game(String pkg, int sortOrder) {
		Application app = new Application();
		app.setExternalId("ext." + pkg);
		app.setName("Game " + pkg);
		app.setPackage(pkg);
		app.setCategory("Arcade", 3);
		app.setSortOrder(sortOrder);
		app.setThumbnail(new byte[] { 1, 2, 3 });
		app.setFree(true);
		app.setState(Application.State.Downloaded);
		app.setAPKPath("file:///data/game.apk");
		return app;
	}

	@Test
	public void storesFindsUpdatesAndDeletesGames() throws Exception {
		AppRepository repo = new AppRepository(new AppRepositoryHelper(RuntimeEnvironment.getApplication()));
		long id = repo.create(game("a.b", 2)).getID();
		repo.create(game("c.d", 1));

		Application read = repo.getByPackage("a.b");
		assertEquals(id, read.getID());
		assertEquals("Game a.b", repo.getByExternalId("ext.a.b").getName());
		assertEquals("Arcade", read.getCategories().get(0).Name);
		assertEquals(3, read.getCategories().get(0).SortOrder);
		assertArrayEquals(new byte[] { 1, 2, 3 }, read.getThumbnail());
		assertTrue(read.isFree());
		assertTrue(read.isViewable());
		assertEquals(Uri.parse("file:///data/game.apk"), read.getAPKPath());
		List<Application> all = repo.getAll();
		assertEquals("c.d", all.get(0).getPackage());
		assertEquals("a.b", all.get(1).getPackage());

		// AppManager's install step: Installed, APK path emptied
		read.setState(Application.State.Installed);
		read.setAPKPath(Uri.EMPTY);
		repo.update(read);
		Application installed = repo.get(id);
		assertEquals(Application.State.Installed, installed.getState());
		assertEquals(Uri.EMPTY, installed.getAPKPath());

		repo.delete(id);
		assertNull(repo.get(id));
		assertNull(repo.getByPackage("a.b"));
		assertEquals(1, repo.getAll().size());
	}
}
