package LorlaTro.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import LorlaTro.BasicCanvas;
import LorlaTro.GameManager;
import LorlaTro.menus.Highscores;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platforms.Android.LorlaTro_2;
import platforms.Android.MovableSprite;
import platforms.Android.Player;

/** A game script runs a room through Actions: level, camera, sprites and their moves. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

	private static final int P = Defines.PRECISION;

	@Test
	public void scriptRunsARoomWithSprites() throws Exception {
		Robolectric.buildActivity(LorlaTro_2.class).setup();
		BasicCanvas canvas = BasicCanvas.getInstance();
		GameManager room = canvas.getGameManager();
		BasicSprite box, bar;
		synchronized (canvas) {
			canvas.handleStateChange(canvas.getMainMenu().getItem(0), 0); // Play
			Actions.setLevelAction(2);
			assertEquals(BasicCanvas.LOADING_ROOM, canvas.myCurrentLevel);
			Actions.setLevelAction(0); // the loading room's script goes on to the level asked for
			assertEquals(2, canvas.myCurrentLevel);
			assertEquals(BasicCanvas.FIRST_LEVEL, canvas.myLevelWeCameFrom);
			Actions.setLevelAction(0);
			Actions.setRoomSizeAction(480, 400);
			Actions.setBackgroundColor(0x203040);
			box = BasicSprite.CreateAnimatable(null, 0, 0, 20, 20, 0, 0, 0, null, false);
			bar = BasicSprite.CreateAnimatable(new short[] { CanvasManager.LINE }, 1, 0, 40, 20, 0, 0, 0, null, false);
			bar.myCanvasManager.setPoints(0, new int[] { 0, 10 * P, 40 * P, 10 * P }); // along the bar
			room.append(box);
			room.append(bar);
			Actions.setPosition(box, 50 * P, 100 * P);
			Actions.moveSpriteInPath(box, new int[] { 50 * P, 150 * P, 70 * P, 150 * P }, 400 * P, 1, 0, true);
			Actions.setPositionY(bar, 300 * P);
			Actions.setVelocityX(bar, 400 * P);
			Actions.setAccelerationY(bar, -400 * P);
			Actions.setPositionZ(room, bar, 2, false);
			Actions.setAnimationSequenceRunOnce(room, box, 0, true);
			Actions.transformSprite(bar, 3, false);
			Actions.transformSprite(bar, 5, true); // a quarter turn more: on its side
			assertEquals(0, room.getBackground().getCell(0, 19)); // left of the room
			Actions.setWorldPositionX(room, 40 * P); // two tiles
			Actions.setBackgroundVelocityX(room, 100 * P);
			Actions.addTimedTask(3, box.myUID, box.myUID, 500, false);
			Actions.setScoreAction(1200);
		}
		Thread.sleep(700);
		synchronized (canvas) {
			assertEquals(0x203040, canvas.myCurrentBackColor);
			assertEquals(480 * P, canvas.myCurrentRoomLogicalWidth);
			assertEquals(1, canvas.myTimedTasksToAdd.size());
			// the path ended at its last vertex; drawn 40 units left of it (the world moved)
			assertEquals(70 * P, box.myPhysicalSprite.getLogicalX());
			assertEquals(Defines.logicalToInternalX(30 * P, false), box.myPhysicalSprite.getX());
			assertFalse(box.myPhysicalSprite.myMovableSprite.isRunningOnce());
			assertTrue(bar.myPhysicalSprite.getLogicalX() > 50 * P);
			assertTrue(bar.myPhysicalSprite.getLogicalY() < 300 * P - 10 * P);
			assertEquals(20 * P, bar.myPhysicalSprite.getLogicalWidth());
			final int[] line = new int[4];
			bar.myCanvasManager.drawCanvas(new CanvasManagerTest.Recorder() {
				public void drawLine(int x1, int y1, int x2, int y2) {
					line[0] = x1; line[1] = y1; line[2] = x2; line[3] = y2;
				}
			});
			assertTrue(line[0] == line[2] && line[1] != line[3]); // its line turned with it
			TiledBackground bg = room.getBackground();
			int cell = Defines.internalToLogicalX(bg.getCellWidth());
			assertEquals(1, bg.getCell(0, 19)); // the room's first columns
			assertTrue(bg.getLogicalX() > cell); // its velocity carried it two cells on from one cell left
			assertEquals((GameManager.WorldPositionX + bg.getLogicalX()) / cell, bg.myCurrentTileColumn); // the grid followed
			// collision: the bar laid over the box, then beside it
			MovableSprite boxImage = box.myPhysicalSprite.myMovableSprite;
			Actions.setPosition(bar, 75 * P, 150 * P);
			assertTrue(bar.myPhysicalSprite.myMovableSprite.pixelLevelCollidesWith(boxImage));
			Actions.move(bar, 20 * P, 0);
			assertFalse(bar.myPhysicalSprite.myMovableSprite.pixelLevelCollidesWith(boxImage));
			Actions.setVisibility(bar, false);
			assertFalse(bar.myPhysicalSprite.isVisible());
			Actions.destroySpriteDrawing(room, bar.myUID, false);
			Actions.setRelativeSprite(room, box, true, 0, 0, 20 * P, 400 * P); // the camera keeps the box in view
		}
		Player.waitFor(() -> room.getSprite(bar.myUID) == null);
		synchronized (canvas) {
			assertEquals(50 * P, GameManager.WorldPositionX);
			Actions.enterHighScore();
		}
		Player.waitFor(() -> canvas.getCurrentScreen() instanceof Highscores);
	}

	@Test
	public void worldJumpOfAWholeGridRefillsTheBackground() throws Exception {
		Player.start();
		BasicCanvas canvas = BasicCanvas.getInstance();
		TiledBackground bg;
		synchronized (canvas) {
			canvas.handleStateChange(canvas.getMainMenu().getItem(0), 0); // Play: the first room
			bg = canvas.getGameManager().getBackground();
			assertEquals(1, bg.getCell(5, 19)); // the room's floor
			Actions.setWorldPositionY(canvas.getGameManager(), bg.getRows() * Defines.internalToLogicalY(bg.getCellHeight()));
		}
		Player.run(200);
		synchronized (canvas) {
			assertEquals(0, bg.getCell(5, 19)); // a whole grid below the floor
		}
	}
}
