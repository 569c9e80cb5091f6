package LorlaTro.menus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static platforms.Android.Player.choose;
import static platforms.Android.Player.key;
import static platforms.Android.Player.tapCommand;
import static platforms.Android.Player.top;
import static platforms.Android.Player.waitFor;

import LorlaTro.AbstractCanvas;
import LorlaTro.BasicCanvas;
import LorlaTro.tools.Actions;
import LorlaTro.tools.CanvasManagerTest;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import platforms.Android.GraphicsEx;
import platforms.Android.LorlaTro_2;
import platforms.Android.PersistenceStorage;
import platforms.Android.Player;
import platforms.base.GraphicFont;

/** A level's score goes into the high scores, which keep it across starts and clear on request. */
@RunWith(RobolectricTestRunner.class)
public class HighscoresTest {

	@Test
	public void newScoreGetsTheDefaultNameIsKeptAcrossStartsAndCleared() throws Exception {
		ActivityController<LorlaTro_2> game = Player.start();
		Highscores scores = playAndScore(1234);
		// the new row gets the default name and the table is stored at once
		assertArrayEquals(new String[] { "AAA", "", "" }, scores.myNames);
		assertArrayEquals(new String[] { "1234", "0000", "0000" }, scores.myScores);
		key(KeyEvent.KEYCODE_BACK);
		assertNull(top());

		// the next start reads the table, and a lower score goes below it
		game.pause().stop().destroy();
		Player.start();
		scores = playAndScore(50);
		assertArrayEquals(new String[] { "AAA", "AAA", "" }, scores.myNames);
		assertArrayEquals(new String[] { "1234", "0050", "0000" }, scores.myScores);

		// Clear asks first: No (Back) keeps the table, Yes empties it and stores that
		tapCommand(scores, true);
		assertEquals(6, top().getType());
		key(KeyEvent.KEYCODE_BACK);
		assertSame(scores, top());
		assertEquals("1234", scores.myScores[0]);
		tapCommand(scores, true);
		tapCommand(top(), true);
		assertSame(scores, top());
		assertArrayEquals(new String[] { "0000", "0000", "0000" }, scores.myScores);
		assertFalse(new String(PersistenceStorage.get("HighscoresRecord")).contains("AAA"));
		tapCommand(scores, false);
		assertNull(top());
	}

	@Test
	public void storedTableShowsNamesAndCheatMarksAndADamagedOneTheDefaults() throws Exception {
		Player.start();
		PersistenceStorage.set("HighscoresRecord",
				new byte[] { 3, 'B', 'A', 'Z', 4, '1', '2', '3', '4', 1, 0, 4, '0', '0', '0', '0', 0, 0, 4, '0', '0', '0', '0', 0 });
		final List<String> drawn = new ArrayList<String>();
		GraphicFont font = new GraphicFont((short) 0) {
			public void draw(GraphicsEx g, String text, int x, int y) {
				drawn.add(text);
			}
		};
		new Highscores(0, 0, AbstractCanvas.InternalWidth, AbstractCanvas.InternalHeight, BasicCanvas.getInstance(), font)
				.paint(new CanvasManagerTest.Recorder());
		assertTrue(drawn.toString(), drawn.containsAll(Arrays.asList("BAZ", "1234", "*")));

		PersistenceStorage.set("HighscoresRecord", new byte[] { 3, 'B', 'A', 'Z', 4, '1', '2', '3', '4', 0 });
		choose(BasicCanvas.getInstance().getMainMenu(), 1);
		Highscores scores = (Highscores) top();
		assertArrayEquals(new String[] { "", "", "" }, scores.myNames);
		assertArrayEquals(new String[] { "0000", "0000", "0000" }, scores.myScores);
	}

	/** Plays the first level, which scores and asks for the high scores as its script does. */
	private static Highscores playAndScore(int score) throws Exception {
		choose(BasicCanvas.getInstance().getMainMenu(), 0);
		Actions.setScoreAction(score);
		Actions.enterHighScore();
		waitFor(() -> top() instanceof Highscores);
		return (Highscores) top();
	}
}
