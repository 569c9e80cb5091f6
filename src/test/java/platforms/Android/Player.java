package platforms.Android;

import static org.junit.Assert.assertTrue;

import LorlaTro.BasicCanvas;
import LorlaTro.menus.BasicMenu;
import LorlaTro.menus.BasicScreen;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Plays the game as a player does: starts it, lets it run, presses keys and touches the screen. */
public final class Player {

	private Player() {
	}

	/** Starts the game as Android does and waits for its main menu. */
	public static ActivityController<LorlaTro_2> start() throws Exception {
		ActivityController<LorlaTro_2> game = Robolectric.buildActivity(LorlaTro_2.class).setup();
		waitFor(() -> BasicCanvas.getInstance() != null && BasicCanvas.getInstance().isDefaultMainMenuVisible());
		return game;
	}

	public static void run(long millis) throws Exception {
		GameStart.runLoop(millis);
	}

	/** Lets the game run until the condition holds (3 s at most). */
	public static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			GameStart.runLoop(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Presses and releases a key on the activity. */
	public static void key(int keyCode) {
		LorlaTro_2.Instance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		LorlaTro_2.Instance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/** A touch on the game's view at internal coordinates. */
	public static void touch(int action, int x, int y) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, x + BasicCanvas.ScreenDrawingOffsetX,
				y + BasicCanvas.ScreenDrawingOffsetY, 0);
		((ViewGroup) LorlaTro_2.Instance.findViewById(android.R.id.content)).getChildAt(0).dispatchTouchEvent(event);
		event.recycle();
	}

	public static void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** Taps the middle of a menu's item (the items stand centred in the menu, one under another). */
	public static void choose(BasicMenu menu, int index) {
		int total = 0, before = 0;
		for (int i = 0; i < menu.size(); i++) {
			int height = menu.getItem(i).getHeight(menu.getWidth());
			before += i < index ? height : 0;
			total += height;
		}
		int y = menu.getYForChild() + (menu.getHeightForChild() - total) / 2 + before
				+ menu.getItem(index).getHeight(menu.getWidth()) / 2;
		tap(menu.getX() + menu.getWidth() / 2, y);
	}

	/** Taps the left or right soft key of the screen's command bar. */
	public static void tapCommand(BasicScreen screen, boolean right) {
		tap(screen.getX() + screen.getWidth() * (right ? 3 : 1) / 4, screen.getY() + screen.getHeight() - 2);
	}

	public static BasicScreen top() {
		return BasicCanvas.getInstance().getCurrentScreen();
	}

	/** A field the screen keeps to itself, as what the player sees of it. */
	public static Object field(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	/** Draws while the game loop waits, keeping the last arguments of each GL call by its name. */
	public static void recordGL(Map<String, Object[]> calls, Runnable drawing) throws Exception {
		waitFor(GLGraphicsEx.getInstance()::isGLReady);
		synchronized (BasicCanvas.getInstance()) {
			GL10 gl = GLGraphicsEx.GL;
			GLGraphicsEx.GL = GLGraphicsEx.GL11 = (GL11) Proxy.newProxyInstance(gl.getClass().getClassLoader(),
					gl.getClass().getInterfaces(), (proxy, method, args) -> {
						calls.put(method.getName(), args);
						return method.invoke(gl, args);
					});
			try {
				drawing.run();
			} finally {
				GLGraphicsEx.GL = gl;
				GLGraphicsEx.GL11 = (GL11) gl;
			}
		}
	}
}
