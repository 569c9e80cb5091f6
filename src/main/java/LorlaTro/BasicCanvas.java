package LorlaTro;

import LorlaTro.menus.BasicMenu;
import LorlaTro.menus.BasicScreen;
import LorlaTro.menus.Highscores;
import LorlaTro.menus.IMenuItemListener;
import LorlaTro.menus.MenuItem;
import LorlaTro.menus.TitlesScreen;
import LorlaTro.tools.BasicSprite;
import LorlaTro.tools.Command;
import LorlaTro.tools.Defines;
import LorlaTro.tools.RoomBackground;

import java.util.Vector;

import platforms.Android.GraphicsEx;
import platforms.Android.LorlaTro_2;
import platforms.base.GraphicFont;
import platforms.base.ResourceManager;

/**
 * The game loop. It picks the internal resolution that fits the screen, then runs a frame about
 * every FRAME_TIME ms on its own thread: logic of the top screen or of the current room, drawing,
 * and the renderer's events (also while paused, since the UI thread waits on them when the
 * surface goes). Screens (the default main menu, the in-game menu, user screens) stack over the
 * room; touches go to the top screen.
 */
public class BasicCanvas extends AbstractCanvas implements Runnable, IMenuItemListener {

	/** The running canvas. Inside this class the name hides the type platforms.Android.Canvas. */
	public static BasicCanvas Canvas;
	public static int ScreenDrawingOffsetX;
	public static int ScreenDrawingOffsetY;

	/** The room that levels from 2 up are loaded through. */
	public static final int LOADING_ROOM = 1;
	/** The room the game starts with when Play is chosen. */
	public static final int FIRST_LEVEL = 0;

	public static final int SCREEN_TYPE_MAIN_MENU = 0;
	public static final int SCREEN_TYPE_INGAME_MENU = 1;

	/** Internal resolutions, largest first; the first that fits the screen is taken. */
	private static final int[][] RESOLUTIONS = { { 480, 800 }, { 288, 480 }, { 192, 320 } };
	private static final int FRAME_TIME = 40;
	private static final int MENU_FONT = 0;

	/** Menu labels in ResourceManager.Strings. */
	private static final int STRING_PLAY = 270;
	private static final int STRING_HIGH_SCORES = 288;
	private static final int STRING_TITLES = 277;
	/** The lines the titles screen rolls. */
	private static final int STRING_TITLES_FIRST = 278;
	private static final int STRING_TITLES_LAST = 282;
	private static final int STRING_EXIT = 273;
	private static final int STRING_RESUME = 271;
	private static final int STRING_RESTART = 272;
	private static final int STRING_MAIN_MENU = 275;

	private static int myScore;

	public Vector myTimedTasksToAdd = new Vector();
	public int myCurrentLevel = -1;
	public int myLevelToLoad = -1;
	public int myLevelWeCameFrom = -1;
	public int myCurrentRoomLogicalWidth;
	public int myCurrentRoomLogicalHeight;
	public int myCurrentBackColor;
	public boolean myHasRestarted;
	public boolean myHighScoreRequested;

	private final platforms.Android.Canvas myView;
	private final GameManager myGameManager = new GameManager();
	private BasicMenu myMainMenu;
	private BasicMenu myInGameMenu;
	private MenuItem myPlayItem, myHighScoresItem, myTitlesItem, myExitItem, myResumeItem, myRestartItem, myMainMenuItem;
	private Thread myThread;
	private volatile boolean myRunning;
	private volatile boolean myPaused;
	private volatile boolean myIsSized;
	private volatile long myLastFrameTime;
	private int myProgress = -1;

	private BasicCanvas(platforms.Android.Canvas view) {
		myView = view;
	}

	/** Makes the canvas for the view; a canvas made before stops its loop. */
	public static void init(platforms.Android.Canvas view) {
		if (Canvas != null) {
			Canvas.myRunning = false;
		}
		Canvas = new BasicCanvas(view);
	}

	public static BasicCanvas getInstance() {
		return Canvas;
	}

	public static void setScore(int score) {
		myScore = score;
	}

	/**
	 * A run-once animation of the sprite ended. The game's own event handlers (its generated
	 * level content) take this event; the engine has nothing to do with it.
	 */
	public static void spriteAnimationEnded(int animationId, BasicSprite sprite) {
	}

	public void start() {
		myRunning = true;
		myLastFrameTime = System.currentTimeMillis();
		myThread = new Thread(this, "GameLoop");
		myThread.start();
	}

	public boolean isRunning() {
		return myRunning && myThread != null && myThread.isAlive();
	}

	/**
	 * Picks the largest internal resolution that fits (the smallest when none does), centres it
	 * on the screen and selects its assets; the first time it also builds and shows the menus.
	 */
	public synchronized void sizeChanged(int width, int height) {
		int[] chosen = RESOLUTIONS[RESOLUTIONS.length - 1];
		for (int[] resolution : RESOLUTIONS) {
			if (resolution[0] <= width && resolution[1] <= height) {
				chosen = resolution;
				break;
			}
		}
		boolean changed = chosen[0] != InternalWidth || chosen[1] != InternalHeight;
		InternalWidth = chosen[0];
		InternalHeight = chosen[1];
		ScreenDrawingOffsetX = (width - InternalWidth) / 2;
		ScreenDrawingOffsetY = (height - InternalHeight) / 2;
		if (changed || !myIsSized) {
			ResourceManager.selectAssetSet();
			buildMenus();
		}
		myView.onSizeChanged();
		if (!myIsSized) {
			myIsSized = true;
			pushScreen(myMainMenu);
		}
	}

	private void buildMenus() {
		GraphicFont font = GraphicFont.Fonts[MENU_FONT];
		BasicMenu oldMain = myMainMenu;
		BasicMenu oldInGame = myInGameMenu;
		myMainMenu = new BasicMenu(0, 0, InternalWidth, InternalHeight, GraphicFont.VCENTER, GraphicFont.HCENTER,
				SCREEN_TYPE_MAIN_MENU, this, font);
		myPlayItem = addItem(myMainMenu, STRING_PLAY, font);
		if (Defines.showHighScores) {
			myHighScoresItem = addItem(myMainMenu, STRING_HIGH_SCORES, font);
		}
		myTitlesItem = addItem(myMainMenu, STRING_TITLES, font);
		myExitItem = addItem(myMainMenu, STRING_EXIT, font);
		myInGameMenu = new BasicMenu(0, 0, InternalWidth, InternalHeight, GraphicFont.VCENTER, GraphicFont.HCENTER,
				SCREEN_TYPE_INGAME_MENU, this, font);
		myResumeItem = addItem(myInGameMenu, STRING_RESUME, font);
		myRestartItem = addItem(myInGameMenu, STRING_RESTART, font);
		myMainMenuItem = addItem(myInGameMenu, STRING_MAIN_MENU, font);
		myInGameMenu.setShouldFillScreen(true);
		// menus already on the stack are replaced by the ones for the new size
		for (int i = 0; i < getScreenCount(); i++) {
			if (getScreen(i) == oldMain || getScreen(i) == oldInGame) {
				replaceScreen(i, getScreen(i) == oldMain ? myMainMenu : myInGameMenu);
			}
		}
	}

	private MenuItem addItem(BasicMenu menu, int stringId, GraphicFont font) {
		MenuItem item = new MenuItem(ResourceManager.Strings[stringId], MenuItem.LAYOUT_CENTER, true, font);
		item.setButtonListener(this);
		menu.appendItem(item);
		return item;
	}

	public BasicMenu getMainMenu() {
		return myMainMenu;
	}

	public BasicMenu getInGameMenu() {
		return myInGameMenu;
	}

	/** The room's sprites, which the game's scripts act on through Actions. */
	public GameManager getGameManager() {
		return myGameManager;
	}

	public void run() {
		while (myRunning) {
			long frameStart = System.currentTimeMillis();
			myView.handleGraphicsEvents();
			if (!myPaused && myIsSized) {
				long elapsed = frameStart - myLastFrameTime;
				myLastFrameTime = frameStart;
				synchronized (this) {
					doLogic(elapsed);
					if (myView.isRendererReady()) {
						paint(myView.getBackbufferGraphics());
						myView.flushGraphics();
					}
				}
			}
			long left = FRAME_TIME - (System.currentTimeMillis() - frameStart);
			try {
				Thread.sleep(Math.max(1, left));
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void doLogic(long elapsed) {
		if (myHighScoreRequested) {
			myHighScoreRequested = false;
			Highscores highscores = new Highscores(0, 0, InternalWidth, InternalHeight, this, GraphicFont.Fonts[MENU_FONT]);
			highscores.addNewScore(myScore);
			pushScreen(highscores);
		}
		BasicScreen top = getCurrentScreen();
		if (top != null) {
			top.doLogic(elapsed);
		}
		if (top == null && myCurrentLevel != -1) {
			myGameManager.update(elapsed, myCurrentRoomLogicalWidth, myCurrentRoomLogicalHeight);
		}
	}

	private void paint(GraphicsEx g) {
		g.setClip(0, 0, InternalWidth, InternalHeight);
		g.setColor(myCurrentBackColor);
		g.fillRect(0, 0, InternalWidth, InternalHeight);
		BasicScreen top = getCurrentScreen();
		if (myCurrentLevel != -1 && (top == null || top == myInGameMenu)) {
			myGameManager.paint(g);
		}
		if (top != null) {
			top.paint(g);
		}
		if (myProgress >= 0) {
			int barWidth = InternalWidth * 3 / 4;
			int barHeight = InternalHeight / 40;
			int x = (InternalWidth - barWidth) / 2;
			int y = (InternalHeight - barHeight) / 2;
			g.setColor(0x404040);
			g.fillRect(x, y, barWidth, barHeight);
			g.setColor(GraphicFont.menuColor);
			g.fillRect(x, y, (int) ((long) barWidth * myProgress / (100 * Defines.PRECISION)), barHeight);
		}
	}

	/** Shows preloading progress, 0 to 100 scaled by 2880, and draws a frame with it at once. */
	public void performProgressBarStep(int progress) {
		synchronized (this) {
			myProgress = progress;
			if (myView.isRendererReady()) {
				paint(myView.getBackbufferGraphics());
				myView.flushGraphics();
			}
		}
	}

	/**
	 * The room changed: its sprites go, the world and room return to the screen's size, and the
	 * resources it asked for are preloaded.
	 */
	public synchronized void levelChanged(int level, int levelWeCameFrom) {
		myGameManager.clear();
		myGameManager.setWorldPositionX(0);
		myGameManager.setWorldPositionY(0);
		myGameManager.setBackground(new RoomBackground(level));
		myTimedTasksToAdd.removeAllElements();
		myCurrentRoomLogicalWidth = Defines.LOGICAL_WIDTH;
		myCurrentRoomLogicalHeight = Defines.LOGICAL_HEIGHT;
		myProgress = 0;
		ResourceManager.preloadResources();
		myProgress = -1;
	}

	private void startLevel(int level) {
		myCurrentLevel = level;
		myLevelToLoad = level;
		levelChanged(level, myLevelWeCameFrom);
	}

	public synchronized void handleStateChange(MenuItem item, int keyState) {
		if (item == myPlayItem) {
			popScreen();
			myHasRestarted = false;
			myLevelWeCameFrom = -1;
			startLevel(FIRST_LEVEL);
		} else if (item == myHighScoresItem) {
			pushScreen(new Highscores(0, 0, InternalWidth, InternalHeight, this, GraphicFont.Fonts[MENU_FONT]));
		} else if (item == myTitlesItem) {
			String[] titles = new String[STRING_TITLES_LAST - STRING_TITLES_FIRST + 1];
			System.arraycopy(ResourceManager.Strings, STRING_TITLES_FIRST, titles, 0, titles.length);
			pushScreen(new TitlesScreen(0, 0, InternalWidth, InternalHeight, titles, this, GraphicFont.Fonts[MENU_FONT], true));
		} else if (item == myExitItem) {
			triggerExitCommand();
		} else if (item == myResumeItem) {
			hideInGameMenu();
		} else if (item == myRestartItem) {
			hideInGameMenu();
			myHasRestarted = true;
			startLevel(myCurrentLevel);
		} else if (item == myMainMenuItem) {
			hideInGameMenu();
			myGameManager.clear();
			myCurrentLevel = -1;
			pushScreen(myMainMenu);
		}
	}

	public boolean isDefaultMainMenuVisible() {
		return isTopScreenOfType(SCREEN_TYPE_MAIN_MENU);
	}

	public boolean isIngameMenuVisible() {
		return isTopScreenOfType(SCREEN_TYPE_INGAME_MENU);
	}

	public boolean isUserScreenVisible() {
		BasicScreen top = getCurrentScreen();
		return top != null && !isDefaultMainMenuVisible() && !isIngameMenuVisible();
	}

	private boolean isTopScreenOfType(int type) {
		BasicScreen top = getCurrentScreen();
		return top != null && top.getType() == type;
	}

	/** Leaves the game, as the main menu's Exit does. */
	public void triggerExitCommand() {
		LorlaTro_2.Instance.shutdown();
	}

	/** The user screen's BACK command runs; a screen without one is just closed. */
	public synchronized void triggerBackCommand() {
		BasicScreen top = getCurrentScreen();
		if (top == null) {
			return;
		}
		Command back = top.getCommandOfType(Command.BACK);
		if (back != null) {
			top.triggerCommand(back);
		} else {
			popScreen();
		}
	}

	/** Shown over a running room only. */
	public synchronized void showInGameMenu() {
		if (getCurrentScreen() == null && myInGameMenu != null) {
			pushScreen(myInGameMenu);
		}
	}

	public synchronized void hideInGameMenu() {
		if (isIngameMenuVisible()) {
			popScreen();
		}
	}

	public synchronized void pointerPressed(int x, int y, int pointerId) {
		BasicScreen top = getCurrentScreen();
		if (top != null) {
			top.handlePointer(x, y, false);
		}
	}

	public synchronized void pointerDragged(int x, int y, int pointerId) {
		BasicScreen top = getCurrentScreen();
		if (top != null) {
			top.handlePointer(x, y, false);
		}
	}

	public synchronized void pointerReleased(int x, int y, int pointerId) {
		BasicScreen top = getCurrentScreen();
		if (top != null) {
			top.handlePointer(x, y, true);
		}
	}

	public void gameEnteringPause() {
		myPaused = true;
		ResourceManager.pauseAll();
		ResourceManager.onGameEnteringPause();
	}

	public void gameReturningFromPause() {
		ResourceManager.resumeAll();
		ResourceManager.onGameReturningFromPause();
		myLastFrameTime = System.currentTimeMillis();
		myPaused = false;
	}
}
