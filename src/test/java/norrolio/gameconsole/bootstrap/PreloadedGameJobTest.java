package norrolio.gameconsole.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import norrolio.common.utils.ApkUtils;
import norrolio.gameconsole.ConsoleJobs;
import norrolio.gameconsole.Screens;
import norrolio.gameconsole.com.GameConsoleApplication;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.services.BootstrapService;
import norrolio.server.ConsoleServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The game the console ships with is in its repository from the first start, server or not. */
@RunWith(RobolectricTestRunner.class)
public class PreloadedGameJobTest {

	/** The console started on a device where LorlaTro is installed already. */
	public static class OnDeviceWithLorlaTro extends GameConsoleApplication {
		@Override
		public void onCreate() {
			Screens.installGame("norrolio.lorlatro");
			super.onCreate();
		}
	}

	/** The preloaded game once the first start has stored it with its APK. */
	private static Application preloaded(IAppRepository repository) throws Exception {
		ConsoleJobs.waitFor(() -> {
			try {
				// the record is stored before its APK is written
				return new ApkUtils().isValidApk(repository.getByExternalId(ConsoleServerStandIn.LORLATRO).getAPKPath());
			} catch (Exception e) {
				return false;
			}
		});
		return repository.getByExternalId(ConsoleServerStandIn.LORLATRO);
	}

	@Test
	public void firstStartWithoutServerHoldsThePreloadedGameWhichTheCatalogThenJoins() throws Exception {
		IAppRepository repository = ConsoleJobs.injector().getInstance(IAppRepository.class);
		Application game = preloaded(repository);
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

	@Test
	@Config(application = OnDeviceWithLorlaTro.class)
	public void aPreloadedGameOnTheDeviceIsInstalled() throws Exception {
		assertEquals(Application.State.Installed, preloaded(ConsoleJobs.injector().getInstance(IAppRepository.class)).getState());
	}
}
