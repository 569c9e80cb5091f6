/*
 * Posts before create to check that the mailslot refuses with an IOException, then after create
 * posts eleven rate-us messages and a level-up and polls one. A second instance on the same
 * application drains the rest, so the queue lives outside the instance that wrote it and is read
 * in post order.
 */
package norrolio.common.components.mailslot.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import norrolio.common.components.mailslot.MailslotIsEmptyMessage;
import norrolio.gameconsole.core.models.messages.LevelUpMessage;
import norrolio.gameconsole.core.models.messages.ShowRateUsMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MailslotServiceImplTest {

	@Test
	public void messagesComeOutInPostOrderAndOutlastTheService() throws Exception {
		MailslotServiceImpl mailslot = new MailslotServiceImpl(RuntimeEnvironment.getApplication());
		assertThrows(IOException.class, () -> mailslot.post(new ShowRateUsMessage()));
		mailslot.create();
		for (int level = 1; level <= 11; level++) {
			ShowRateUsMessage rateUs = new ShowRateUsMessage();
			rateUs.Level = level;
			mailslot.post(rateUs);
		}
		LevelUpMessage levelUp = new LevelUpMessage();
		levelUp.ToLevel = 3;
		mailslot.post(levelUp);
		// The first poll takes level 1, so the reopened instance must start at level 2.
		assertEquals(1, ((ShowRateUsMessage) mailslot.poll()).Level);

		// No create call here: polling works on a fresh instance without it.
		MailslotServiceImpl reopened = new MailslotServiceImpl(RuntimeEnvironment.getApplication());
		for (int level = 2; level <= 11; level++) {
			assertEquals(level, ((ShowRateUsMessage) reopened.poll()).Level);
		}
		assertEquals(3, ((LevelUpMessage) reopened.poll()).ToLevel);
		// An empty queue answers with a MailslotIsEmptyMessage rather than null.
		assertTrue(reopened.poll() instanceof MailslotIsEmptyMessage);
	}
}
