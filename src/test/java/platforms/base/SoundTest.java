package platforms.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import LorlaTro.tools.Actions;

import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import platforms.Android.LorlaTro_2;

/** A game script plays, queries and stops sounds in ResourceManager's slots. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {

	private static final int EFFECT = ResourceManager.ID_SOUND_CATEGORY_EFFECT, MUSIC = ResourceManager.ID_SOUND_CATEGORY_MUSIC;

	@Before
	public void startGame() {
		// the device plays every sound file for a second
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Robolectric.buildActivity(LorlaTro_2.class).setup();
	}

	@Test
	public void scriptPlaysQueriesAndStopsSounds() {
		Actions.preloadSoundAction(1, MUSIC);
		assertTrue(Actions.isSound(1, MUSIC, false));
		Actions.playSoundAction(1, 0, MUSIC, true);
		MediaPlayer music = player(1);
		assertTrue(music.isPlaying() && music.isLooping());
		assertEquals(1.0f, (Float) ReflectionHelpers.getField(shadowOf(music), "leftVolume"), 0); // Configuration: 100
		Actions.playSoundAction(0, 0, EFFECT, false);
		Actions.playSoundAction(0, 1, EFFECT, false); // the same sound for another sprite type plays beside it
		assertEquals(2 * 2880, Actions.soundQuery(0, EFFECT, true));
		assertEquals(2880, Actions.soundQuery(1, MUSIC, true));

		Actions.stopSound(0, 1, EFFECT);
		assertEquals(2880, Actions.soundQuery(0, EFFECT, true));
		Actions.stopSoundCategory(EFFECT);
		assertFalse(Actions.isSound(0, EFFECT, true));
		assertTrue(music.isPlaying());
		Actions.stopAllSounds();
		assertFalse(music.isPlaying() || Actions.isSound(1, MUSIC, true));
	}

	/** Slots are given up effects first, then idle before playing, then oldest first. */
	@Test
	public void effectsAreUnloadedBeforePreloadedMusic() {
		Actions.preloadSoundAction(1, MUSIC);
		Actions.playSoundAction(0, 0, EFFECT, false);
		Actions.stopSound(0, 0, EFFECT);
		assertEquals(slot(0), ResourceManager.getSlotsToUnload(MUSIC, false)[0]);
		assertEquals(slot(1), ResourceManager.getSlotsToUnload(MUSIC, false)[1]);
	}

	/** Slots and channels are taken from effects before music, even a preloaded or long-playing one. */
	@Test
	public void newMusicTakesAnEffectsSlotAndChannel() {
		Actions.preloadSoundAction(1, MUSIC);
		for (int type = 0; type < 7; type++) {
			Actions.playSoundAction(0, type, EFFECT, false);
		}
		Actions.playSoundAction(0, 7, MUSIC, false); // every slot is taken
		assertTrue(Actions.isSound(1, MUSIC, false));

		Actions.stopAllSounds();
		ResourceManager.initializeBase();
		Actions.playSoundAction(1, 0, MUSIC, true);
		ResourceManager.myPlayerTimeStamps[slot(1)] -= 600000; // it has played for ten minutes
		for (int type = 0; type < 6; type++) {
			Actions.playSoundAction(0, type, EFFECT, false);
		}
		Actions.stopSound(0, 0, EFFECT);
		Actions.playSoundAction(0, 0, EFFECT, false); // on the last free channel
		Actions.playSoundAction(0, 7, MUSIC, false); // every channel is taken
		assertTrue(player(1).isPlaying());
	}

	/** Players given up, or lost to an error, give their pixels back, and their sounds no longer count. */
	@Test
	public void releasedPlayersGiveBackTheirPixels() {
		int pixels = ResourceManager.myAllocatedPixels;
		Actions.preloadSoundAction(1, MUSIC);
		ResourceManager.purgeAllSounds();
		assertEquals(pixels, ResourceManager.myAllocatedPixels);
		assertFalse(Actions.isSound(1, MUSIC, false));

		Actions.preloadSoundAction(1, MUSIC);
		RuntimeEnvironment.getApplication().deleteFile("sound-1"); // so it cannot be bound again
		shadowOf(player(1)).invokeErrorListener(1, 0);
		assertEquals(pixels, ResourceManager.myAllocatedPixels);
		Actions.playSoundAction(1, 0, MUSIC, true);
		assertFalse(Actions.isSound(1, MUSIC, true));
	}

	private static int slot(int sound) {
		for (int i = 0; i < ResourceManager.MAX_AUDIO_CHANNELS; i++) {
			if ((ResourceManager.myPlayerConcreteUniqueIds[i] & 0xffff) == sound) {
				return i;
			}
		}
		return -1;
	}

	private static MediaPlayer player(int sound) {
		return (MediaPlayer) ResourceManager.myPlayers[slot(sound)];
	}
}
