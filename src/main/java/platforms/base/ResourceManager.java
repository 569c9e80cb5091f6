/*
 * Keeps, in static state only, the game's strings, image textures, cached GL sprites, sprite, font
 * and background descriptor tables, collision maps, object pools, the wake lock and eight
 * MediaPlayer sound slots. initialize(Context) must run first: it stores the context, reads the
 * strings file, resets the sound tables and copies sound assets to private files. selectAssetSet
 * then picks the descriptor tables that match the internal resolution. Images are reference
 * counted in an id table and evicted least-recently-used when a pixel budget or native heap runs
 * short, and tryMemoryAction escalates from a soft image purge to a hard one to unloading sounds.
 * Sound slots are chosen by packing rank fields into a long and keeping the largest, and muted or
 * paused plays wait as queued requests that resumeAll replays.
 */
package platforms.base;

import LorlaTro.AbstractCanvas;
import LorlaTro.BasicCanvas;
import LorlaTro.menus.BasicMenu;
import LorlaTro.tools.BasicSprite;
import LorlaTro.tools.CanvasManager;
import LorlaTro.tools.CollisionMap;
import LorlaTro.tools.Configuration;
import LorlaTro.tools.Defines;
import LorlaTro.tools.IntHashtable;
import LorlaTro.tools.IntVector;
import LorlaTro.tools.PhysicalSprite;
import LorlaTro.tools.Variables;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Debug;
import android.os.PowerManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

import platforms.Android.MovableSprite;
import platforms.Android.LorlaTro_2;
import platforms.Android.tools.GLShape;
import platforms.Android.tools.ImmutableGLSprite;
import platforms.Android.tools.MruHashCache;
import platforms.Android.tools.Texture;

public class ResourceManager {

    /**
     * ROOM_BG_* are column indexes into a row of mBackgroundDescriptors and FONT_* into a row of
     * mFontDescriptors. SPRITE_ID_BIT_SHIFT splits an animation key into its upper 16 bits and the
     * sprite type below them.
     */
    public static final int
            BADGE_TITLE_TEXT_ID = 0,
            BADGE_LOCKED_TEXT_ID = 1,
            BADGE_UNLOCKED_TEXT_ID = 2,
            ID_SOUND_CATEGORY_EFFECT = 0,
            ID_SOUND_CATEGORY_MUSIC = 1,
            INVALID_INDEX_ID = -2,
            INVALID_SOUND_ID = -10,
            MAX_TRANSFORMS = 8,
            RESOURCE_TYPE_ANIMATION = 0,
            RESOURCE_TYPE_SOUND = 1,
            SPRITE_ID_BIT_SHIFT = 16,
            FONT_IMAGE_ID = 0,
            FONT_SPACE_SIZE = 1,
            FONT_TAB_SIZE = 2,
            FONT_LINE_GAP = 3,
            ROOM_BG_ROWS = 0,
            ROOM_BG_COLUMNS = 1,
            ROOM_BG_TILE_WIDTH = 2,
            ROOM_BG_TILE_HEIGHT = 3,
            ROOM_BG_TILE_SET_COUNT = 4,
            ROOM_BG_SUB_TILE_WIDTH = 5,
            ROOM_BG_SUB_TILE_HEIGHT = 6,
            ROOM_BG_SUB_TILES_PER_TILE = 7,
            ROOM_BG_IS_STATIC = 8,
            ROOM_BG_HAS_EMPTY = 9;
    public static final String FONTS_SUBFOLDER = "fonts";
    public static final String IMAGES_SUBFOLDER = "images";
    public static final String SOUNDS_SUBFOLDER = "sounds";
    /**
     * SOUND_ID_AND_MASK keeps the low 16 bits of a sound's unique id, which index
     * mySoundDescriptors. SOUND_TYPE, SOUND_FILE_ID and SOUND_PIXEL_SIZE are columns of a
     * descriptor row. The BIND_* and UNBIND_* values are the results of the specific bind and
     * unbind calls.
     */
    protected final static int
            SPRITE_ID_AND_MASK = 0xffff0000,
            BIND_RECYCLED_PLAYER = 5,
            BIND_REALIZED_PLAYER = 6,
            BIND_FAILED_REALIZING = -7,
            UNBIND_DEALLOCATED_PLAYER = -8,
            UNBIND_PLAYER_WAS_NULL = -9,
            SOUND_ID_AND_MASK = 0x0000ffff,
            SOUND_FILE_ID = 1,
            SOUND_TYPE = 0,
            SOUND_PIXEL_SIZE = 4,
            MAX_PLAYING_MIDI = 1,
            MAX_AUDIO_CHANNELS = 8,
            NUM_SOUND_CATEGORIES = 2;
    /**
     * CONCRETE_PLAYER_* index the parallel per-slot arrays held in myPlayerStatus. POOL_DEPTH caps
     * each object pool stack.
     */
    private final static int
            CONCRETE_PLAYER = 0,
            CONCRETE_PLAYER_TIME_STAMP = 1,
            CONCRETE_PLAYER_SOUND_ID = 2,
            CONCRETE_PLAYER_CATEGORY_ID = 3,
            CONCRETE_PLAYER_IS_PLAYING = 4,
            CONCRETE_PLAYER_IS_LOOPING = 5,
            CONCRETE_PLAYER_START_TIME = 6,
            POOL_DEPTH = 20,
            NATIVE_HEAP_THRESHOLD = 32768;
    private static final String WAKELOCK_TAG = "LorlaTroWakeLock";
    /**
     * Timestamp of a slot that has not started playing. Any age computed from it is masked down to
     * the largest age field, so such slots rank as the oldest.
     */
    protected static final long YOUNGEST_SOUND_TIME_STAMP = Long.MAX_VALUE;

    public static String[] Strings;
    private static int[][] mSubSpriteFrameSequences, mAnimationDescriptors, mFontDescriptors, mBackgroundDescriptors, mBackgroundIndexMapping, mBackgroundTileDescriptors;
    private static int[][][] mLogicalFontDescriptors, mFontLetterDescriptors, mRoomCells;
    private static short[][] mSubSpriteDescriptors, mAnimationNormalDescriptors;
    private static short[][][] mSubSpriteTextureMapping, mBackgroundTileUVMappings;
    private static SubSpriteDescriptor[] myAnimationSubSprites;
    private static IntHashtable myAnimationDescriptors, mySpriteDescriptors;
    private static Context myContext;
    private static final Stack[] mSpritePool = {new Stack(), new Stack(), new Stack(), new Stack()};
    /**
     * The soft limit can only drop at runtime, when tryMemoryAction sees a failure below it.
     * myAllocatedPixels grows when a sound player is realized and shrinks when one is released.
     */
    public static int myPixelSoftLimit = 13290700;
    public static int myAllocatedPixels = 0;
    private static boolean mySoundsPaused = false;
    /**
     * Holds PlayRequest objects for muted or paused sounds. New entries go to the bottom and pops
     * come from the top, so a pass over the stack sees each entry once, oldest first.
     */
    protected static final Stack mPlayRequestCollection = new Stack();
    protected static final int[] myCurrentCategoryVolume = new int[NUM_SOUND_CATEGORIES];
    protected static final Object mySoundMonitor = new Object();
    /**
     * Seven parallel arrays of MAX_AUDIO_CHANNELS entries, one entry per player slot: the
     * MediaPlayer, last start time, unique id, category, playing flag, looping flag and pending
     * start time. The typed aliases below all point into this one array.
     */
    private static final Object[] myPlayerStatus = new Object[]{new Object[MAX_AUDIO_CHANNELS], new long[MAX_AUDIO_CHANNELS], new int[MAX_AUDIO_CHANNELS], new int[MAX_AUDIO_CHANNELS], new boolean[MAX_AUDIO_CHANNELS], new boolean[MAX_AUDIO_CHANNELS], new int[MAX_AUDIO_CHANNELS]};
    protected static final Object[] myPlayers = (Object[]) myPlayerStatus[CONCRETE_PLAYER];
    protected static final long[] myPlayerTimeStamps = (long[]) myPlayerStatus[CONCRETE_PLAYER_TIME_STAMP];
    protected static final int[] myPlayerConcreteUniqueIds = (int[]) myPlayerStatus[CONCRETE_PLAYER_SOUND_ID];
    protected static final boolean[] myPlayerPlaying = (boolean[]) myPlayerStatus[CONCRETE_PLAYER_IS_PLAYING];
    protected static final int[] myPlayerCategoryIds = (int[]) myPlayerStatus[CONCRETE_PLAYER_CATEGORY_ID];
    protected static final boolean[] myPlayerLooping = (boolean[]) myPlayerStatus[CONCRETE_PLAYER_IS_LOOPING];
    protected static final int[] myPlayerStartTime = (int[]) myPlayerStatus[CONCRETE_PLAYER_START_TIME];
    protected static final int[][] mySoundDescriptors = Variables.__arraydataInt2D[70];
    /**
     * Maps each play channel to the player slot it is using, or INVALID_INDEX_ID when the channel
     * is free. Channels and slots are separate indexes and a slot can be loaded without being on a
     * channel.
     */
    protected static final int[] myChannelLoadSlots = new int[MAX_AUDIO_CHANNELS];
    protected static int[][] myIngamMenuBackgroundDescriptors = null;
    private static final int[][] BadgeTextStringIds = Variables.__arraydataInt2D[48];
    /**
     * Maps a resource type to an IntVector of ids waiting for preloadResources. Sound entries are
     * stored as pairs of id and category.
     */
    protected static final IntHashtable myPreloadRequests = new IntHashtable();
    /**
     * Cache of GL sprites keyed by sub sprite descriptor identity, since SubSpriteDescriptor
     * defines no equals or hashCode. The strategy keeps a running total of cached frames, and
     * thresholdReached compares that total with 3339.
     */
    private static MruHashCache<SubSpriteDescriptor, ImmutableGLSprite> myImmutableSprites = new MruHashCache<SubSpriteDescriptor, ImmutableGLSprite>(new MruHashCache.PurgeStrategy<SubSpriteDescriptor, ImmutableGLSprite>() {

        private int myFramesCount = 0;

        @Override
        public boolean thresholdReached() {
            return myFramesCount >= 3339;
        }

        @Override
        public boolean canPurge(SubSpriteDescriptor k, ImmutableGLSprite v) {
            // Only descriptors whose getSprite and releaseSprite calls have balanced out may be
            // evicted.
            return k.ReferenceCount <= 0;
        }

        @Override
        public void onAdd(SubSpriteDescriptor k, ImmutableGLSprite v) {
            myFramesCount += k.FramesUVMapping.length;
        }

        @Override
        public void onRemove(Object key, ImmutableGLSprite value) {
            // Each cached sprite holds one image reference taken by getSprite through getImage, so
            // evicting it gives that reference back before disposing the sprite and subtracting
            // its frames.
            SubSpriteDescriptor desc = (SubSpriteDescriptor) key;
            releaseImage(desc.ImageId);
            value.dispose();
            myFramesCount -= desc.FramesUVMapping.length;
        }

        @Override
        public void onClear() {
            myFramesCount = 0;
        }
    });
    private static final ResourceManager myInstance = new ResourceManager();
    /**
     * Maps a short image id to its ImageDescriptor with texture, reference count and last use
     * time. releaseUnusedImages evicts from here.
     */
    private static final IntHashtable myImagesTable = new IntHashtable();
    private static int myRemoveUnusedCounter = 0;
    /**
     * Every loaded texture and GL sprite is kept here so invalidateAll can reach them all.
     */
    private static Vector<Texture> mRegisteredTextures = new Vector<Texture>(1000);
    private static Vector<ImmutableGLSprite> mRegisteredGLSprites = new Vector<ImmutableGLSprite>(1000);
    private static BackgroundDescriptor[] mBackgrounds = null;
    /**
     * Per sub sprite descriptor, maps a frame number to an array of MAX_TRANSFORMS collision maps
     * indexed by transform.
     */
    private static Hashtable<SubSpriteDescriptor, IntHashtable> mCollisionMapCache = new Hashtable<SubSpriteDescriptor, IntHashtable>();
    private static PowerManager.WakeLock mWakeLock = null;

    /**
     * Null instances are ignored, and a stack that already holds POOL_DEPTH (20) instances drops
     * the extra one. aPooledType must be 0 to 3, the IPoolable type values that index mSpritePool.
     */
    public static final void putPooledInstance(IPoolable aInstance, int aPooledType) {
        if (aInstance != null && mSpritePool[aPooledType].size() < POOL_DEPTH) {
            mSpritePool[aPooledType].push(aInstance);
        }
    }

    public static final void emptySpritePool() {
        for (int i = 0; i < mSpritePool.length; i++) {
            mSpritePool[i].removeAllElements();
        }
    }

    /**
     * A pooled instance is popped and reset; when its stack is empty, a new object of the
     * requested type is built and reset in the same way. The type must first index mSpritePool, so
     * a value outside 0 to 3 fails there before reaching the default branch.
     */
    public static final IPoolable getPooledInstance(int aRequestedPooledType) {
        if (!mSpritePool[aRequestedPooledType].isEmpty()) {
            IPoolable pooled = (IPoolable) mSpritePool[aRequestedPooledType].pop();
            pooled.resetToNew();
            return pooled;
        }
        switch (aRequestedPooledType) {
            case IPoolable.TYPE_CANVAS_MENEGER:
                IPoolable c = new CanvasManager();
                c.resetToNew();
                return c;
            case IPoolable.TYPE_PHYSICAL_SPRITE:
                IPoolable p = new PhysicalSprite();
                p.resetToNew();
                return p;
            case IPoolable.TYPE_MOVABLE_SPRITE:
                IPoolable m = new MovableSprite();
                m.resetToNew();
                return m;
            case IPoolable.TYPE_BASIC_SPRITE:
                IPoolable b = new BasicSprite();
                b.resetToNew();
                return b;

            default:
                throw new IllegalArgumentException("I don't pool objects of type: " + aRequestedPooledType);
        }
    }

    /**
     * Runs toRun at most once per step while the allocated pixels plus aNumRequiredPixels stay
     * under the soft limit, and frees more memory after each failed step. Step 1 purges
     * unreferenced images softly, step 2 purges them hard, step 3 unloads sound slots one at a
     * time and retries after each, and step 4 runs once more regardless of the limit. toRun may
     * therefore run several times and must cope with being repeated. Returns false only when that
     * last run throws.
     */
    public static boolean tryMemoryAction(String aActionName, int aNumRequiredPixels, Runnable toRun,
                                          boolean removePlayingSounds) {
        int attempt = 1;
        while (true) {
            // A step that is over the budget skips the run and goes straight to freeing memory, so
            // later steps get a retry here once enough has been freed.
            if ((myAllocatedPixels + aNumRequiredPixels) < myPixelSoftLimit) {
                try {
                    toRun.run();
                    return true;
                } catch (Throwable t) {
                    // A failure at the first step while still under budget means the budget is too
                    // high. For example, a failure with 8,000,000 allocated pixels lowers the
                    // limit to 6,000,000.
                    if (attempt == 1 && myAllocatedPixels < myPixelSoftLimit) {
                        // keep adjusting the soft limit if the game crashed below soft limit
                        myPixelSoftLimit = (myAllocatedPixels * 3) / 4;
                    }
                }
            }
            switch (attempt) {
                case 1:
                    // The pixel count times four is passed as the byte requirement that
                    // releaseUnusedImages checks against the native heap.
                    ResourceManager.releaseUnusedImages(false /* hardPurge */, aNumRequiredPixels * 4);
                    break;
                case 2:
                    ResourceManager.releaseUnusedImages(true /* hardPurge */, aNumRequiredPixels * 4);
                    break;
                case 3:
                    // Category 1 is the highest shown, so every loaded slot is a candidate, ranked
                    // as getSlotsToUnload orders them. The list ends at the first INVALID_INDEX_ID
                    // entry.
                    int[] slots = getSlotsToUnload(1, false /*  midi */);
                    for (int i = 0; i < slots.length && slots[i] != ResourceManager.INVALID_INDEX_ID; i++) {
                        // An empty slot frees nothing but still earns another run. A playing slot
                        // skipped here does not.
                        if (myPlayers[slots[i]] != null) {
                            if (!removePlayingSounds && myPlayerPlaying[slots[i]]) // Loyalty to the ones who play
                            {
                                continue;
                            }
                            unloadSlot(slots[i]);
                        }
                        try {
                            toRun.run();
                            return true;
                        } catch (Throwable t) {
                        }
                    }
                    break;
                // Last step: one unconditional run, and any failure is reported and ends the
                // method.
                default:
                    try {
                        toRun.run();
                        return true;
                    } catch (Throwable t) {
                        System.out.println("Cannot free enough memory for " + aActionName + " - giving up");
                        return false;
                    }
            }
            attempt++;
        }
    }

    /**
     * Returns at once when the slot holds no sound. Otherwise the player is released, its pixels
     * are given back only when the unbind reports a deallocation, and the slot is left empty with
     * the effect category. The channel table is not touched.
     */
    protected static final void unloadSlot(int aSlot) {
        if (myPlayerConcreteUniqueIds[aSlot] == ResourceManager.INVALID_SOUND_ID) {
            return;
        }
        if (myPlayerPlaying[aSlot] && myPlayers[aSlot] != null) {
            myPlayerPlaying[aSlot] = false;
        }
        int soundId = ResourceManager.SOUND_ID_AND_MASK & myPlayerConcreteUniqueIds[aSlot];
        int pixelSize = mySoundDescriptors[soundId][ResourceManager.SOUND_PIXEL_SIZE] * 2;
        if (pixelSize == 0) {
            specificGetLengthMillis(aSlot);
        }
        // Subtracting only after a confirmed deallocation keeps myAllocatedPixels matched to the
        // players that actually exist.
        if (specificUnBindSlot(aSlot) == ResourceManager.UNBIND_DEALLOCATED_PLAYER) {
            // don't decrease from the allocated pixels in advance if you weren't able to deallocate
            myAllocatedPixels -= mySoundDescriptors[soundId][ResourceManager.SOUND_PIXEL_SIZE];
        }
        myPlayerConcreteUniqueIds[aSlot] = ResourceManager.INVALID_SOUND_ID;
        myPlayerCategoryIds[aSlot] = ResourceManager.ID_SOUND_CATEGORY_EFFECT;
    }

    /**
     * Only a newly realized player adds its descriptor pixel size to the budget. A recycled one is
     * counted as success without adding, and any other result returns false. specificBindSlot as
     * written returns either BIND_REALIZED_PLAYER or BIND_FAILED_REALIZING.
     */
    protected static final boolean bindPlayer(int aSoundId, int aSlot) {
        int res = specificBindSlot(aSoundId, aSlot);
        if (res == ResourceManager.BIND_REALIZED_PLAYER) {
            myAllocatedPixels += mySoundDescriptors[aSoundId][ResourceManager.SOUND_PIXEL_SIZE];
        } else {
            if (res != ResourceManager.BIND_RECYCLED_PLAYER) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the player, id and stamp are cleared, and each released player's pixels are given back.
     * The slots' categories keep their last values.
     */
    public static final void purgeAllSounds() {
        int i;
        /*Must unbind players before synchronizing to prevent deadlock between central
         sound monitor and seek complete event monitor*/
        for (i = 0; i < myPlayers.length; i++) {
            // The pixels are taken from the slot's current unique id, masked to its descriptor, so
            // this has to happen before the ids are cleared below.
            if (myPlayers[i] != null) {
                specificPurge(i);
                myAllocatedPixels -= mySoundDescriptors[myPlayerConcreteUniqueIds[i] & SOUND_ID_AND_MASK][SOUND_PIXEL_SIZE];
            }
        }

        // Channels are freed together with the slots, so no channel keeps pointing at a released
        // player.
        synchronized (mySoundMonitor) {
            for (i = 0; i < myPlayers.length; i++) {
                if (myPlayerConcreteUniqueIds[i] != INVALID_SOUND_ID) {
                    myPlayers[i] = null; // no need to call dispose here...
                    myPlayerConcreteUniqueIds[i] = INVALID_SOUND_ID;
                    myPlayerTimeStamps[i] = YOUNGEST_SOUND_TIME_STAMP;
                }
            }
            for (i = 0; i < myChannelLoadSlots.length; ++i) {
                myChannelLoadSlots[i] = INVALID_INDEX_ID;
            }
        }
    }

    /**
     * Picks a slot with getLoadSlotCandidates and either reuses it when it already holds this
     * sound or unloads it and binds the sound. Returns the slot index, or INVALID_INDEX_ID when
     * the category volume is zero, no slot qualifies, or the bind fails. In the bind failure case
     * the chosen slot has already been unloaded and stays empty.
     */
    public static final int loadSound(int aUniqueId, int aCategory, boolean forPlay) {
        int result = INVALID_INDEX_ID;
        int soundId = SOUND_ID_AND_MASK & aUniqueId;
        // A muted category loads nothing, which saves memory. playSound queues the request
        // instead.
        if (myCurrentCategoryVolume[aCategory] == 0) {
            return result;
        }
        synchronized (mySoundMonitor) {
            int loadSlot = getLoadSlotCandidates(aCategory,
                    forPlay,    /* play candidates only when loading for play */
                    soundId);
            if (loadSlot != INVALID_INDEX_ID) {
                // bad candidate - unbind it and bind new one
                if ((myPlayerConcreteUniqueIds[loadSlot] & SOUND_ID_AND_MASK) != soundId) {
                    if (myPlayers[loadSlot] != null) {
                        unloadSlot(loadSlot);
                    }
                    // The full unique id is stored, while the descriptor id masked from it is what
                    // gets bound. The timestamp is reset so the slot ranks as oldest until it
                    // actually plays.
                    if (bindPlayer(soundId, loadSlot)) {
                        myPlayerConcreteUniqueIds[loadSlot] = aUniqueId;
                        myPlayerPlaying[loadSlot] = false;
                        myPlayerTimeStamps[loadSlot] = YOUNGEST_SOUND_TIME_STAMP;
                        myPlayerCategoryIds[loadSlot] = aCategory;
                        result = loadSlot;
                    }
                } else // a 'valid' candidate was found
                {
                    // A slot chosen while playing the same sound is rewound to 0 and marked idle,
                    // so the caller can restart it from the beginning.
                    if (myPlayerPlaying[loadSlot]) {
                        specificSeek(loadSlot, 0);
                    }
                    myPlayerPlaying[loadSlot] = false;
                    myPlayerTimeStamps[loadSlot] = YOUNGEST_SOUND_TIME_STAMP;
                    myPlayerCategoryIds[loadSlot] = aCategory;
                    result = loadSlot;
                }
            }
        }
        return result;
    }

    /**
     * Linear search from aStartIndex. Returns INVALID_INDEX_ID when the value is absent or
     * aStartIndex is past the end.
     */
    protected static int indexOf(int[] aIt, int aObject, int aStartIndex) {
        for (int i = aStartIndex; i < aIt.length; i++) {
            if (aIt[i] == aObject) {
                return i;
            }
        }
        return INVALID_INDEX_ID;
    }

    /**
     * Sorts in place into descending order, repeating full passes until one makes no swap. With
     * eight entries the cost is negligible, and INVALID_INDEX_ID entries (-2) end up after every
     * packed key, since those keys are never negative.
     */
    public static final void bubbleSortHighToLow(long[] aObjectsToBeSorted) {
        long temp = 0;
        boolean hasSwap = true;
        do {
            hasSwap = false;
            for (int i = 1; i < aObjectsToBeSorted.length; i++) {
                if (aObjectsToBeSorted[i - 1] < aObjectsToBeSorted[i]) {
                    temp = aObjectsToBeSorted[i - 1];
                    aObjectsToBeSorted[i - 1] = aObjectsToBeSorted[i];
                    aObjectsToBeSorted[i] = temp;
                    hasSwap = true;
                }
            }
        } while (hasSwap == true);
    }

    /*
     * Slots are ranked by category, then by paused state,
     * then by age and finally by index.
     */
    protected static int[] getSlotsToUnload(int aCategory, boolean midi) {
        // Builds one packed key per eligible slot, sorts the keys high to low and returns the slot
        // indexes in that order, padded with INVALID_INDEX_ID. The first entry is the best slot to
        // unload.
        long[] res = new long[MAX_AUDIO_CHANNELS];
        long now = System.currentTimeMillis();
        int i = 0;
        for (; i < MAX_AUDIO_CHANNELS; i++) {
            res[i] = INVALID_INDEX_ID;
            // Empty slots are skipped, as are playing slots of a higher category than aCategory.
            // With aCategory 0, a playing music slot is protected while an idle one is not.
            if ((myPlayerCategoryIds[i] > aCategory && myPlayerPlaying[i])
                    || myPlayerConcreteUniqueIds[i] == INVALID_SOUND_ID) {
                continue;
            }
            int soundId = myPlayerConcreteUniqueIds[i] & SOUND_ID_AND_MASK;
            // When the midi flag is set, only sounds whose descriptor type is 2 are ranked.
            if (midi && mySoundDescriptors[soundId][SOUND_TYPE] != 2) {
                continue;
            }

            // Worked example: a slot last started 500 ms ago gets age 500. A slot whose timestamp
            // is YOUNGEST_SOUND_TIME_STAMP keeps Long.MAX_VALUE, which the 21-bit mask below turns
            // into 0x1fffff, the oldest possible age.
            long age = YOUNGEST_SOUND_TIME_STAMP;
            if (myPlayerTimeStamps[i] < now) {
                age = now - myPlayerTimeStamps[i];
            }

            // From highest to lowest weight: category rank (3 for effects, 2 for music) in bits
            // 60-61, not-playing in bit 59, age in bits 8-28, slot index in bits 0-7. For example,
            // idle effect slot 2, aged 500 ms, packs to (3<<60)|(1<<59)|(500<<8)|2, which outranks
            // any playing slot or any music slot.
            long proprties
                    = (long) ((3 - myPlayerCategoryIds[i]) & 0x3) << 60 // up to 4 slot categories
                    | (long) (myPlayerPlaying[i] ? 0 : 1) << 59
                    | (age & 0x1fffff) << 8 // age in milliseconds, 21 bits
                    | (i & 255);
            res[i] = proprties;
        }
        // The sort moves the packed keys, and the slot index is recovered from the low byte
        // afterwards.
        bubbleSortHighToLow(res);
        int[] ires = new int[res.length];
        for (i = 0; i < res.length; i++) {
            if (res[i] != INVALID_INDEX_ID) {
                ires[i] = (int) (res[i] & 255);
            } else {
                ires[i] = INVALID_INDEX_ID;
            }
        }
        return ires;
    }

    /**
     * Returns the slot to load into: the one with the largest packed key among those allowed, or
     * INVALID_INDEX_ID. Bit 61 marks an idle slot already holding soundId (only when loading for
     * play), bit 60 an empty slot, bits 58-59 the category rank, bits 8-27 the age, and bits 0-7
     * the index.
     */
    protected static int getLoadSlotCandidates(int aCategory, boolean forPlay,
            int soundId) {
        long resultSlotIndex = INVALID_INDEX_ID;
        long now = System.currentTimeMillis();

        for (int i = 0; i < MAX_AUDIO_CHANNELS; i++) {
            // A preload never takes a playing slot or one of a higher category. A play request
            // only skips higher categories, so it can take over a playing slot of its own or a
            // lower category.
            if (!forPlay && (myPlayerCategoryIds[i] > aCategory || myPlayerPlaying[i])) {
                continue;
            }
            if (forPlay && myPlayerCategoryIds[i] > aCategory) {
                continue;
            }

            long proprties = 0;
            /* Prefer an idle slot that already holds the requested sound */
            if (forPlay && (myPlayerConcreteUniqueIds[i] & SOUND_ID_AND_MASK) == soundId && !myPlayerPlaying[i]) {
                // Worked example: a play of sound 5 with slot 3 idle on sound 5 and slot 6 empty.
                // Slot 3 has bit 61 and wins, so the loaded player is reused instead of binding a
                // second one.
                proprties |= 0x2000000000000000L;
            }
            { /* Normal Stuff*/

                // Empty slots outrank any loaded slot except the reuse case. Slots reset by
                // initializeBase have category INVALID_INDEX_ID (-2), which the rank below turns
                // into (3+2)&3 = 1.
                if (myPlayerConcreteUniqueIds[i] == ResourceManager.INVALID_SOUND_ID) {
                    proprties |= 0x1000000000000000L;
                }
                // Operator precedence makes this ((3 - category) & 3), giving effects 3 and music
                // 2, shifted into bits 58-59.
                proprties |= ((long) (3 - myPlayerCategoryIds[i] & 3) << 58);
                /* Age should be factored and trivial in comparison but if ties happen... */
                long age = ResourceManager.YOUNGEST_SOUND_TIME_STAMP;
                if (myPlayerTimeStamps[i] < now) {
                    age = now - myPlayerTimeStamps[i];
                }
                // Only 20 bits of age are kept (about 17 minutes), so older slots wrap around and
                // can rank as young.
                proprties |= (age & 0xfffff) << 8; /* about 17 min max*/
                proprties |= (i & 255);
                if (proprties > resultSlotIndex) {
                    resultSlotIndex = proprties;
                }
            }
        }
        if (resultSlotIndex != INVALID_INDEX_ID) {
            // The cast applies to the whole key before the mask, and the low byte is the slot
            // index.
            return (int) resultSlotIndex & 255;
        }
        return INVALID_INDEX_ID;
    }

    // can only occur when play is needed
    protected static int getPlayChannelCandidates(int aCategory, boolean midi) {
        // For a sound of descriptor type 2, channels already playing such a sound are counted
        // first. With MAX_PLAYING_MIDI at 1, a second one may only replace a channel holding a
        // type 2 sound, never take a free channel.
        boolean checkMidiConditions = true;
        if (midi) {
            int playingMidisNum = 0;
            for (int i = 0; i < myChannelLoadSlots.length; i++) {
                if (myChannelLoadSlots[i] != INVALID_INDEX_ID) {
                    int slot = myChannelLoadSlots[i];
                    int soundId = myPlayerConcreteUniqueIds[slot] & SOUND_ID_AND_MASK;
                    if (myPlayerPlaying[slot] && mySoundDescriptors[soundId][SOUND_TYPE] == 2) {
                        playingMidisNum++;
                    }
                }
            }
            if (playingMidisNum < ResourceManager.MAX_PLAYING_MIDI) {
                checkMidiConditions = true;
            } else {
                checkMidiConditions = false;
            }
        }

        long resultChannelIndex = INVALID_INDEX_ID;
        long now = System.currentTimeMillis();
        // Ranks channels rather than slots. Bit 61 marks a free channel (only when free channels
        // are allowed), bits 59-60 the category rank of the channel's slot, bits 8-28 its age, and
        // bits 0-7 the channel index. The largest key wins.
        for (int i = 0; i < ResourceManager.MAX_AUDIO_CHANNELS; i++) {
            int slot = myChannelLoadSlots[i];
            if (slot != INVALID_INDEX_ID) {
                int soundId = myPlayerConcreteUniqueIds[slot] & SOUND_ID_AND_MASK;
                // Precedence groups this as (higher category and playing) or (type 2 limit reached
                // and not a type 2 sound).
                if (myPlayerCategoryIds[slot] > aCategory && myPlayerPlaying[slot]
                        || !checkMidiConditions && mySoundDescriptors[soundId][SOUND_TYPE] != 2) {
                    continue;
                }
            } else {
                if (!checkMidiConditions) {
                    continue;
                }
            }
            long proprties = 0;
            // Any free channel outranks every busy one, so a playing sound is only cut off when
            // all channels are in use.
            if (checkMidiConditions && slot == INVALID_INDEX_ID) {
                proprties |= 0x2000000000000000L;
            }
            if (slot != ResourceManager.INVALID_INDEX_ID) {
                proprties |= ((long) (3 - myPlayerCategoryIds[slot] & 3) << 59);
                long age = YOUNGEST_SOUND_TIME_STAMP;
                // A slot not yet started has Long.MAX_VALUE as its timestamp and keeps that age,
                // which the mask turns into the largest age field.
                if (myPlayerTimeStamps[slot] < YOUNGEST_SOUND_TIME_STAMP) {
                    age = now - myPlayerTimeStamps[slot];
                }
                proprties |= (age & 0x1fffff) << 8; /* age in milliseconds, 21 bits */
            }
            proprties |= (i & 255);
            if (proprties > resultChannelIndex) {
                resultChannelIndex = proprties;
            }
        }
        if (resultChannelIndex != INVALID_INDEX_ID) {
            return (int) resultChannelIndex & 255;
        }
        return INVALID_INDEX_ID;
    }

    /**
     * Stops both categories in turn. Queued requests for the stopped ids are dropped as well, by
     * stopSound.
     */
    public static void stopAllSounds() {
        stopSoundCategory(ResourceManager.ID_SOUND_CATEGORY_EFFECT);
        stopSoundCategory(ResourceManager.ID_SOUND_CATEGORY_MUSIC);
    }

    /**
     * Every channel whose slot has this category is stopped through stopSound, which also drops
     * queued requests. The nested monitor entry in stopSound is allowed because Java monitors are
     * reentrant.
     */
    public static void stopSoundCategory(int categoryId) {
        synchronized (mySoundMonitor) {
            for (int i = 0; i < myChannelLoadSlots.length; i++) {
                int playingSlot = myChannelLoadSlots[i];
                if (ResourceManager.INVALID_INDEX_ID != playingSlot) {
                    if (myPlayerCategoryIds[playingSlot] == categoryId) {
                        ResourceManager.stopSound(myPlayerConcreteUniqueIds[playingSlot], categoryId);
                    }
                }
            }
        }
    }

    /**
     * Matches slots on descriptor id (low 16 bits), category and playing state, so aIsPlaying
     * false asks whether the sound is loaded but idle.
     */
    public static final boolean isSound(int aSoundId, int aCategory, boolean aIsPlaying) {
        synchronized (mySoundMonitor) {
            for (int i = 0; i < MAX_AUDIO_CHANNELS; i++) {
                if ((myPlayerConcreteUniqueIds[i] & SOUND_ID_AND_MASK) == aSoundId && myPlayerCategoryIds[i] == aCategory && myPlayerPlaying[i] == aIsPlaying) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same match as isSound, but counts the slots instead of stopping at the first match.
     */
    public static final int soundQuery(int aSoundId, int aCategory, boolean aIsLoadedOrPlaying) {
        int result = 0;
        synchronized (mySoundMonitor) {
            for (int i = 0; i < MAX_AUDIO_CHANNELS; i++) {
                if (myPlayerCategoryIds[i] == aCategory && (myPlayerConcreteUniqueIds[i] & SOUND_ID_AND_MASK) == aSoundId && myPlayerPlaying[i] == aIsLoadedOrPlaying) {
                    result++;
                }
            }
        }
        return result;
    }

    /**
     * Playing channels of the category get the new volume at once, and the stored value is used by
     * later plays. Setting 0 does not stop sounds already playing, but makes later playSound calls
     * queue instead of play.
     */
    public static final void setCategoryVolume(int aCategory, int aVolume) {
        synchronized (mySoundMonitor) {
            for (int i = 0; i < myChannelLoadSlots.length; i++) {
                int playingSlot = myChannelLoadSlots[i];
                if (ResourceManager.INVALID_INDEX_ID != playingSlot) {
                    if ((SOUND_ID_AND_MASK & myPlayerConcreteUniqueIds[playingSlot]) == ResourceManager.INVALID_SOUND_ID) {
                        continue;
                    }
                    if (myPlayerCategoryIds[playingSlot] == aCategory) {
                        if (myPlayerPlaying[playingSlot]) {
                            specificSetVolume(playingSlot, aVolume);
                        }
                    }
                }
            }
            // loadSound reads this value and refuses to load anything when it is 0.
            myCurrentCategoryVolume[aCategory] = aVolume;
        }
    }

    /**
     * Stops every channel whose slot holds exactly this unique id (all 32 bits) in this category,
     * then drops queued requests with the same id and category.
     */
    public static final void stopSound(int aRequestedUniqueId, int aCategory) {
        for (int i = 0; i < myChannelLoadSlots.length; i++) {
            int playingSlot = myChannelLoadSlots[i];

            if (ResourceManager.INVALID_INDEX_ID != playingSlot) {
                // The player stop runs outside mySoundMonitor, and only the flag update takes the
                // lock.
                if (aRequestedUniqueId == myPlayerConcreteUniqueIds[playingSlot]
                        && myPlayerCategoryIds[playingSlot] == aCategory) {
                    if (myPlayers[playingSlot] != null) {
                        specificStop(playingSlot);
                    }
                    synchronized (mySoundMonitor) {
                        myPlayerPlaying[playingSlot] = false;
                    }
                }
            }
        }

        // Each entry is popped from the top once and survivors are reinserted at the bottom, so
        // their order is kept. For example, [A,B,C] with C on top becomes [C,A,B], then [B,C,A],
        // then [A,B,C].
        int stackSize = mPlayRequestCollection.size();
        for (int i = 0; i < stackSize; i++) {
            PlayRequest r = (PlayRequest) mPlayRequestCollection.pop();
            if (aRequestedUniqueId != r.UniqueId || r.Category != aCategory) {
                enqueuePlayRequest(r);
            }
        }
    }

    // loads a sound and plays an already loaded one if possible to prevent inefficiency
    public static final int playSound(int aUniqueId, int aCategory, boolean aShouldLoop, int aStartFromTime) {
        // Returns the channel index the sound plays on, or INVALID_INDEX_ID when it cannot be
        // played now.
        if (aUniqueId == ResourceManager.INVALID_SOUND_ID) {
            return ResourceManager.INVALID_INDEX_ID;
        }

        int soundId = ResourceManager.SOUND_ID_AND_MASK & aUniqueId;
        int res = ResourceManager.INVALID_INDEX_ID;
        int currentVolume = myCurrentCategoryVolume[aCategory];
        // With the category muted, queued non-looping requests of both categories are discarded
        // while looping ones stay. This request is queued so that resumeAll can replay it once the
        // volume is back up.
        if (currentVolume == 0) { // return immediately & save memory
            dequeueMaturePlayRequestsOfCategory(ResourceManager.ID_SOUND_CATEGORY_EFFECT, false /* aShouldPlay */);
            dequeueMaturePlayRequestsOfCategory(ResourceManager.ID_SOUND_CATEGORY_MUSIC, false /* aShouldPlay */);

            PlayRequest nullReq = new PlayRequest();
            nullReq.UniqueId = aUniqueId;
            nullReq.Looping = aShouldLoop;
            nullReq.Category = aCategory;
            nullReq.SeekTime = aStartFromTime;
            enqueuePlayRequest(nullReq);
            return res;
        }
        synchronized (mySoundMonitor) {
            // loadSound is given the masked descriptor id, so the slot temporarily stores that;
            // the full unique id is written once playback starts.
            int playableSound = loadSound(soundId, aCategory, true);
            // Second chance snuff your neighbor...

            if (playableSound == INVALID_INDEX_ID) {
                // When no slot could be loaded, candidates from getSlotsToUnload are evicted one
                // at a time, best first, and the load is retried after each until it succeeds.
                int[] slots = ResourceManager.getSlotsToUnload(aCategory, mySoundDescriptors[soundId][SOUND_TYPE] == 2);
                for (int i = 0; i < slots.length; i++) {
                    if (slots[i] != ResourceManager.INVALID_INDEX_ID) {
                        ResourceManager.unloadSlot(slots[i]);
                        playableSound = loadSound(soundId, aCategory, true);
                        if (playableSound != ResourceManager.INVALID_INDEX_ID) {
                            break;
                        }
                    }
                }
            }

            if (playableSound == INVALID_INDEX_ID) {
                return ResourceManager.INVALID_INDEX_ID;
            }

            // A slot being loaded does not mean a channel is available, so the sound may still
            // fail here. The loaded slot then stays loaded and idle.
            int playChannel = getPlayChannelCandidates(aCategory,
                    mySoundDescriptors[soundId][ResourceManager.SOUND_TYPE] == 2);
            if (playChannel == ResourceManager.INVALID_INDEX_ID) {
                return ResourceManager.INVALID_INDEX_ID;
            }

            // Whatever slot was on the chosen channel is stopped but stays loaded.
            int currentPlayer = myChannelLoadSlots[playChannel];
            if (currentPlayer != ResourceManager.INVALID_INDEX_ID) {
                if (myPlayerPlaying[currentPlayer] && myPlayers[currentPlayer] != null) {
                    myPlayerPlaying[currentPlayer] = false;

                    specificStop(currentPlayer);
                }
            }

            // Volume is set before start so the first samples already play at the category level.
            specificSetVolume(playableSound, currentVolume);

            // A positive start time only seeks here, and the seek-complete listener starts
            // playback later.
            specificStart(playableSound, aStartFromTime, aShouldLoop);
            myChannelLoadSlots[playChannel] = playableSound;
            myPlayerTimeStamps[playableSound] = System.currentTimeMillis();
            myPlayerPlaying[playableSound] = true;
            myPlayerConcreteUniqueIds[playableSound] = aUniqueId;
            myPlayerLooping[playableSound] = aShouldLoop;
            myPlayerCategoryIds[playableSound] = aCategory;
            // The caller receives the channel index, not the slot index.
            res = playChannel;
        }
        return res;
    }

    // care needed here as we'll also determine resumption...
    protected static final void dequeueMaturePlayRequestsOfCategory(int requestedCategory, boolean aShouldPlay) {
        // Every request is popped once; those of other categories, or carrying INVALID_SOUND_ID,
        // go back to the bottom unchanged. When aShouldPlay is false, looping requests of the
        // category are kept and non-looping ones are discarded. When it is true, each request is
        // either played from its adjusted position or discarded.
        int stackSize = mPlayRequestCollection.size();
        for (int i = 0; i < stackSize; i++) {
            PlayRequest r = (PlayRequest) mPlayRequestCollection.pop();
            int soundId = r.UniqueId & SOUND_ID_AND_MASK;
            if (r.UniqueId != ResourceManager.INVALID_SOUND_ID && r.Category == requestedCategory) {
                // The descriptor's SOUND_PIXEL_SIZE times two is taken as the duration in
                // milliseconds. Zero means the duration has to come from a loaded player.
                int soundDurationMillis = mySoundDescriptors[soundId][SOUND_PIXEL_SIZE] * 2;
                int seekTo;

                if (soundDurationMillis == 0) {
                    // Searches by the full unique id. When no slot holds it, the duration stays 0,
                    // so any non-looping request with a seek of 0 or more is discarded below.
                    int playingSlot = ResourceManager.indexOf(myPlayerConcreteUniqueIds, r.UniqueId, 0);
                    if (ResourceManager.INVALID_INDEX_ID != playingSlot) {
                        if (myPlayers[playingSlot] != null) {
                            soundDurationMillis = specificGetLengthMillis(playingSlot);
                        } else // the slot has no player, so clear its playing state
                        {
                            // A slot that holds the id but has no player is reset to its initial
                            // empty state, the same values initializeBase writes, and the channel
                            // pointing at it is freed.
                            myPlayerPlaying[playingSlot] = false;
                            myPlayerCategoryIds[playingSlot] = ResourceManager.INVALID_INDEX_ID;
                            myPlayerLooping[playingSlot] = false;
                            myPlayerConcreteUniqueIds[playingSlot] = ResourceManager.INVALID_SOUND_ID;
                            myPlayerTimeStamps[playingSlot] = ResourceManager.YOUNGEST_SOUND_TIME_STAMP;
                            // its channel load slot is cleared as well
                            int channel = ResourceManager.indexOf(myChannelLoadSlots, playingSlot, 0);
                            if (channel != ResourceManager.INVALID_INDEX_ID) {
                                myChannelLoadSlots[channel] = ResourceManager.INVALID_INDEX_ID;
                            }
                        }
                    }
                }

                // PlayRequest sets Timestamp at construction, so this is the time spent waiting in
                // the queue.
                long timePassedSinceRequestMillis = System.currentTimeMillis() - r.Timestamp;
                if (aShouldPlay) {
                    // Paused sounds resume where they stopped, while muted ones resume where they
                    // would be by now. Worked example: saved at 3000 ms, waited 2000 ms, not
                    // paused, gives seek 5000, and with a 4000 ms non-looping sound the request is
                    // dropped.
                    seekTo = (int) (mySoundsPaused ? r.SeekTime : r.SeekTime + timePassedSinceRequestMillis);
                    if (!r.Looping && seekTo >= soundDurationMillis) {
                        continue;// ignore this sucker not looping and over the limit
                    }
                    // The category volume is above zero here, because resumeAll only calls this
                    // for categories with volume, so playSound does not queue the request again.
                    playSound(r.UniqueId, r.Category, r.Looping, seekTo);
                } else {
                    if (r.Looping) {
                        // remain in the stack
                        enqueuePlayRequest(r);
                    }
                }
            } else {
                enqueuePlayRequest(r);
            }
        }
    }

    /**
     * Inserting at index 0 puts the request at the bottom of the stack, under everything still
     * waiting, so a pass that pops a fixed count never sees it twice.
     */
    protected static void enqueuePlayRequest(PlayRequest r) {
        mPlayRequestCollection.insertElementAt(r, 0);
    }

    /**
     * Each sound playing on a channel is paused, and a request holding its position is queued. The
     * slot is marked idle so resumeAll restarts this slot, the looping flag is cleared so the
     * completion listener leaves it idle, and the channel is freed. mySoundsPaused makes resumeAll
     * restart at the saved position without adding elapsed time.
     */
    public static final void pauseAll() {
        synchronized (mySoundMonitor) {
            for (int i = 0; i < myChannelLoadSlots.length; i++) {
                int playingSlot = myChannelLoadSlots[i];
                if (playingSlot == ResourceManager.INVALID_INDEX_ID || !ResourceManager.myPlayerPlaying[playingSlot] || ResourceManager.myPlayers[playingSlot] == null) {
                    continue;
                }

                int uniqueId = ResourceManager.myPlayerConcreteUniqueIds[playingSlot];
                // specificPause clears the player's looping flag first, and the position is read
                // after the pause so the saved SeekTime matches where it stopped.
                ResourceManager.specificPause(playingSlot);
                PlayRequest toSaveOnStack = new PlayRequest();
                toSaveOnStack.UniqueId = uniqueId;
                toSaveOnStack.Category = ResourceManager.myPlayerCategoryIds[playingSlot];
                toSaveOnStack.Looping = ResourceManager.myPlayerLooping[playingSlot];
                toSaveOnStack.SeekTime = ResourceManager.specificGetCurrentSeekTime(playingSlot);
                enqueuePlayRequest(toSaveOnStack);
                ResourceManager.myPlayerPlaying[playingSlot] = false;
                ResourceManager.myPlayerLooping[playingSlot] = false;
                myChannelLoadSlots[i] = ResourceManager.INVALID_INDEX_ID;
            }
            mySoundsPaused = true;
        }
    }

    /**
     * Categories with zero volume keep their requests. mySoundsPaused is cleared only afterwards,
     * so requests replayed here still seek to their saved positions.
     */
    public static final void resumeAll() {
        if (myCurrentCategoryVolume[ResourceManager.ID_SOUND_CATEGORY_EFFECT] > 0) {
            dequeueMaturePlayRequestsOfCategory(ResourceManager.ID_SOUND_CATEGORY_EFFECT, true);
        }
        if (myCurrentCategoryVolume[ResourceManager.ID_SOUND_CATEGORY_MUSIC] > 0) {
            dequeueMaturePlayRequestsOfCategory(ResourceManager.ID_SOUND_CATEGORY_MUSIC, true);
        }
        mySoundsPaused = false;
    }

    /**
     * Finds the row whose first two columns equal the internal width and height and returns its
     * third column. Returns 0 when no row matches.
     */
    public static int getIngameMenuBgRoomNumber() {
        ResourceManager.myIngamMenuBackgroundDescriptors = Variables.__arraydataInt2D[69];
        int ret = 0;
        for (int i = 0; i < ResourceManager.myIngamMenuBackgroundDescriptors.length; i++) {
            if (ResourceManager.myIngamMenuBackgroundDescriptors[i][0] == AbstractCanvas.InternalWidth
                    && ResourceManager.myIngamMenuBackgroundDescriptors[i][1] == AbstractCanvas.InternalHeight) {
                ret = ResourceManager.myIngamMenuBackgroundDescriptors[i][2];
                break;
            }
        }
        return ret;
    }

    /**
     * Returns null for any size; textures come from the image files through preloadTexture.
     */
    public static Texture createImage(int aWidth, int aHeight) {
        return null;
    }

    /**
     * Returns null for any input. The short-id overload below is the one that loads, and getSprite
     * reaches it because it passes a short id.
     */
    public static Texture getImage(int aId, String aPath, boolean aAddToCache) {
        return null;
    }

    // same as initialize but without the sound initialization
    public final static void initializeBase() {
        // Resets every slot to empty with category INVALID_INDEX_ID, frees every channel and drops
        // all queued requests. Players are only dropped, not released.
        synchronized (mySoundMonitor) {
            int i;
            for (i = 0; i < myPlayers.length; i++) {
                myPlayers[i] = null;
                myPlayerPlaying[i] = false;
                myPlayerCategoryIds[i] = ResourceManager.INVALID_INDEX_ID;
                myPlayerLooping[i] = false;
                myPlayerConcreteUniqueIds[i] = ResourceManager.INVALID_SOUND_ID;
                myPlayerTimeStamps[i] = ResourceManager.YOUNGEST_SOUND_TIME_STAMP;
            }
            for (i = 0; i < myChannelLoadSlots.length; ++i) {
                myChannelLoadSlots[i] = ResourceManager.INVALID_INDEX_ID;
            }
            mPlayRequestCollection.removeAllElements();
        }
    }

    public static void initialize() {
    }

    public static void destroy() {
    }

    public static void destroyImage(Texture aImage) {
    }

    public static int getAllocatedPixels() {
        return 0;
    }

    /**
     * Creates the vector for a resource type on first use, so requests of a new type never find
     * null.
     */
    private static final IntVector getResourcePreloadRequests(int aResourceType) {
        IntVector res = null;
        if (!myPreloadRequests.containsKey(aResourceType)) {
            res = new IntVector();
            myPreloadRequests.put(aResourceType, res);
        } else {
            res = (IntVector) myPreloadRequests.get(aResourceType);
        }
        return res;
    }

    public static final void requestResourcePreload(int aResourceId, int aResourceType) {
        getResourcePreloadRequests(aResourceType).addElement(aResourceId);
    }

    public static final void requestResourcePreload(int[] aResourceIds, int aResourceType) {
        getResourcePreloadRequests(aResourceType).addElements(aResourceIds);
    }

    /**
     * Appends the id and then the category, and preloadResources reads them back two at a time in
     * that order.
     */
    public static void requestSoundPreload(int aSoundId, int aCategory) {
        // stored as (sound id, category) pairs
        getResourcePreloadRequests(RESOURCE_TYPE_SOUND).addElement(aSoundId);
        getResourcePreloadRequests(RESOURCE_TYPE_SOUND).addElement(aCategory);
    }

    /**
     * Row aBadgeId of the badge table holds string indexes, and the text id (title, locked or
     * unlocked) picks the column.
     */
    public static final String getBadgeText(int aBadgeId, int aTextId) {
        return ResourceManager.Strings[BadgeTextStringIds[aBadgeId][aTextId]];
    }

    /**
     * Disposes every texture and empties the id table. Reference counts are dropped with it, and
     * the sprite cache is not touched.
     */
    public static void purgeAllImages() {
        Enumeration<ResourceManager.ImageDescriptor> e = myImagesTable.elements();

        while (e.hasMoreElements()) {
            Texture texture = e.nextElement().Texture;
            texture.dispose();
        }
        myImagesTable.clear();
    }

    public static String getRemoveUnreferencedStatistics() {
        return null;
    }

    public static String getSpriteDescConstructProfilingStatistics() {
        return null;
    }

    /**
     * Clears the sprite cache, forces every sub sprite reference count back to 0, and empties the
     * collision maps and object pools.
     */
    public static void purgeSpritesCache() {
        myImmutableSprites.clear();
        for (SubSpriteDescriptor descriptor : myAnimationSubSprites) {
            descriptor.ReferenceCount = 0;
        }
        mCollisionMapCache.clear();
        emptySpritePool();
    }

    /**
     * Loads each image with the images folder. aAddToCache is passed on, but the loader's
     * behaviour does not depend on it.
     */
    public static final void preloadImages(short[] aImageIds, boolean aAddToCache, boolean aIncreaseRefCount) {
        for (short imageId : aImageIds) {
            preloadTexture(imageId, aAddToCache, aIncreaseRefCount);
        }
    }

    public static SpriteDescriptor getSpriteDescriptor(int aSpriteTypeId) {
        return (SpriteDescriptor) mySpriteDescriptors.get(aSpriteTypeId);
    }

    /**
     * Animation keys pack the animation id in the upper 16 bits and the sprite type in the lower
     * ones. Worked example: sprite type 3 and animation 2 give key 131075.
     */
    public static AnimationDescriptor getAnimationDescriptor(int aSpriteType, int aAnimationId) {
        return (AnimationDescriptor) myAnimationDescriptors.get(65536 * aAnimationId + aSpriteType);
    }

    /**
     * Reads the strings file into Strings. A 25-byte header (two longs, a shift byte and a
     * starting long) drives a linear congruential generator, whose shifted low byte is XORed onto
     * every later byte. The decoded body is a string count, the name of the character set and the
     * strings, each prefixed by a short length.
     */
    private static final void loadStrings() {
        String stringsFilePath = "/data/strings.bin";
        try {
            byte[] stringsFileData = LorlaTro_2.readBytesFromFile(stringsFilePath);

            DataInputStream mis = new DataInputStream(new ByteArrayInputStream(stringsFileData));

            long seedD = mis.readLong();
            long seedA = mis.readLong();
            byte bsr = mis.readByte();

            long random = mis.readLong();

            // Each byte gets the next generator step: random = seedD * random + seedA, then the
            // byte (random >> bsr) & 0xFF is XORed in. Offset 25 is the header size, 8 + 8 + 1 +
            // 8.
            for (int i = 25; i < stringsFileData.length; i++) {
                random = seedD * random + seedA;
                stringsFileData[i] = (byte) ((long) stringsFileData[i] ^ ((long) ((random >> bsr) & 0xFF)));
            }

            // A fresh stream over the decoded array, with the header skipped.
            mis = new DataInputStream(new ByteArrayInputStream(stringsFileData));
            mis.skip(25);

            short count = mis.readShort();
            byte[] strBuffer = new byte[mis.readShort()];
            mis.read(strBuffer);
            // The character set name itself is read as ISO-8859-1, and every later string is
            // decoded with that set.
            String encoding = new String(strBuffer, "ISO8859_1");
            ResourceManager.Strings = new String[count];

            for (short i = 0; i < count; i++) {
                strBuffer = new byte[mis.readShort()];
                mis.read(strBuffer);
                ResourceManager.Strings[i] = new String(strBuffer, encoding);
            }
        } catch (IOException e) {
            throw new RuntimeException("Cannot file strings file: " + stringsFilePath);
        }

    }

    /**
     * A cache hit adds one reference, and a miss loads the image with one reference already
     * counted, so each call must be matched by releaseImage. An image that still has no texture
     * after loading raises IllegalArgumentException.
     */
    public static final Texture getImage(short aId, String aPath, boolean aAddToCache) {
        ImageDescriptor d = (ImageDescriptor) myImagesTable.get(aId);
        if (d == null || d.Texture == null) {
            // preloadTexture already increases the reference count of the texture.
            preloadTexture(aId, aPath, true, true);
            d = (ImageDescriptor) myImagesTable.get(aId);
            if (d == null || d.Texture == null) {
                throw new IllegalArgumentException("ERROR: ResourceManager " + ResourceManager.Strings[333] + " " + aId);
            }
        } else {
            d.ReferenceCount += 1;
        }
        d.LastUsageTime = System.currentTimeMillis();
        return d.Texture;
    }

    /**
     * Loads "/<aPath>/<aId>.png" on first request (for example "/images/12.png"), binds it,
     * registers it for invalidateAll and stores it with reference count 1 or 0. A later request
     * only refreshes the use time and optionally adds a reference. A load failure becomes a
     * RuntimeException.
     */
    private static final void preloadTexture(short aId, String aPath, boolean aAddToCache, boolean aIncreaseRefCount) {
        ImageDescriptor dsc = (ImageDescriptor) myImagesTable.get(aId);
        Texture sp = null;
        if (dsc == null) {
            String path = "/" + aPath + "/" + aId + ".png";
            try {
                sp = Texture.loadTexture(path);
                sp.bind();
            } catch (IOException e) {
                throw new RuntimeException("Can't load image " + aId);
            }
            // Registration happens for each new texture, so invalidateAll also reaches textures
            // that have been evicted from the table.
            registerTexture(sp);
            if (aIncreaseRefCount) {
                myImagesTable.put(aId, new ImageDescriptor(sp, 1));
            } else {
                myImagesTable.put(aId, new ImageDescriptor(sp, 0));
            }
        } else {
            dsc.LastUsageTime = System.currentTimeMillis();
            if (aIncreaseRefCount) {
                dsc.ReferenceCount += 1;
            }
        }
    }

    /**
     * Only the descriptor's count drops. The sprite stays cached until the purge strategy finds
     * the count at or below zero.
     */
    public static final void releaseSprite(SubSpriteDescriptor aDescriptor, ImmutableGLSprite aSprite) {
        aDescriptor.ReferenceCount--;
    }

    /**
     * Counts a reference on the descriptor and returns the cached sprite, or builds one: a single
     * quad of frame size over the descriptor's image, with one texture mapping per frame. The
     * image reference taken here belongs to the cache entry and is returned when the entry is
     * evicted.
     */
    public static final ImmutableGLSprite getSprite(SubSpriteDescriptor aDescriptor) {
        aDescriptor.ReferenceCount++;
        ImmutableGLSprite glSprite;
        if (myImmutableSprites.containsKey(aDescriptor)) {
            glSprite = myImmutableSprites.get(aDescriptor);
        } else {
            // create new sprite.
            int numFrames = aDescriptor.FramesUVMapping.length;
            Texture spriteImage = getImage(aDescriptor.ImageId, "images", true);
            glSprite = new ImmutableGLSprite(1, numFrames, spriteImage);

            int quadWidth = aDescriptor.FrameWidth;
            int quadHeight = aDescriptor.FrameHeight;
            glSprite.setQuad(0, 0, 0, quadWidth, quadHeight);

            // set the uv mappings.
            for (int frameIndex = 0; frameIndex < numFrames; frameIndex++) {
                short[] UVMapping = aDescriptor.FramesUVMapping[frameIndex];
                // Each UV row supplies four values, passed in order to mapTexture for quad 0 of
                // this frame.
                glSprite.mapTexture(0, frameIndex, UVMapping[0], UVMapping[1], UVMapping[2], UVMapping[3]);
            }
            myImmutableSprites.put(aDescriptor, glSprite);
        }
        return glSprite;
    }

    public static final void preloadTexture(short aId, boolean aAddToCache, boolean aIncreaseRefCount) {
        preloadTexture(aId, "images", aAddToCache, aIncreaseRefCount);
    }

    /**
     * First purges the sprite cache, which can drop image references. Then, one texture per pass,
     * it disposes an unreferenced image while a hard purge is requested, the pixel budget is
     * spent, or free native heap is below the requirement plus 5% (40,000 bytes becomes 42,000). A
     * hard purge therefore loops until no unreferenced image is left.
     */
    public static final void releaseUnusedImages(boolean aIsHardPurge, int aBytesRequired) {
        myRemoveUnusedCounter++;
        int candidates = 0;
        int releasedTextures = 0;
        ImageDescriptor temp = null;
        int tempId = 0;
        int oldestId = -1;

        int bytesToRequire = aBytesRequired * 21 / 20;
        myImmutableSprites.purge();
        while (aIsHardPurge || myAllocatedPixels >= myPixelSoftLimit || Debug.getNativeHeapFreeSize() < bytesToRequire) {
            temp = null;
            oldestId = -1;
            IntHashtable.IntHashtableEnumerator e = myImagesTable.keys();
            while (e.hasMoreElements()) {
                tempId = e.nextElementInt();
                ImageDescriptor image = (ImageDescriptor) myImagesTable.get(tempId);
                // Precedence reads this as referenced, or (negative id and used within the last
                // second). Images with negative ids get a one-second grace period after their last
                // use.
                if (image.ReferenceCount > 0 || tempId < 0 && System.currentTimeMillis() - image.LastUsageTime < 1000) {
                    continue;
                }
                candidates++;
                if (temp == null) {
                    temp = image;
                    oldestId = tempId;
                } else {
                    // Among candidates, the least recently used is chosen.
                    if (image.LastUsageTime < temp.LastUsageTime) {
                        temp = image;
                        oldestId = tempId;
                    }
                }
                // A hard purge takes the first candidate it finds instead of searching for the
                // oldest, since it will remove them all anyway.
                if (aIsHardPurge && temp != null) {
                    break;
                }
            }
            if (temp == null) {
                break;
            }
            // free the oldest texture from the list.
            myImagesTable.remove(oldestId);
            temp.Texture.dispose();
            releasedTextures++;
        }

    }

    /**
     * Order matters: the context must be set before initSounds opens assets and private files, and
     * the strings must be loaded before any error message uses Strings.
     */
    public static final void initialize(Context aContext) {
        // A new start takes its wake lock from its own context.
        if (myContext != aContext) {
            // Dropping the old lock makes getWakeLock create a new one from the new context on
            // next use.
            mWakeLock = null;
        }
        ResourceManager.myContext = aContext;
        ResourceManager.loadStrings();

        ResourceManager.initializeBase();

        initSounds();
    }

    /**
     * Builds the sub sprite array from the selected tables and then the animation and sprite
     * descriptor lookups. It must run after selectAssetSet has set the tables.
     */
    private static final void initSpriteDescriptors() {
        short[][] tempDesc = mSubSpriteDescriptors;
        int[][] sequences = mSubSpriteFrameSequences;
        short[][][] uvMapping = mSubSpriteTextureMapping;
        myAnimationSubSprites = new SubSpriteDescriptor[tempDesc.length];
        if (tempDesc.length > 0) {
            for (int i = 0; i < tempDesc.length; i++) {
                // Row layout: image id, frame width, frame height, reference pixel x and y,
                // relative x and y. The frame sequence and UV mapping come from the tables at the
                // same index.
                myAnimationSubSprites[i] = new SubSpriteDescriptor(
                        tempDesc[i][0],
                        sequences[i],
                        tempDesc[i][1],
                        tempDesc[i][2],
                        tempDesc[i][3],
                        tempDesc[i][4],
                        tempDesc[i][5],
                        tempDesc[i][6],
                        uvMapping[i]);
            }
        }
        int[][] temp = mAnimationDescriptors;
        short[][] sTemp = mAnimationNormalDescriptors;
        if (temp.length > 0) {
            ResourceManager.myAnimationDescriptors = new IntHashtable(temp.length);
            for (int i = 0; i < temp.length; i++) {
                SubSpriteDescriptor[] normalSubSprites = null;
                // A row whose first entry is -1 means the animation has no sub sprites. Otherwise
                // the row lists indexes into myAnimationSubSprites.
                if (sTemp[i][0] != -1) {
                    normalSubSprites = new SubSpriteDescriptor[sTemp[i].length];
                    for (int j = 0; j < normalSubSprites.length; j++) {
                        normalSubSprites[j] = myAnimationSubSprites[sTemp[i][j]];
                    }
                }
                // The row's first column is the packed key used by getAnimationDescriptor, and its
                // upper 16 bits become the abstract id.
                ResourceManager.myAnimationDescriptors.put(
                        temp[i][0],
                        new AnimationDescriptor(
                        (temp[i][0] >> SPRITE_ID_BIT_SHIFT) & 0xffff,
                        (short) temp[i][1],
                        (short) temp[i][2],
                        normalSubSprites));
            }
        }
        // Sprite rows hold id, logical width and logical height, and the same table is used for
        // every resolution.
        tempDesc = Variables.__arraydataShort2D[6];
        if (tempDesc.length > 0) {
            mySpriteDescriptors = new IntHashtable(tempDesc.length);
            for (int i = 0; i < tempDesc.length; i++) {
                mySpriteDescriptors.put(tempDesc[i][0], new SpriteDescriptor(tempDesc[i][0], tempDesc[i][1], tempDesc[i][2]));
            }
        }
    }

    public static final int[][][] getLogicalFontDescriptors() {
        return mLogicalFontDescriptors;
    }

    public static final int[] getFontDescriptor(short aFontId) {
        return mFontDescriptors[aFontId];
    }

    public static final int[][] getFontLetterDescriptors(short aFontId) {
        return mFontLetterDescriptors[aFontId];
    }

    /**
     * Resets every table to empty and then fills in the set for the internal resolution 192x320,
     * 288x480 or 480x800. Any other resolution keeps empty tables, so there are no backgrounds,
     * sprites or fonts. The descriptor builders, fonts and the in-game menu room number are
     * derived from the chosen set afterwards.
     */
    public static final void selectAssetSet() {
        mSubSpriteDescriptors = new short[0][];
        mSubSpriteFrameSequences = new int[0][];
        mSubSpriteTextureMapping = new short[0][][];
        mAnimationDescriptors = new int[0][];
        mAnimationNormalDescriptors = new short[0][];
        mBackgroundDescriptors = new int[0][];
        mBackgroundIndexMapping = new int[0][];
        mBackgroundTileDescriptors = new int[0][];
        mRoomCells = new int[0][][];
        mBackgroundTileUVMappings = new short[0][][];
        mLogicalFontDescriptors = new int[0][][];
        mFontDescriptors = new int[0][];
        mFontLetterDescriptors = new int[0][][];

        if (AbstractCanvas.InternalWidth == 192 && AbstractCanvas.InternalHeight == 320) {
            mBackgroundDescriptors = Variables.__arraydataInt2D[68];
            mBackgroundIndexMapping = Variables.__arraydataInt2D[66];
            mBackgroundTileDescriptors = Variables.__arraydataInt2D[67];
            mBackgroundTileUVMappings = Variables.__arraydataShort3D[5];
            mRoomCells = Variables.__arraydataInt3D[8];
        }

        if (AbstractCanvas.InternalWidth == 288 && AbstractCanvas.InternalHeight == 480) {
            mBackgroundDescriptors = Variables.__arraydataInt2D[65];
            mBackgroundIndexMapping = Variables.__arraydataInt2D[63];
            mBackgroundTileDescriptors = Variables.__arraydataInt2D[64];
            mBackgroundTileUVMappings = Variables.__arraydataShort3D[4];
            mRoomCells = Variables.__arraydataInt3D[7];
        }

        if (AbstractCanvas.InternalWidth == 480 && AbstractCanvas.InternalHeight == 800) {
            mBackgroundDescriptors = Variables.__arraydataInt2D[62];
            mBackgroundIndexMapping = Variables.__arraydataInt2D[60];
            mBackgroundTileDescriptors = Variables.__arraydataInt2D[61];
            mBackgroundTileUVMappings = Variables.__arraydataShort3D[3];
            mRoomCells = Variables.__arraydataInt3D[6];
        }

        if (AbstractCanvas.InternalWidth == 192 && AbstractCanvas.InternalHeight == 320) {
            mSubSpriteDescriptors = Variables.__arraydataShort2D[5];
            // descriptors loading.
            mSubSpriteFrameSequences = Variables.__arraydataInt2D[58];
            mSubSpriteTextureMapping = Variables.__arraydataShort3D[2];
            mAnimationDescriptors = Variables.__arraydataInt2D[59];
            mAnimationNormalDescriptors = Variables.__arraydataShort2D[4];

        }
        if (AbstractCanvas.InternalWidth == 288 && AbstractCanvas.InternalHeight == 480) {

            mSubSpriteDescriptors = Variables.__arraydataShort2D[3];
            // descriptors loading.
            mSubSpriteFrameSequences = Variables.__arraydataInt2D[56];
            mSubSpriteTextureMapping = Variables.__arraydataShort3D[1];
            mAnimationDescriptors = Variables.__arraydataInt2D[57];
            mAnimationNormalDescriptors = Variables.__arraydataShort2D[2];
        }

        if (AbstractCanvas.InternalWidth == 480 && AbstractCanvas.InternalHeight == 800) {


            mSubSpriteDescriptors = Variables.__arraydataShort2D[1];
            // descriptors loading.
            mSubSpriteFrameSequences = Variables.__arraydataInt2D[54];
            mSubSpriteTextureMapping = Variables.__arraydataShort3D[0];
            mAnimationDescriptors = Variables.__arraydataInt2D[55];
            mAnimationNormalDescriptors = Variables.__arraydataShort2D[0];

        }
        if (AbstractCanvas.InternalWidth == 192 && AbstractCanvas.InternalHeight == 320) {
            mLogicalFontDescriptors = Variables.__arraydataInt3D[4];
            mFontDescriptors = Variables.__arraydataInt2D[53];
            mFontLetterDescriptors = Variables.__arraydataInt3D[5];
        }


        if (AbstractCanvas.InternalWidth == 288 && AbstractCanvas.InternalHeight == 480) {
            mLogicalFontDescriptors = Variables.__arraydataInt3D[2];
            mFontDescriptors = Variables.__arraydataInt2D[52];
            mFontLetterDescriptors = Variables.__arraydataInt3D[3];
        }


        if (AbstractCanvas.InternalWidth == 480 && AbstractCanvas.InternalHeight == 800) {


            mLogicalFontDescriptors = Variables.__arraydataInt3D[0];
            mFontDescriptors = Variables.__arraydataInt2D[51];
            mFontLetterDescriptors = Variables.__arraydataInt3D[1];
        }

        ResourceManager.initSpriteDescriptors();
        initBackgroundDescriptors();

        GraphicFont.initializeFonts();

        BasicMenu.InGameMenuBgRoomNumber = getIngameMenuBgRoomNumber();
    }

    /**
     * Any exception from stopping is ignored, including the one from a slot without a player.
     */
    protected static final void specificStop(int aSlot) {
        try {
            MediaPlayer p = (MediaPlayer) myPlayers[aSlot];
            p.stop();
        } catch (Exception e) {
            //nvm
        }
    }

    /**
     * Looping is switched off before pausing, so the player is not looping while paused. pauseAll
     * records the original looping flag in its request first.
     */
    protected static final void specificPause(int aSlot) {
        MediaPlayer p = (MediaPlayer) myPlayers[aSlot];
        if (p.isPlaying()) {
            p.setLooping(false);
            p.pause();
        }
    }

    /**
     * Releases the slot's player and reports it as deallocated. The slot must hold a player.
     */
    protected static final int specificUnBindSlot(int aSlot) {
        ((MediaPlayer) myPlayers[aSlot]).release();
        myPlayers[aSlot] = null;
        return UNBIND_DEALLOCATED_PLAYER;
    }

    /**
     * aSoundId selects the descriptor and the file name, while aSlot is the player slot. The bind
     * runs inside tryMemoryAction sized by the descriptor's SOUND_PIXEL_SIZE and may evict playing
     * sounds. The result depends only on whether a prepared player ended up in the slot.
     */
    protected static final int specificBindSlot(final int aSoundId, final int aSlot) {
        // The required size is the descriptor's SOUND_PIXEL_SIZE. Exceptions are caught inside the
        // runnable, so a failed prepare still counts as a successful run for tryMemoryAction, and
        // the result is read from the slot afterwards.
        tryMemoryAction("bindPlayer(" + aSoundId + ")", mySoundDescriptors[aSoundId][SOUND_PIXEL_SIZE], new Runnable() {
            @Override
            public void run() {
                FileInputStream fis = null;
                MediaPlayer player = null;
                try {
                    player = new MediaPlayer();
                    fis = myContext.openFileInput(getSoundFileName(aSoundId));
                    player.setDataSource(fis.getFD());
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer aPlayer) {
                            synchronized (mySoundMonitor) {
                                for (int i = 0; i < myPlayers.length; i++) {
                                    if (myPlayers[i] == aPlayer) {
                                        // A looping player stays marked as playing when it reaches
                                        // its end, and a non-looping one becomes idle.
                                        myPlayerPlaying[i] = myPlayerLooping[i];
                                        break;
                                    }
                                }
                            }
                        }
                    });
                    player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                        @Override
                        public void onSeekComplete(MediaPlayer aPlayer) {
                            synchronized (mySoundMonitor) {
                                for (int i = 0; i < myPlayers.length; i++) {
                                    if (myPlayers[i] == aPlayer) {
                                        aPlayer.setLooping(myPlayerLooping[i]);
                                        break;
                                    }
                                }
                                // When specificStart was given a positive start time, playback
                                // starts here, once the seek has finished, and looping is applied
                                // before it. The start time is used up, so later seeks (rewinds)
                                // do not start the player.
                                if (myPlayerStartTime[aSlot] > 0) {
                                    myPlayerStartTime[aSlot] = 0;
                                    aPlayer.start();
                                }
                            }
                        }
                    });
                    player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(
                                MediaPlayer aPlayer,
                                int aWhat,
                                int aExtra) {
                            synchronized (mySoundMonitor) {
                                for (int i = 0; i < myPlayers.length; i++) {
                                    if (myPlayers[i] == aPlayer) {
                                        // On an error the player is released and the same slot is
                                        // rebound to the same sound; if that fails, the slot is left
                                        // empty, as unloadSlot leaves it. Returning true marks the
                                        // error as handled, so MediaPlayer does not also call the
                                        // completion listener.
                                        int soundId = myPlayerConcreteUniqueIds[i] & ResourceManager.SOUND_ID_AND_MASK;
                                        aPlayer.release();
                                        myPlayers[i] = null;
                                        if (specificBindSlot(soundId, i) == BIND_FAILED_REALIZING) {
                                            // The pixels counted for the old player are given back
                                            // only when the rebind fails. A successful rebind adds
                                            // none, because bindPlayer is bypassed here.
                                            myAllocatedPixels -= mySoundDescriptors[soundId][SOUND_PIXEL_SIZE];
                                            myPlayerConcreteUniqueIds[i] = INVALID_SOUND_ID;
                                        }
                                        break;
                                    }
                                }
                            }
                            return true;
                        }
                    });
                    player.prepare();
                    // The player is stored only after prepare succeeds, so the slot never holds an
                    // unprepared player.
                    myPlayers[aSlot] = player;
                } catch (Exception e) {
                    // the slot stays unbound, and the player that was not stored is released
                    if (player != null) {
                        player.release();
                    }
                } catch (Throwable t) {
                    // Non-Exception throwables, such as out-of-memory errors, are rethrown as
                    // RuntimeException so tryMemoryAction can free memory and retry.
                    throw new RuntimeException(t.getMessage());
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }, /* remove playing sounds */ true);

        return (myPlayers[aSlot] != null) ? BIND_REALIZED_PLAYER : BIND_FAILED_REALIZING;
    }

    /**
     * Volume is given as 0 to 100 and scaled to MediaPlayer's 0.0 to 1.0 range on both sides, for
     * example 50 becomes 0.5f.
     */
    protected static final void specificSetVolume(int aSlot, int aVolume) {
        MediaPlayer p = (MediaPlayer) myPlayers[aSlot];
        if (p != null) {
            p.setVolume((float) aVolume / 100.0f, (float) aVolume / 100.0f);
        }
    }

    protected static final int specificGetLengthMillis(int aSlot) {
        MediaPlayer p = (MediaPlayer) myPlayers[aSlot];
        return p.getDuration();
    }

    /**
     * Returns -2, the INVALID_INDEX_ID value, for a slot without a player.
     */
    protected static final int specificGetCurrentSeekTime( int aSlot ) {
        MediaPlayer p = (MediaPlayer) myPlayers[aSlot];
        return (p != null) ? p.getCurrentPosition() : -2;
    }

    protected static final void specificSeek(int aSlot, int aSeekTimeMillis) {
        MediaPlayer p = (MediaPlayer) myPlayers[aSlot];
        if (p != null) {
            p.seekTo(aSeekTimeMillis);
        }
    }

    /**
     * A start time of 0 or less sets looping and starts at once. Worked example: 1500 records 1500
     * in myPlayerStartTime and seeks there, and the seek-complete listener then applies looping,
     * clears the time and starts.
     */
    protected static final void specificStart(int aSlot, int aStartTime, boolean aShouldLoop) {
        MediaPlayer p = (MediaPlayer) myPlayers[aSlot];
        if (p != null) {
            if (aStartTime <= 0) {
                p.setLooping(aShouldLoop);
                p.start();
            } else {
                myPlayerStartTime[aSlot] = aStartTime;
                p.seekTo(aStartTime);
            }
        }
    }

    /**
     * Name of the copy in app-private storage that specificBindSlot opens.
     */
    private static String getSoundFileName(int aIndex) {
        return "sound-" + aIndex;
    }

    /**
     * Asset path built from the descriptor's file id column, for example sounds/7.bin for file id
     * 7.
     */
    private static String getSoundAssetName(int aIndex) {
        return "sounds" + File.separator + mySoundDescriptors[aIndex][SOUND_FILE_ID] + ".bin";
    }

    /**
     * Copies every sound asset into private files so players can open them by file descriptor,
     * then reads both category volumes from Configuration. A sound whose copy fails is skipped and
     * will later fail to bind.
     */
    private static final void initSounds() {
        AssetManager assets = myContext.getAssets();

        for (int i = 0; i < mySoundDescriptors.length; i++) {
            try {
                InputStream in = assets.open(getSoundAssetName(i));
                FileOutputStream out = myContext.openFileOutput(getSoundFileName(i), Context.MODE_PRIVATE);

                byte[] buffer = new byte[1024];
                int read;

                while (in.available() > 0) {
                    read = in.read(buffer);
                    out.write(buffer, 0, read);
                }

                out.close();

                in.close();
            } catch (IOException e) {
                // sounds that cannot be copied are skipped
            }
        }
        myCurrentCategoryVolume[ResourceManager.ID_SOUND_CATEGORY_EFFECT] = Configuration.getSoundsVolume();
        myCurrentCategoryVolume[ResourceManager.ID_SOUND_CATEGORY_MUSIC] = Configuration.getMusicVolume();
    }

    protected static final void specificPurge(int slot) {
        specificUnBindSlot(slot);
    }

    /**
     * Unknown ids are ignored. The image stays in the table, and its texture is disposed later by
     * releaseUnusedImages once its count is 0.
     */
    public static void releaseImage(short aId) {
        ImageDescriptor image = (ImageDescriptor) myImagesTable.get(aId);
        if (image != null) {
            image.ReferenceCount -= 1;
        }
    }

    /**
     * Tile set rows are consumed in order across rooms: a room with a tile set count of n takes
     * the next n tile descriptors and UV mappings. For example, with counts 2 and 3, room 0 uses
     * entries 0-1 and room 1 uses entries 2-4.
     */
    private static void initBackgroundDescriptors() {
        mBackgrounds = new BackgroundDescriptor[mBackgroundDescriptors.length];

        int currentTileSetIndex = 0;
        for (int roomNumber = 0; roomNumber < mBackgroundDescriptors.length; roomNumber++) {
            int tileSetCount = mBackgroundDescriptors[roomNumber][ROOM_BG_TILE_SET_COUNT];
            TileSetDescriptor[] tiles = new TileSetDescriptor[tileSetCount];
            for (int tileSet = 0; tileSet < tileSetCount; tileSet++) {
                int[] currentTileSet = mBackgroundTileDescriptors[currentTileSetIndex];
                short[][] uvMappings = mBackgroundTileUVMappings[currentTileSetIndex];
                currentTileSetIndex++;

                // Tile descriptor row layout: first tile index, tile count, image id.
                tiles[tileSet] = new TileSetDescriptor(currentTileSet[0], currentTileSet[1], (short) currentTileSet[2], uvMappings);
            }
            mBackgrounds[roomNumber] = new BackgroundDescriptor(
                    mBackgroundDescriptors[roomNumber][ROOM_BG_ROWS],
                    mBackgroundDescriptors[roomNumber][ROOM_BG_COLUMNS],
                    mBackgroundDescriptors[roomNumber][ROOM_BG_TILE_WIDTH],
                    mBackgroundDescriptors[roomNumber][ROOM_BG_TILE_HEIGHT],
                    mRoomCells[roomNumber],
                    tiles,
                    mBackgroundIndexMapping[roomNumber],
                    mBackgroundDescriptors[roomNumber][ROOM_BG_SUB_TILE_WIDTH],
                    mBackgroundDescriptors[roomNumber][ROOM_BG_SUB_TILE_HEIGHT],
                    mBackgroundDescriptors[roomNumber][ROOM_BG_SUB_TILES_PER_TILE]);
        }
    }

    public static final int[] getRoomBackground(int aRoomNumber) {
        return mBackgroundDescriptors[aRoomNumber];
    }

    public static final int[][] getRoomTiles(int aRoomNumber) {
        return getBackgroundDescriptor(aRoomNumber).RoomCells;
    }

    public static final BackgroundDescriptor getBackgroundDescriptor(int aRoomNumber) {
        return mBackgrounds[aRoomNumber];
    }

    /**
     * Loads the textures of every requested animation without adding references, and every
     * requested sound for preload, then empties both request lists. The progress bar gets a step
     * after each item. An unknown animation key raises RuntimeException.
     */
    public static final void preloadResources() {
        int resourcesCount = 0;
        int resourcesPreloaded = 0;
        IntVector animations = null;
        IntVector sounds = null;
        if (myPreloadRequests.containsKey(ResourceManager.RESOURCE_TYPE_ANIMATION)) {
            animations = (IntVector) myPreloadRequests.get(ResourceManager.RESOURCE_TYPE_ANIMATION);
            resourcesCount += animations.ItemCount;
        }
        if (myPreloadRequests.containsKey(ResourceManager.RESOURCE_TYPE_SOUND)) {
            sounds = (IntVector) myPreloadRequests.get(ResourceManager.RESOURCE_TYPE_SOUND);
            // Sound requests are id and category pairs, so only half their entries count as
            // resources.
            resourcesCount += (sounds.ItemCount / 2);
        }

        if (animations != null) {
            for (int i = 0; i < animations.ItemCount; i++) {
                AnimationDescriptor d = (AnimationDescriptor) myAnimationDescriptors.get(animations.elementAt(i));
                if (d == null) {
                    throw new RuntimeException(animations.elementAt(i) + " is not a valid concrete animation identifier!");
                }

                if (d.NormalSubSprites != null) {
                    for (int j = 0; j < d.NormalSubSprites.length; j++) {
                        preloadTexture(d.NormalSubSprites[j].ImageId, false, false);
                    }
                }

                resourcesPreloaded += 1;
                // Progress in percent scaled by Defines.PRECISION. Worked example: 3 animations
                // and 2 sounds give a count of 5, and after the second item the step is 2 * 100 *
                // PRECISION / 5, that is 40 * PRECISION.
                BasicCanvas.Canvas.performProgressBarStep(
                        (int) ((long) (resourcesPreloaded * 100 * Defines.PRECISION) / resourcesCount));
            }
            animations.removeAllElements();
        }

        if (sounds != null) {
            for (int i = 0; i < sounds.ItemCount; i += 2) {
                int soundId = sounds.elementAt(i);
                int category = sounds.elementAt(i + 1);
                // Loads without playing, so playing slots and slots of higher categories are left
                // alone.
                loadSound(soundId, category, false);

                resourcesPreloaded += 1;
                BasicCanvas.Canvas.performProgressBarStep(
                        (int) ((long) (resourcesPreloaded * 100 * Defines.PRECISION) / resourcesCount));
            }
            sounds.removeAllElements();
        }
    }

    public static final void preloadFont(short aFontId) {
        preloadFonts(new short[]{aFontId});
    }

    /**
     * Each font's image id comes from column 0 of its descriptor and loads from the fonts folder
     * without adding a reference.
     */
    public static final void preloadFonts(short[] aFontIds) {
        for (short id : aFontIds) {
            int imageId = getFontDescriptor(id)[FONT_IMAGE_ID];
            preloadTexture((short) imageId, "fonts", false, false);
        }
    }

    public static void registerTexture(Texture aTexture) {
        mRegisteredTextures.add(aTexture);
    }

    public static void unregisterTexture(Texture aTexture) {
        mRegisteredTextures.remove(aTexture);
    }

    public static void registerGLSprite(ImmutableGLSprite aSprite) {
        mRegisteredGLSprites.add(aSprite);
    }

    public static void unregisterGLSprite(ImmutableGLSprite aSprite) {
        mRegisteredGLSprites.remove(aSprite);
    }

    /**
     * Calls invalidate on every registered texture and GL sprite, then on the shape and font
     * classes.
     */
    public static void invalidateAll() {
        Iterator<Texture> textureIterator = mRegisteredTextures.iterator();
        while (textureIterator.hasNext()) {
            Texture texture = textureIterator.next();
            texture.invalidate();
        }

        Iterator<ImmutableGLSprite> glSpriteIterator = mRegisteredGLSprites.iterator();
        while (glSpriteIterator.hasNext()) {
            ImmutableGLSprite glSprite = glSpriteIterator.next();
            glSprite.invalidate();
        }

        GLShape.invalidateAll();
        GraphicFont.invalidateAll();
    }

    /**
     * Returns null unless a map was stored for this descriptor identity, frame and transform.
     * aTransform must be below MAX_TRANSFORMS (8).
     */
    public static CollisionMap getSpritesCollisionMap(SubSpriteDescriptor aDescriptor, int aFrame, int aTransform) {
        CollisionMap map = null;
        if (mCollisionMapCache.containsKey(aDescriptor)) {
            IntHashtable table = mCollisionMapCache.get(aDescriptor);
            if (table.containsKey(aFrame)) {
                map = ((CollisionMap[]) table.get(aFrame))[aTransform];
            }
        }
        return map;
    }

    /**
     * Creates the per-descriptor table and the per-frame array of eight transforms on first use,
     * then stores the map in its transform slot, replacing any earlier one.
     */
    public static void putSpritesCollisionMap(SubSpriteDescriptor aDescriptor, int aFrame, int aTransform, CollisionMap aMap) {
        IntHashtable table;
        if (!mCollisionMapCache.containsKey(aDescriptor)) {
            table = new IntHashtable();
            mCollisionMapCache.put(aDescriptor, table);
        } else {
            table = mCollisionMapCache.get(aDescriptor);
        }
        CollisionMap[] transforms;
        if (table.containsKey(aFrame)) {
            transforms = (CollisionMap[]) table.get(aFrame);
        } else {
            transforms = new CollisionMap[MAX_TRANSFORMS];
            table.put(aFrame, transforms);
        }
        transforms[aTransform] = aMap;
    }

    /**
     * The wake lock is released while paused and acquired again when play resumes.
     */
    public static final void onGameEnteringPause() {
        releaseWakeLock();
    }

    public static final void onGameReturningFromPause() {
        acquireWakeLock();
    }

    /**
     * Creates a full wake lock once per context. Returns false when there is no context or no
     * power service.
     */
    private static boolean getWakeLock() {
        if (myContext != null && mWakeLock == null) {
            PowerManager powerManager = (PowerManager) myContext.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, WAKELOCK_TAG);
            }
        }
        return mWakeLock != null;
    }

    /**
     * Returns true only when a held lock was actually released, so repeated calls are harmless.
     */
    public static boolean releaseWakeLock() {
        if (getWakeLock() && mWakeLock.isHeld()) {
            mWakeLock.release();
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the lock was not held and has now been acquired.
     */
    public static boolean acquireWakeLock() {
        if (getWakeLock() && !mWakeLock.isHeld()) {
            mWakeLock.acquire();
            return true;
        }
        return false;
    }

    /**
     * Class that holds a simple texture descriptor.
     *
     *
     */
    public static class TileSetDescriptor {

        /**
         * The first index and count of the tiles covered by this set, the image id the tiles come
         * from, and one UV row per tile.
         */
        public int TilesStartIndex;
        public int TilesCount;
        public short ImageId;
        public short[][] UVMappings;

        /**
         * Initalizes with a tiles set descriptor.
         *
         * @param aTilesStartIndex the tiles start index value.
         * @param aTilesCount the tiles count value.
         * @param aImageId the image id value.
         * @param aUVMappings the uv mappings.
         */
        public TileSetDescriptor(int aTilesStartIndex, int aTilesCount, short aImageId, short[][] aUVMappings) {
            TilesStartIndex = aTilesStartIndex;
            TilesCount = aTilesCount;
            ImageId = aImageId;
            UVMappings = aUVMappings;
        }
    }

    /**
     * Class that holds a background descriptor.
     *
     *
     */
    public static class BackgroundDescriptor {

        /**
         * Grid size and tile size of one room, taken from the columns of its background descriptor
         * row.
         */
        public int Rows;
        public int Columns;
        public int TileWidth;
        public int TileHeight;
        public int[][] RoomCells;
        public TileSetDescriptor[] Tiles;
        public int[] IndexToTileDescriptorMapping;
        public int SubTileWidth;
        public int SubTileHeight;
        public int SubTilesPerTile;

        /**
         * Initalizes with a background descriptor.
         *
         * @param aRows the rows value.
         * @param aColumns the columns value.
         * @param aTileWidth the tile width value
         * @param aTileHeight the tile height value.
         * @param aRoomCells the room cells matrix.
         * @param aTiles the tiles descriptor.
         * @param aIndexToTileDescriptorMapping the index to tile descriptor
         * mapping.
         */
        public BackgroundDescriptor(
                int aRows,
                int aColumns,
                int aTileWidth,
                int aTileHeight,
                int[][] aRoomCells,
                TileSetDescriptor[] aTiles,
                int[] aIndexToTileDescriptorMapping,
                int aSubTileWidth,
                int aSubTileHeight,
                int aSubTilesPerTile) {
            Rows = aRows;
            Columns = aColumns;
            TileWidth = aTileWidth;
            TileHeight = aTileHeight;
            RoomCells = aRoomCells;
            Tiles = aTiles;
            IndexToTileDescriptorMapping = aIndexToTileDescriptorMapping;
            SubTileWidth = aSubTileWidth;
            SubTileHeight = aSubTileHeight;
            SubTilesPerTile = aSubTilesPerTile;
        }
    }

    /**
     * Class that holds a sub sprite descriptor.
     *
     *
     */
    public static class SubSpriteDescriptor {

        public static final int BOUNDING_BOX_LEFT = 0;
        public static final int BOUNDING_BOX_TOP = 1;
        public static final int BOUNDING_BOX_WIDTH = 2;
        public static final int BOUNDING_BOX_HEIGHT = 3;
        /**
         * Fields set from one row of the sub sprite table, and ImageId is the key into the image
         * table.
         */
        public final short ImageId;
        public final int[] FrameSequence;
        public final int FrameWidth;
        public final int FrameHeight;
        public final int RefPixelX;
        public final int RefPixelY;
        public final int RelX;
        public final int RelY;
        /**
         * One UV row of four values per frame, used by getSprite to map each frame.
         */
        public short[][] FramesUVMapping;
        /**
         * Incremented by getSprite and decremented by releaseSprite. The cache only evicts a
         * sprite once this is at or below zero, and purgeSpritesCache forces it back to 0.
         */
        public int ReferenceCount;

        /**
         * Initalizes with a sub sprite descriptor.
         *
         * @param aImageId the id of the image.
         * @param aFrameSequence the frame sequence.
         * @param aFrameWidth the with of the frame.
         * @param aFrameHeight the height of the frame.
         * @param aRefPixelX the reference pixel X.
         * @param aRefPixelY the reference pixel Y.
         * @param aRelX the image offset relative to the mapping X.
         * @param aRelY the image offset relative to the mapping Y.
         * @param aMapping the uv mapping of each frame.
         */
        public SubSpriteDescriptor(
                short aImageId,
                int[] aFrameSequence,
                int aFrameWidth,
                int aFrameHeight,
                int aRefPixelX,
                int aRefPixelY,
                int aRelX,
                int aRelY,
                short[][] aMapping) {
            ImageId = aImageId;
            FrameSequence = aFrameSequence;
            FrameWidth = aFrameWidth;
            FrameHeight = aFrameHeight;
            RefPixelX = aRefPixelX;
            RefPixelY = aRefPixelY;
            RelX = aRelX;
            RelY = aRelY;
            FramesUVMapping = aMapping;
            ReferenceCount = 0;
        }
    }

    /**
     * Class that holds an animation descriptor.
     *
     *
     */
    public static class AnimationDescriptor {

        /**
         * AbstractId is the upper 16 bits of the animation key. A null NormalSubSprites means the
         * animation has no sub sprites to preload.
         */
        public final int AbstractId;
        public final short Rate;
        public final short Frames;
        public SubSpriteDescriptor[] NormalSubSprites;

        /**
         * Initializes with an abstract id, rate, frames and the normal sub sprites.
         *
         * @param aAbstractId the abstract id.
         * @param aRate the rate.
         * @param aFrames the frames.
         * @param aNormalSubSprites the normal sub sprites.
         */
        public AnimationDescriptor(int aAbstractId, short aRate, short aFrames, SubSpriteDescriptor[] aNormalSubSprites) {
            AbstractId = aAbstractId;
            Rate = aRate;
            Frames = aFrames;
            NormalSubSprites = aNormalSubSprites;
        }
    }

    /**
     * Class that holds a sprite descriptor.
     *
     *
     */
    public static class SpriteDescriptor {

        public final int Id;
        public final int LogicalWidth;
        public final int LogicalHeight;
        public final int Width;
        public final int Height;

        /**
         * Initalizes by a sprite descriptor.
         *
         * @param aId the id value.
         * @param aLogicalWidth the logical width.
         * @param aLogicalHeight the logical height.
         */
        public SpriteDescriptor(int aId, int aLogicalWidth, int aLogicalHeight) {
            Id = aId;
            // Logical sizes are scaled by Defines.PRECISION, and the internal pixel sizes are
            // derived from those scaled values.
            LogicalWidth = aLogicalWidth * Defines.PRECISION;
            LogicalHeight = aLogicalHeight * Defines.PRECISION;
            Width = Defines.logicalToInternalX(LogicalWidth, true);
            Height = Defines.logicalToInternalY(LogicalHeight, true);
        }
    }

    private static final class ImageDescriptor {

        /**
         * LastUsageTime orders eviction in releaseUnusedImages. An image is only evicted when
         * ReferenceCount is 0 or lower.
         */
        public long LastUsageTime;
        public Texture Texture;
        public int ReferenceCount;

        /**
         * Initalizes with a texture.
         *
         * @param aTexture the texture.
         * @param aReferenceCount the reference count.
         */
        public ImageDescriptor(Texture aTexture, int aReferenceCount) {
            LastUsageTime = System.currentTimeMillis();
            ReferenceCount = aReferenceCount;
            Texture = aTexture;
        }
    }

    /**
     * Class that holds a single play request.
     *
     *
     */
    protected static class PlayRequest {

        /**
         * UniqueId and Category identify the sound for stopSound filtering, and SeekTime is the
         * position to restart from.
         */
        public int UniqueId;
        public int Category;
        boolean Looping;
        public int SeekTime;
        public long Timestamp;

        public PlayRequest() {
            // Set at creation, so the dequeue logic measures how long the request waited.
            Timestamp = System.currentTimeMillis();
        }
    }

    public interface IPoolable {

        /**
         * These values index mSpritePool, and getPooledInstance switches on them.
         */
        public final static int TYPE_PHYSICAL_SPRITE = 0;
        public final static int TYPE_MOVABLE_SPRITE = 1;
        public final static int TYPE_BASIC_SPRITE = 2;
        public final static int TYPE_CANVAS_MENEGER = 3;

        public void resetToNew();
    }
}
