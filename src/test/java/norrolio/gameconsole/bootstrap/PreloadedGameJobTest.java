package norrolio.gameconsole.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import norrolio.common.utils.ApkUtils;
import norrolio.gameconsole.ConsoleJobs;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.services.BootstrapService;
import norrolio.server.ConsoleServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C19: the game the console ships with is in its repository from the first start, server or not. */
@RunWith(RobolectricTestRunner.class)
public class PreloadedGameJobTest {

	@Test
	public void firstStartWithoutServerHoldsThePreloadedGameWhichTheCatalogThenJoins() throws Exception {
		IAppRepository repository = ConsoleJobs.injector().getInstance(IAppRepository.class);
		ConsoleJobs.waitFor(() -> {
			try {
				// the record is stored before its APK is written
				return new ApkUtils().isValidApk(repository.getByExternalId("lorlatro").getAPKPath());
			} catch (Exception e) {
				return false;
			}
		});
		Application game = repository.getByExternalId("lorlatro");
		assertEquals("norrolio.lorlatro", game.getPackage());
		assertEquals(Application.State.Downloaded, game.getState());
		assertTrue(game.getThumbnail().length > 0);
		BootstrapService bootstrap = ConsoleJobs.injector().getInstance(BootstrapService.class);

		// The next start, with the server there, brings the catalog in around it.
		ConsoleServerStandIn server = new ConsoleServerStandIn().start(ConsoleServerStandIn.DEFAULT_PORT);
		try {
			bootstrap.bootstrap();
		} finally {
			server.stop();
		}
		List<Application> games = repository.getAll();
		assertEquals(3, games.size());
		assertEquals(game.getID(), games.get(0).getID());
		assertEquals(Application.State.Downloaded, games.get(0).getState());
		assertEquals("Guide Lorla through the rooms of the tower.", games.get(0).getDescription());
	}
}
