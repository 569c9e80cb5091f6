package norrolio.gameconsole.services.impl;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameConsoleInfoTest {

	@Test
	public void readsTheConsolesOwnPackageInfo() {
		GameConsoleInfo info = new GameConsoleInfo(RuntimeEnvironment.getApplication());
		assertEquals("dalrodex.norrolio.gameconsole.com", info.getInfo().packageName);
		assertEquals(8, info.getInfo().versionCode);
	}
}
