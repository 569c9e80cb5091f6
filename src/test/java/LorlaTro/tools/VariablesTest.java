package LorlaTro.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import LorlaTro.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platforms.Android.LorlaTro_2;
import platforms.Android.PersistenceStorage;

/** Progress is saved in the local record, read back at the next start, reset, and read from the cloud. */
@RunWith(RobolectricTestRunner.class)
public class VariablesTest {

	private static final int LEVEL_REACHED = 0, BEST_SCORE = 1;

	@Test
	public void progressIsSavedLoadedResetAndReadFromTheCloud() throws Exception {
		Robolectric.buildActivity(LorlaTro_2.class).setup().pause().stop().destroy();
		Variables.global_intCloud[BEST_SCORE] = 5 * 2880;
		Variables.global_intCloud[LEVEL_REACHED] = 3 * 2880;
		Variables.savePersistentVariables(); // no console: the cloud batch goes nowhere, the record is kept
		assertNotNull(PersistenceStorage.get("PersistentVariablesRecord"));

		Robolectric.buildActivity(LorlaTro_2.class).setup(); // the next start loads the record
		assertEquals(5 * 2880, Variables.global_intCloud[BEST_SCORE]);
		assertEquals(3 * 2880, Variables.global_intCloud[LEVEL_REACHED]);

		Variables.resetPersistentVariables();
		assertNull(PersistenceStorage.get("PersistentVariablesRecord"));
		assertEquals(0, Variables.global_intCloud[BEST_SCORE]);
		assertEquals(2880, Variables.global_intCloud[LEVEL_REACHED]);

		// the game's cloud holds a best score only
		ServiceManager.getSocialService().setCloudVar("bestScore@1", 7.5f);
		Variables.loadCloudVariables();
		assertTrue(Variables.CloudVariabledLoaded);
		assertEquals(21600, Variables.global_intCloud[BEST_SCORE]);
		assertEquals(2880, Variables.global_intCloud[LEVEL_REACHED]);
	}
}
