package LorlaTro.tools;

/**
 * The game's sound settings: volumes from 0 to 100 for the effect and music categories.
 */
public final class Configuration {

	private static final int DEFAULT_VOLUME = 100;

	private static int mySoundsVolume = DEFAULT_VOLUME;
	private static int myMusicVolume = DEFAULT_VOLUME;

	private Configuration() {
	}

	public static void loadConfiguration() {
		mySoundsVolume = DEFAULT_VOLUME;
		myMusicVolume = DEFAULT_VOLUME;
	}

	public static int getSoundsVolume() {
		return mySoundsVolume;
	}

	public static int getMusicVolume() {
		return myMusicVolume;
	}
}
