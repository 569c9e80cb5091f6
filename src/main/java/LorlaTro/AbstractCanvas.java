package LorlaTro;

import LorlaTro.menus.BasicScreen;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * What every game canvas shares: the screen density, the internal resolution, the readers of the
 * data files and the stack of screens shown over the game.
 *
 * The data files are big-endian (DataInputStream). Each array starts with a short count: a short
 * or int array holds that many shorts or ints; a 2D array holds that many 1D arrays, and a 3D
 * array that many 2D arrays. The table the array goes into is passed along but not needed for
 * reading.
 */
public abstract class AbstractCanvas {

	public static int DPI;
	public static int InternalWidth;
	public static int InternalHeight;

	private final Vector<BasicScreen> myScreens = new Vector<BasicScreen>();

	public static short[] getNextShortArray(DataInputStream dis, short[][] table) throws IOException {
		short[] result = new short[dis.readShort()];
		for (int i = 0; i < result.length; i++) {
			result[i] = dis.readShort();
		}
		return result;
	}

	public static int[] getNextIntArray(DataInputStream dis, int[][] table) throws IOException {
		int[] result = new int[dis.readShort()];
		for (int i = 0; i < result.length; i++) {
			result[i] = dis.readInt();
		}
		return result;
	}

	public static int[][] getNextInt2DArray(DataInputStream dis, int[][][] table) throws IOException {
		int[][] result = new int[dis.readShort()][];
		for (int i = 0; i < result.length; i++) {
			result[i] = getNextIntArray(dis, result);
		}
		return result;
	}

	public static int[][][] getNextInt3DArray(DataInputStream dis, int[][][][] table) throws IOException {
		int[][][] result = new int[dis.readShort()][][];
		for (int i = 0; i < result.length; i++) {
			result[i] = getNextInt2DArray(dis, result);
		}
		return result;
	}

	public static short[][] getNextShort2DArray(DataInputStream dis, short[][][] table) throws IOException {
		short[][] result = new short[dis.readShort()][];
		for (int i = 0; i < result.length; i++) {
			result[i] = getNextShortArray(dis, result);
		}
		return result;
	}

	public static short[][][] getNextShort3DArray(DataInputStream dis, short[][][][] table) throws IOException {
		short[][][] result = new short[dis.readShort()][][];
		for (int i = 0; i < result.length; i++) {
			result[i] = getNextShort2DArray(dis, result);
		}
		return result;
	}

	public void pushScreen(BasicScreen screen) {
		synchronized (myScreens) {
			myScreens.addElement(screen);
		}
	}

	/** Removes and returns the top screen, or null when none is shown. */
	public BasicScreen popScreen() {
		synchronized (myScreens) {
			if (myScreens.isEmpty()) {
				return null;
			}
			BasicScreen top = myScreens.lastElement();
			myScreens.removeElementAt(myScreens.size() - 1);
			return top;
		}
	}

	/** Puts screen in the place of the one at index. */
	public void replaceScreen(int index, BasicScreen screen) {
		synchronized (myScreens) {
			myScreens.setElementAt(screen, index);
		}
	}

	public BasicScreen getCurrentScreen() {
		synchronized (myScreens) {
			return myScreens.isEmpty() ? null : myScreens.lastElement();
		}
	}

	public int getScreenCount() {
		synchronized (myScreens) {
			return myScreens.size();
		}
	}

	public BasicScreen getScreen(int index) {
		synchronized (myScreens) {
			return myScreens.elementAt(index);
		}
	}
}
