package norrolio.gameconsole.core.repositories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.HashMap;
import java.util.Map;

import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.impl.CloudVariableRepositoryImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CloudVariableRepositoryImplTest {

	private static Application game(long id) {
		Application app = new Application();
		app.setID(id);
		return app;
	}

	@Test
	public void valuesAreKeptPerGameAndReplacedByKey() {
		CloudVariableRepositoryImpl repo = new CloudVariableRepositoryImpl(
				new AppRepositoryHelper(RuntimeEnvironment.getApplication()));
		repo.storeCloudValue(game(1), "GAME:score", 5f);
		repo.storeCloudValue(game(1), "GAME:score", 7.5f);
		repo.storeCloudValue(game(2), "GAME:score", 1f);

		Map<String, Float> batch = new HashMap<String, Float>();
		batch.put("GAME:score", 9f);
		batch.put("GAME:lives", 3f);
		assertEquals(2, repo.bulkUpdate(game(2), batch));

		assertEquals(7.5f, repo.queryCloudValue(game(1), "GAME:score"), 0f);
		assertEquals(9f, repo.queryCloudValue(game(2), "GAME:score"), 0f);
		assertEquals(3f, repo.queryCloudValue(game(2), "GAME:lives"), 0f);
		assertThrows(IllegalArgumentException.class, () -> repo.queryCloudValue(game(1), "GAME:lives"));
	}
}
