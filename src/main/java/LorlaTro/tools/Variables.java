/*
 * Holds the game's global state in static fields and moves it between bundled data files, a
 * locally stored record and a cloud batch update. init allocates the static arrays and tables and
 * fills the __array fields from the bundled levels and data files. It then sets volatile and cloud
 * defaults, and loadPersistentVariables overwrites cloud slots with any stored values.
 * global_intCloud is the shared store: slot i is named by CloudVarNames[i], and the load and save
 * code key it as that name plus "@1". savePersistentVariables sends those 112 values to the cloud
 * call and to local storage as a version-tagged, seeded, XOR-masked byte record that
 * deserializeSimpleTable reverses. init must run before the methods that index the static arrays,
 * since those arrays are null until it does.
 */
package LorlaTro.tools;

import LorlaTro.AbstractCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import platforms.Android.PersistenceStorage;
import platforms.Android.LorlaTro_2;

/**
 * All members are static, so this state is shared by the whole program; final keeps the class from
 * being subclassed.
 */
public final class Variables {

	/**
	 * the version of the simple table data format. This is the first four bytes in the file
	 */
	private static final int SIMPLE_TABLE_FORMAT_VERSION = 1;
	
	/**
	 * The size of the simple table file header
	 */
	private static final int SIMPLE_TABLE_HEADER_SIZE = 4 + 8;
	
	/**
	 * Persistence storage key of the persistent variables record
	 */
	final static String PERSISTENT_VARIABLES_RECORDSTORE_NAME = "PersistentVariablesRecord";

	/**
	 * Filled from /data/levels.bin by init, which allocates 8 slots. If the file's leading count
	 * is above 8, the fill loop throws and init turns that into a RuntimeException.
	 */
	public static short[][] __arraylevelsShort;

	/**
	 * The six __arraydata tables are filled in this field order from /data/data.bin, each from its
	 * own count-prefixed section. init sizes them at 133, 26, 72, 9, 7 and 6 slots, and a section
	 * count above its slot count aborts init.
	 */
	public static short[][] __arraydataShort;

	public static int[][] __arraydataInt;

	public static int[][][] __arraydataInt2D;

	public static int[][][][] __arraydataInt3D;

	public static short[][][] __arraydataShort2D;

	public static short[][][][] __arraydataShort3D;

	public static int[] global_intCloud;

	/**
	 * Holds 21 slots that get their defaults in initGlobalVariablesToDefault. No method here saves
	 * or loads them, so they restart from those defaults each time init runs.
	 */
	public static int[] global_intVolatile;
	
	/**
	 * tempBasicSprite and the group and sprite fields below carry no logic in this class; they
	 * start at null or 0 and no method here changes them.
	 */
	public static BasicSprite tempBasicSprite = null;
	
	public static int groupElementIndexSecond = 0;
	public static int groupElementIndex = 0;
	public static int fatherSprite = 0;
	public static int firstSprite = 0;
	public static int secondSprite = 0;
	public static IntVector groupElements = null;
	public static IntVector groupElementsSecond = null;
	
	/**
	 * property0 through property18 start null. init assigns each a new, empty IntHashtable, so any
	 * earlier contents are dropped whenever init runs.
	 */
	public static IntHashtable property18;

	public static IntHashtable property17;

	public static IntHashtable property16;

	public static IntHashtable property15;

	public static IntHashtable property14;

	public static IntHashtable property13;

	public static IntHashtable property12;

	public static IntHashtable property11;

	public static IntHashtable property10;

	public static IntHashtable property9;

	public static IntHashtable property8;

	public static IntHashtable property7;

	public static IntHashtable property6;

	public static IntHashtable property5;

	public static IntHashtable property4;

	public static IntHashtable property3;

	public static IntHashtable property2;

	public static IntHashtable property1;

	public static IntHashtable property0;
	/**
	 * Generator state shared by the XOR masking in serializeSimpleTable and
	 * deserializeSimpleTable. Each of them reseeds it through lcgInit before its loop, so neither
	 * depends on what the other left behind.
	 */
	private static long myLcgState;
	/**
	 * Each step is state times this multiplier plus LCG_INCREMENT, and Java long arithmetic wraps
	 * the result modulo 2 to the 64th. The masking only needs writer and reader to use the same
	 * pair, so changing either constant makes records written with the old pair decode to
	 * different bytes.
	 */
	private static final long LCG_MULTIPLIER = 6364136223846793005L;
	private static final long LCG_INCREMENT = 1442695040888963407L;
	/**
	 * Position i names global_intCloud[i]: index 0 is levelReached, 12 worldsOpen, 54
	 * alreadyRated, 102 Sound and 111 UsedCoins. The load and save methods spell their keys out
	 * literally rather than reading this array. A change here must therefore be repeated in
	 * defaultCloudVariables, loadPersistentVariables and savePersistentVariables to keep the
	 * positions aligned.
	 */
	public static final String[] CloudVarNames = { "levelReached", "bestScore",
			"level1Time", "level2Time", "level3Time", "level4Time",
			"level5Time", "level6Time", "level7Time", "level8Time",
			"level9Time", "level10Time", "worldsOpen", "level1Stars",
			"level2Stars", "level3Stars", "level4Stars", "level5Stars",
			"level6Stars", "level7Stars", "level8Stars", "level9Stars",
			"level10Stars", "level11Stars", "level12Stars", "level13Stars",
			"level14Stars", "level15Stars", "level16Stars", "level17Stars",
			"level18Stars", "level19Stars", "level20Stars", "level21Stars",
			"level22Stars", "level23Stars", "level24Stars", "lvlStar25",
			"fromMenu", "currentWorld", "level11Time", "level12Time",
			"level13Time", "level14Time", "level15Time", "level16Time",
			"level17Time", "level18Time", "level19Time", "level20Time",
			"level21Time", "level22Time", "level23Time", "level24Time",
			"alreadyRated", "lvlStar26", "lvlStar27", "lvlStar28",
			"lvlStar29", "lvlStar30", "lvlStar31", "lvlStar32", "lvlStar33",
			"lvlStar34", "lvlStar35", "lvlStar36", "lvlStar37", "lvlStar38",
			"lvlStar39", "lvlStar40", "lvlStar41", "lvlStar42", "lvlStar43",
			"lvlStar44", "lvlStar45", "lvlStar46", "lvlStar47", "lvlStar48",
			"time25", "time26", "time27", "time28", "time29", "time30",
			"time31", "time32", "time33", "time34", "time35", "time36",
			"time37", "time38", "time39", "time40", "time41", "time42",
			"time43", "time44", "time45", "time46", "time47", "time48",
			"Sound", "Potions", "Hourglasses", "Falmes", "_COINS",
			"levelReach_LavaWorld", "FlamesTutorialPlayed",
			"PotionTutorialPlayed", "HourglassTutorialPlayed", "UsedCoins" };
	/**
	 * Set to true only at the end of loadCloudVariables, after all 112 retrieve calls return
	 * without throwing; nothing in this class sets it back to false.
	 */
	public static boolean CloudVariabledLoaded = false;

	/**
	 * Wraps the platform file read so that any exception yields null instead of propagating.
	 */
	private static byte[] readBytesFromFile(String dataFile) {
		byte[] data = null;

		try {
			data = LorlaTro_2.readBytesFromFile(dataFile);
		} catch (Exception e) {
			// Returns the still-null data. init passes that to a ByteArrayInputStream constructor,
			// which throws on a null array inside init's try block, so a file that cannot be read
			// ends as init's RuntimeException.
			return data;
		}

		return data;
	}

	/**
	 * Rebuilds every static table from scratch. A second call therefore discards the loaded data,
	 * the property tables and any unsaved in-memory cloud values before reloading from the files
	 * and from storage.
	 */
	public static void init() {
		try {
			__arraylevelsShort = new short[8][];
			__arraydataShort = new short[133][];
			__arraydataInt = new int[26][];
			__arraydataInt2D = new int[72][][];
			__arraydataInt3D = new int[9][][][];
			__arraydataShort2D = new short[7][][];
			__arraydataShort3D = new short[6][][][];

			property18 = new IntHashtable();
			property17 = new IntHashtable();
			property16 = new IntHashtable();
			property15 = new IntHashtable();
			property14 = new IntHashtable();
			property13 = new IntHashtable();
			property12 = new IntHashtable();
			property11 = new IntHashtable();
			property10 = new IntHashtable();
			property9 = new IntHashtable();
			property8 = new IntHashtable();
			property7 = new IntHashtable();
			property6 = new IntHashtable();
			property5 = new IntHashtable();
			property4 = new IntHashtable();
			property3 = new IntHashtable();
			property2 = new IntHashtable();
			property1 = new IntHashtable();
			property0 = new IntHashtable();

			// Both arrays are allocated here so that initGlobalVariablesToDefault and
			// defaultCloudVariables, which run after the try block, can index them directly.
			global_intCloud = new int[112];
			global_intVolatile = new int[21];
			// Both files are read fully into memory first. Each DataInputStream then reads its
			// sections one after another, so the section order below must match the order in which
			// the files were written.
			DataInputStream levelsInputStream = new DataInputStream(
					new ByteArrayInputStream(readBytesFromFile("/data/levels.bin")));
			DataInputStream dataInputStream = new DataInputStream(
					new ByteArrayInputStream(readBytesFromFile("/data/data.bin")));

			// Each section starts with a signed 16-bit count, followed by that many entries read
			// by the AbstractCanvas helper, which is also given the array being filled. If the
			// file holds 3 levels, readShort returns 3 and slots 0 to 2 are set, leaving slots 3
			// to 7 null.
			short arraytotalSize = levelsInputStream.readShort();
			for (int i = 0; i < arraytotalSize; ++i) {
				__arraylevelsShort[i] = AbstractCanvas
						.getNextShortArray(levelsInputStream,
								__arraylevelsShort);
			}
			// data.bin holds seven consecutive count-prefixed sections in this order: short
			// arrays, int arrays, 2D int, 3D int, 2D short, then 3D short. The count variable is
			// reused for each section.
			arraytotalSize = dataInputStream.readShort();
			for (int i = 0; i < arraytotalSize; ++i) {
				__arraydataShort[i] = AbstractCanvas.getNextShortArray(
						dataInputStream, __arraydataShort);
			}
			arraytotalSize = dataInputStream.readShort();
			for (int i = 0; i < arraytotalSize; ++i) {
				__arraydataInt[i] = AbstractCanvas.getNextIntArray(
						dataInputStream, __arraydataInt);
			}
			arraytotalSize = dataInputStream.readShort();
			for (int i = 0; i < arraytotalSize; ++i) {
				__arraydataInt2D[i] = AbstractCanvas.getNextInt2DArray(
						dataInputStream, __arraydataInt2D);
			}
			arraytotalSize = dataInputStream.readShort();
			for (int i = 0; i < arraytotalSize; ++i) {
				__arraydataInt3D[i] = AbstractCanvas.getNextInt3DArray(
						dataInputStream, __arraydataInt3D);
			}
			arraytotalSize = dataInputStream.readShort();
			for (int i = 0; i < arraytotalSize; ++i) {
				__arraydataShort2D[i] = AbstractCanvas.getNextShort2DArray(
						dataInputStream, __arraydataShort2D);
			}
			arraytotalSize = dataInputStream.readShort();
			for (int i = 0; i < arraytotalSize; ++i) {
				__arraydataShort3D[i] = AbstractCanvas.getNextShort3DArray(
						dataInputStream, __arraydataShort3D);
			}
			levelsInputStream.close();
			dataInputStream.close();
		} catch (Exception exception) {
			// A missing file, a short read or a count above an array's size all end here. The
			// cause is replaced by a bare RuntimeException with no message, and the default and
			// load steps below do not run.
			throw new RuntimeException();
		}
		// Runs only after both files have loaded, resetting the 21 volatile slots before the cloud
		// slots get their defaults.
		initGlobalVariablesToDefault();
		// Apply the default values, then overwrite them with any stored values
		initPersistentVariablesToDefault();
		// Sets all 112 cloud slots before loadPersistentVariables, which only touches slots whose
		// keys exist in the stored record. With no record, every slot keeps the value set here.
		defaultCloudVariables();
		loadPersistentVariables();
	}

	/**
	 * Has no body, so its call in init has no effect.
	 */
	public static void initPersistentVariablesToDefault() {

	}

	/**
	 * Assigns one literal per global_intCloud slot, in descending index order. Most slots get 0;
	 * slots 0, 39 and 102 get 2880, slot 12 gets 5760, and slots 2 to 11, 40 to 53 and 78 to 101
	 * get -2880. resetPersistentVariables also calls this, so changing a default here changes both
	 * first-run and reset values.
	 */
	public static void defaultCloudVariables() {
		global_intCloud[111] = 0;
		global_intCloud[110] = 0;
		global_intCloud[109] = 0;
		global_intCloud[108] = 0;
		global_intCloud[107] = 0;
		global_intCloud[106] = 0;
		global_intCloud[105] = 0;
		global_intCloud[104] = 0;
		global_intCloud[103] = 0;
		// Slot 102, Sound in CloudVarNames, is the only slot above 39 whose default is positive.
		global_intCloud[102] = 2880;
		global_intCloud[101] = -2880;
		global_intCloud[100] = -2880;
		global_intCloud[99] = -2880;
		global_intCloud[98] = -2880;
		global_intCloud[97] = -2880;
		global_intCloud[96] = -2880;
		global_intCloud[95] = -2880;
		global_intCloud[94] = -2880;
		global_intCloud[93] = -2880;
		global_intCloud[92] = -2880;
		global_intCloud[91] = -2880;
		global_intCloud[90] = -2880;
		global_intCloud[89] = -2880;
		global_intCloud[88] = -2880;
		global_intCloud[87] = -2880;
		global_intCloud[86] = -2880;
		global_intCloud[85] = -2880;
		global_intCloud[84] = -2880;
		global_intCloud[83] = -2880;
		global_intCloud[82] = -2880;
		global_intCloud[81] = -2880;
		global_intCloud[80] = -2880;
		global_intCloud[79] = -2880;
		global_intCloud[78] = -2880;
		global_intCloud[77] = 0;
		global_intCloud[76] = 0;
		global_intCloud[75] = 0;
		global_intCloud[74] = 0;
		global_intCloud[73] = 0;
		global_intCloud[72] = 0;
		global_intCloud[71] = 0;
		global_intCloud[70] = 0;
		global_intCloud[69] = 0;
		global_intCloud[68] = 0;
		global_intCloud[67] = 0;
		global_intCloud[66] = 0;
		global_intCloud[65] = 0;
		global_intCloud[64] = 0;
		global_intCloud[63] = 0;
		global_intCloud[62] = 0;
		global_intCloud[61] = 0;
		global_intCloud[60] = 0;
		global_intCloud[59] = 0;
		global_intCloud[58] = 0;
		global_intCloud[57] = 0;
		global_intCloud[56] = 0;
		global_intCloud[55] = 0;
		global_intCloud[54] = 0;
		global_intCloud[53] = -2880;
		global_intCloud[52] = -2880;
		global_intCloud[51] = -2880;
		global_intCloud[50] = -2880;
		global_intCloud[49] = -2880;
		global_intCloud[48] = -2880;
		global_intCloud[47] = -2880;
		global_intCloud[46] = -2880;
		global_intCloud[45] = -2880;
		global_intCloud[44] = -2880;
		global_intCloud[43] = -2880;
		global_intCloud[42] = -2880;
		global_intCloud[41] = -2880;
		global_intCloud[40] = -2880;
		global_intCloud[39] = 2880;
		global_intCloud[38] = 0;
		global_intCloud[37] = 0;
		global_intCloud[36] = 0;
		global_intCloud[35] = 0;
		global_intCloud[34] = 0;
		global_intCloud[33] = 0;
		global_intCloud[32] = 0;
		global_intCloud[31] = 0;
		global_intCloud[30] = 0;
		global_intCloud[29] = 0;
		global_intCloud[28] = 0;
		global_intCloud[27] = 0;
		global_intCloud[26] = 0;
		global_intCloud[25] = 0;
		global_intCloud[24] = 0;
		global_intCloud[23] = 0;
		global_intCloud[22] = 0;
		global_intCloud[21] = 0;
		global_intCloud[20] = 0;
		global_intCloud[19] = 0;
		global_intCloud[18] = 0;
		global_intCloud[17] = 0;
		global_intCloud[16] = 0;
		global_intCloud[15] = 0;
		global_intCloud[14] = 0;
		global_intCloud[13] = 0;
		// Slot 12, worldsOpen, is the only slot whose default is 5760.
		global_intCloud[12] = 5760;
		global_intCloud[11] = -2880;
		global_intCloud[10] = -2880;
		global_intCloud[9] = -2880;
		global_intCloud[8] = -2880;
		global_intCloud[7] = -2880;
		global_intCloud[6] = -2880;
		global_intCloud[5] = -2880;
		global_intCloud[4] = -2880;
		global_intCloud[3] = -2880;
		global_intCloud[2] = -2880;
		global_intCloud[1] = 0;
		// Slot 0, levelReached, starts at 2880, as slots 39 and 102 do.
		global_intCloud[0] = 2880;
	}

	/**
	 * Reads the stored record from PersistenceStorage, decodes it, and copies each stored Integer
	 * into its global_intCloud slot. A key missing from the record leaves its slot at whatever it
	 * held before the call, which after init is the value from defaultCloudVariables. Any
	 * exception, including a record that fails to decode, ends the method silently. Because slots
	 * are assigned from 111 down to 0, an assignment that threw part way would leave the higher
	 * slots loaded and the lower ones untouched.
	 */
	public static void loadPersistentVariables() {
		final Hashtable simpleTable;
		try {
			final byte[] bytes = PersistenceStorage
					.get(PERSISTENT_VARIABLES_RECORDSTORE_NAME);
			// With no stored record, an empty table is used, so every containsKey test fails and
			// all slots keep their current values.
			if (bytes != null) {
				// A record whose leading version differs from SIMPLE_TABLE_FORMAT_VERSION decodes
				// to an empty table, with the same effect as no record. A truncated record throws
				// before any slot is assigned and is caught below.
				simpleTable = deserializeSimpleTable(bytes);
			} else {
				simpleTable = new Hashtable();
			}

			// Each block pairs a key with a fixed slot; here "UsedCoins@1" feeds slot 111,
			// matching CloudVarNames[111]. The unboxing cast relies on deserializeSimpleTable
			// storing only Integer values.
			if (simpleTable.containsKey("UsedCoins@1") == true) { // PERSIST VARIABLE: UsedCoins
				global_intCloud[111] = ((Integer) simpleTable
						.get("UsedCoins@1")).intValue();
			}

			if (simpleTable.containsKey("HourglassTutorialPlayed@1") == true) { // PERSIST VARIABLE: HourglassTutorialPlayed
				global_intCloud[110] = ((Integer) simpleTable
						.get("HourglassTutorialPlayed@1")).intValue();
			}

			if (simpleTable.containsKey("PotionTutorialPlayed@1") == true) { // PERSIST VARIABLE: PotionTutorialPlayed
				global_intCloud[109] = ((Integer) simpleTable
						.get("PotionTutorialPlayed@1")).intValue();
			}

			if (simpleTable.containsKey("FlamesTutorialPlayed@1") == true) { // PERSIST VARIABLE: FlamesTutorialPlayed
				global_intCloud[108] = ((Integer) simpleTable
						.get("FlamesTutorialPlayed@1")).intValue();
			}

			if (simpleTable.containsKey("levelReach_LavaWorld@1") == true) { // PERSIST VARIABLE: levelReach_LavaWorld
				global_intCloud[107] = ((Integer) simpleTable
						.get("levelReach_LavaWorld@1")).intValue();
			}

			if (simpleTable.containsKey("_COINS@1") == true) { // PERSIST VARIABLE: _COINS
				global_intCloud[106] = ((Integer) simpleTable.get("_COINS@1"))
						.intValue();
			}

			if (simpleTable.containsKey("Falmes@1") == true) { // PERSIST VARIABLE: Falmes
				global_intCloud[105] = ((Integer) simpleTable.get("Falmes@1"))
						.intValue();
			}

			if (simpleTable.containsKey("Hourglasses@1") == true) { // PERSIST VARIABLE: Hourglasses
				global_intCloud[104] = ((Integer) simpleTable
						.get("Hourglasses@1")).intValue();
			}

			if (simpleTable.containsKey("Potions@1") == true) { // PERSIST VARIABLE: Potions
				global_intCloud[103] = ((Integer) simpleTable.get("Potions@1"))
						.intValue();
			}

			// Whether the key is present decides, not its value: a stored 0 for Sound replaces the
			// 2880 default.
			if (simpleTable.containsKey("Sound@1") == true) { // PERSIST VARIABLE: Sound
				global_intCloud[102] = ((Integer) simpleTable.get("Sound@1"))
						.intValue();
			}

			if (simpleTable.containsKey("time48@1") == true) { // PERSIST VARIABLE: time48
				global_intCloud[101] = ((Integer) simpleTable.get("time48@1"))
						.intValue();
			}

			if (simpleTable.containsKey("time47@1") == true) { // PERSIST VARIABLE: time47
				global_intCloud[100] = ((Integer) simpleTable.get("time47@1"))
						.intValue();
			}

			if (simpleTable.containsKey("time46@1") == true) { // PERSIST VARIABLE: time46
				global_intCloud[99] = ((Integer) simpleTable.get("time46@1"))
						.intValue();
			}

			if (simpleTable.containsKey("time45@1") == true) { // PERSIST VARIABLE: time45
				global_intCloud[98] = ((Integer) simpleTable.get("time45@1"))
						.intValue();
			}

			if (simpleTable.containsKey("time44@1") == true) { // PERSIST VARIABLE: time44
				global_intCloud[97] = ((Integer) simpleTable.get("time44@1"))
						.intValue();
			}

			if (simpleTable.containsKey("time43@1") == true) { // PERSIST VARIABLE: time43
				global_intCloud[96] = ((Integer) simpleTable.get("time43@1"))
						.intValue();
			}

			if (simpleTable.containsKey("time42@1") == true) { // PERSIST VARIABLE: time42
				global_intCloud[95] = ((Integer) simpleTable.get("time42@1"))
						.intValue();
			}

			if (simpleTable.containsKey("time41@1") == true) { // PERSIST VARIABLE: time41
				global_intCloud[94] = ((Integer) simpleTable.get("time41@1"))
						.intValue();
			}

			if (simpleTable.containsKey("time40@1") == true) { // PERSIST VARIABLE: time40
				global_intCloud[93] = ((Integer) simpleTable.get("time40@1"))
						.intValue();
			}

			if (simpleTable.containsKey("time39@1") == true) { // PERSIST VARIABLE: time39
				global_intCloud[92] = ((Integer) simpleTable.get("time39@1"))
						.intValue();
			}

			if (simpleTable.containsKey("time38@1") == true) { // PERSIST VARIABLE: time38
				global_intCloud[91] = ((Integer) simpleTable.get("time38@1"))
						.intValue();
			}

			if (simpleTable.containsKey("time37@1") == true) { // PERSIST VARIABLE: time37
				global_intCloud[90] = ((Integer) simpleTable.get("time37@1"))
						.intValue();
			}

			if (simpleTable.containsKey("time36@1") == true) { // PERSIST VARIABLE: time36
				global_intCloud[89] = ((Integer) simpleTable.get("time36@1"))
						.intValue();
			}

			if (simpleTable.containsKey("time35@1") == true) { // PERSIST VARIABLE: time35
				global_intCloud[88] = ((Integer) simpleTable.get("time35@1"))
						.intValue();
			}

			if (simpleTable.containsKey("time34@1") == true) { // PERSIST VARIABLE: time34
				global_intCloud[87] = ((Integer) simpleTable.get("time34@1"))
						.intValue();
			}

			if (simpleTable.containsKey("time33@1") == true) { // PERSIST VARIABLE: time33
				global_intCloud[86] = ((Integer) simpleTable.get("time33@1"))
						.intValue();
			}

			if (simpleTable.containsKey("time32@1") == true) { // PERSIST VARIABLE: time32
				global_intCloud[85] = ((Integer) simpleTable.get("time32@1"))
						.intValue();
			}

			if (simpleTable.containsKey("time31@1") == true) { // PERSIST VARIABLE: time31
				global_intCloud[84] = ((Integer) simpleTable.get("time31@1"))
						.intValue();
			}

			if (simpleTable.containsKey("time30@1") == true) { // PERSIST VARIABLE: time30
				global_intCloud[83] = ((Integer) simpleTable.get("time30@1"))
						.intValue();
			}

			if (simpleTable.containsKey("time29@1") == true) { // PERSIST VARIABLE: time29
				global_intCloud[82] = ((Integer) simpleTable.get("time29@1"))
						.intValue();
			}

			if (simpleTable.containsKey("time28@1") == true) { // PERSIST VARIABLE: time28
				global_intCloud[81] = ((Integer) simpleTable.get("time28@1"))
						.intValue();
			}

			if (simpleTable.containsKey("time27@1") == true) { // PERSIST VARIABLE: time27
				global_intCloud[80] = ((Integer) simpleTable.get("time27@1"))
						.intValue();
			}

			if (simpleTable.containsKey("time26@1") == true) { // PERSIST VARIABLE: time26
				global_intCloud[79] = ((Integer) simpleTable.get("time26@1"))
						.intValue();
			}

			if (simpleTable.containsKey("time25@1") == true) { // PERSIST VARIABLE: time25
				global_intCloud[78] = ((Integer) simpleTable.get("time25@1"))
						.intValue();
			}

			// lvlStar48 down to lvlStar26 fill slots 77 down to 55, just below time25, which the
			// blocks above placed at slot 78.
			if (simpleTable.containsKey("lvlStar48@1") == true) { // PERSIST VARIABLE: lvlStar48
				global_intCloud[77] = ((Integer) simpleTable
						.get("lvlStar48@1")).intValue();
			}

			if (simpleTable.containsKey("lvlStar47@1") == true) { // PERSIST VARIABLE: lvlStar47
				global_intCloud[76] = ((Integer) simpleTable
						.get("lvlStar47@1")).intValue();
			}

			if (simpleTable.containsKey("lvlStar46@1") == true) { // PERSIST VARIABLE: lvlStar46
				global_intCloud[75] = ((Integer) simpleTable
						.get("lvlStar46@1")).intValue();
			}

			if (simpleTable.containsKey("lvlStar45@1") == true) { // PERSIST VARIABLE: lvlStar45
				global_intCloud[74] = ((Integer) simpleTable
						.get("lvlStar45@1")).intValue();
			}

			if (simpleTable.containsKey("lvlStar44@1") == true) { // PERSIST VARIABLE: lvlStar44
				global_intCloud[73] = ((Integer) simpleTable
						.get("lvlStar44@1")).intValue();
			}

			if (simpleTable.containsKey("lvlStar43@1") == true) { // PERSIST VARIABLE: lvlStar43
				global_intCloud[72] = ((Integer) simpleTable
						.get("lvlStar43@1")).intValue();
			}

			if (simpleTable.containsKey("lvlStar42@1") == true) { // PERSIST VARIABLE: lvlStar42
				global_intCloud[71] = ((Integer) simpleTable
						.get("lvlStar42@1")).intValue();
			}

			if (simpleTable.containsKey("lvlStar41@1") == true) { // PERSIST VARIABLE: lvlStar41
				global_intCloud[70] = ((Integer) simpleTable
						.get("lvlStar41@1")).intValue();
			}

			if (simpleTable.containsKey("lvlStar40@1") == true) { // PERSIST VARIABLE: lvlStar40
				global_intCloud[69] = ((Integer) simpleTable
						.get("lvlStar40@1")).intValue();
			}

			if (simpleTable.containsKey("lvlStar39@1") == true) { // PERSIST VARIABLE: lvlStar39
				global_intCloud[68] = ((Integer) simpleTable
						.get("lvlStar39@1")).intValue();
			}

			if (simpleTable.containsKey("lvlStar38@1") == true) { // PERSIST VARIABLE: lvlStar38
				global_intCloud[67] = ((Integer) simpleTable
						.get("lvlStar38@1")).intValue();
			}

			if (simpleTable.containsKey("lvlStar37@1") == true) { // PERSIST VARIABLE: lvlStar37
				global_intCloud[66] = ((Integer) simpleTable
						.get("lvlStar37@1")).intValue();
			}

			if (simpleTable.containsKey("lvlStar36@1") == true) { // PERSIST VARIABLE: lvlStar36
				global_intCloud[65] = ((Integer) simpleTable
						.get("lvlStar36@1")).intValue();
			}

			if (simpleTable.containsKey("lvlStar35@1") == true) { // PERSIST VARIABLE: lvlStar35
				global_intCloud[64] = ((Integer) simpleTable
						.get("lvlStar35@1")).intValue();
			}

			if (simpleTable.containsKey("lvlStar34@1") == true) { // PERSIST VARIABLE: lvlStar34
				global_intCloud[63] = ((Integer) simpleTable
						.get("lvlStar34@1")).intValue();
			}

			if (simpleTable.containsKey("lvlStar33@1") == true) { // PERSIST VARIABLE: lvlStar33
				global_intCloud[62] = ((Integer) simpleTable
						.get("lvlStar33@1")).intValue();
			}

			if (simpleTable.containsKey("lvlStar32@1") == true) { // PERSIST VARIABLE: lvlStar32
				global_intCloud[61] = ((Integer) simpleTable
						.get("lvlStar32@1")).intValue();
			}

			if (simpleTable.containsKey("lvlStar31@1") == true) { // PERSIST VARIABLE: lvlStar31
				global_intCloud[60] = ((Integer) simpleTable
						.get("lvlStar31@1")).intValue();
			}

			if (simpleTable.containsKey("lvlStar30@1") == true) { // PERSIST VARIABLE: lvlStar30
				global_intCloud[59] = ((Integer) simpleTable
						.get("lvlStar30@1")).intValue();
			}

			if (simpleTable.containsKey("lvlStar29@1") == true) { // PERSIST VARIABLE: lvlStar29
				global_intCloud[58] = ((Integer) simpleTable
						.get("lvlStar29@1")).intValue();
			}

			if (simpleTable.containsKey("lvlStar28@1") == true) { // PERSIST VARIABLE: lvlStar28
				global_intCloud[57] = ((Integer) simpleTable
						.get("lvlStar28@1")).intValue();
			}

			if (simpleTable.containsKey("lvlStar27@1") == true) { // PERSIST VARIABLE: lvlStar27
				global_intCloud[56] = ((Integer) simpleTable
						.get("lvlStar27@1")).intValue();
			}

			if (simpleTable.containsKey("lvlStar26@1") == true) { // PERSIST VARIABLE: lvlStar26
				global_intCloud[55] = ((Integer) simpleTable
						.get("lvlStar26@1")).intValue();
			}

			if (simpleTable.containsKey("alreadyRated@1") == true) { // PERSIST VARIABLE: alreadyRated
				global_intCloud[54] = ((Integer) simpleTable
						.get("alreadyRated@1")).intValue();
			}

			// level24Time down to level11Time fill slots 53 down to 40, while level10Time down to
			// level1Time sit apart at slots 11 down to 2.
			if (simpleTable.containsKey("level24Time@1") == true) { // PERSIST VARIABLE: level24Time
				global_intCloud[53] = ((Integer) simpleTable
						.get("level24Time@1")).intValue();
			}

			if (simpleTable.containsKey("level23Time@1") == true) { // PERSIST VARIABLE: level23Time
				global_intCloud[52] = ((Integer) simpleTable
						.get("level23Time@1")).intValue();
			}

			if (simpleTable.containsKey("level22Time@1") == true) { // PERSIST VARIABLE: level22Time
				global_intCloud[51] = ((Integer) simpleTable
						.get("level22Time@1")).intValue();
			}

			if (simpleTable.containsKey("level21Time@1") == true) { // PERSIST VARIABLE: level21Time
				global_intCloud[50] = ((Integer) simpleTable
						.get("level21Time@1")).intValue();
			}

			if (simpleTable.containsKey("level20Time@1") == true) { // PERSIST VARIABLE: level20Time
				global_intCloud[49] = ((Integer) simpleTable
						.get("level20Time@1")).intValue();
			}

			if (simpleTable.containsKey("level19Time@1") == true) { // PERSIST VARIABLE: level19Time
				global_intCloud[48] = ((Integer) simpleTable
						.get("level19Time@1")).intValue();
			}

			if (simpleTable.containsKey("level18Time@1") == true) { // PERSIST VARIABLE: level18Time
				global_intCloud[47] = ((Integer) simpleTable
						.get("level18Time@1")).intValue();
			}

			if (simpleTable.containsKey("level17Time@1") == true) { // PERSIST VARIABLE: level17Time
				global_intCloud[46] = ((Integer) simpleTable
						.get("level17Time@1")).intValue();
			}

			if (simpleTable.containsKey("level16Time@1") == true) { // PERSIST VARIABLE: level16Time
				global_intCloud[45] = ((Integer) simpleTable
						.get("level16Time@1")).intValue();
			}

			if (simpleTable.containsKey("level15Time@1") == true) { // PERSIST VARIABLE: level15Time
				global_intCloud[44] = ((Integer) simpleTable
						.get("level15Time@1")).intValue();
			}

			if (simpleTable.containsKey("level14Time@1") == true) { // PERSIST VARIABLE: level14Time
				global_intCloud[43] = ((Integer) simpleTable
						.get("level14Time@1")).intValue();
			}

			if (simpleTable.containsKey("level13Time@1") == true) { // PERSIST VARIABLE: level13Time
				global_intCloud[42] = ((Integer) simpleTable
						.get("level13Time@1")).intValue();
			}

			if (simpleTable.containsKey("level12Time@1") == true) { // PERSIST VARIABLE: level12Time
				global_intCloud[41] = ((Integer) simpleTable
						.get("level12Time@1")).intValue();
			}

			if (simpleTable.containsKey("level11Time@1") == true) { // PERSIST VARIABLE: level11Time
				global_intCloud[40] = ((Integer) simpleTable
						.get("level11Time@1")).intValue();
			}

			if (simpleTable.containsKey("currentWorld@1") == true) { // PERSIST VARIABLE: currentWorld
				global_intCloud[39] = ((Integer) simpleTable
						.get("currentWorld@1")).intValue();
			}

			if (simpleTable.containsKey("fromMenu@1") == true) { // PERSIST VARIABLE: fromMenu
				global_intCloud[38] = ((Integer) simpleTable.get("fromMenu@1"))
						.intValue();
			}

			if (simpleTable.containsKey("lvlStar25@1") == true) { // PERSIST VARIABLE: lvlStar25
				global_intCloud[37] = ((Integer) simpleTable
						.get("lvlStar25@1")).intValue();
			}

			if (simpleTable.containsKey("level24Stars@1") == true) { // PERSIST VARIABLE: level24Stars
				global_intCloud[36] = ((Integer) simpleTable
						.get("level24Stars@1")).intValue();
			}

			if (simpleTable.containsKey("level23Stars@1") == true) { // PERSIST VARIABLE: level23Stars
				global_intCloud[35] = ((Integer) simpleTable
						.get("level23Stars@1")).intValue();
			}

			if (simpleTable.containsKey("level22Stars@1") == true) { // PERSIST VARIABLE: level22Stars
				global_intCloud[34] = ((Integer) simpleTable
						.get("level22Stars@1")).intValue();
			}

			if (simpleTable.containsKey("level21Stars@1") == true) { // PERSIST VARIABLE: level21Stars
				global_intCloud[33] = ((Integer) simpleTable
						.get("level21Stars@1")).intValue();
			}

			if (simpleTable.containsKey("level20Stars@1") == true) { // PERSIST VARIABLE: level20Stars
				global_intCloud[32] = ((Integer) simpleTable
						.get("level20Stars@1")).intValue();
			}

			if (simpleTable.containsKey("level19Stars@1") == true) { // PERSIST VARIABLE: level19Stars
				global_intCloud[31] = ((Integer) simpleTable
						.get("level19Stars@1")).intValue();
			}

			if (simpleTable.containsKey("level18Stars@1") == true) { // PERSIST VARIABLE: level18Stars
				global_intCloud[30] = ((Integer) simpleTable
						.get("level18Stars@1")).intValue();
			}

			if (simpleTable.containsKey("level17Stars@1") == true) { // PERSIST VARIABLE: level17Stars
				global_intCloud[29] = ((Integer) simpleTable
						.get("level17Stars@1")).intValue();
			}

			if (simpleTable.containsKey("level16Stars@1") == true) { // PERSIST VARIABLE: level16Stars
				global_intCloud[28] = ((Integer) simpleTable
						.get("level16Stars@1")).intValue();
			}

			if (simpleTable.containsKey("level15Stars@1") == true) { // PERSIST VARIABLE: level15Stars
				global_intCloud[27] = ((Integer) simpleTable
						.get("level15Stars@1")).intValue();
			}

			if (simpleTable.containsKey("level14Stars@1") == true) { // PERSIST VARIABLE: level14Stars
				global_intCloud[26] = ((Integer) simpleTable
						.get("level14Stars@1")).intValue();
			}

			if (simpleTable.containsKey("level13Stars@1") == true) { // PERSIST VARIABLE: level13Stars
				global_intCloud[25] = ((Integer) simpleTable
						.get("level13Stars@1")).intValue();
			}

			if (simpleTable.containsKey("level12Stars@1") == true) { // PERSIST VARIABLE: level12Stars
				global_intCloud[24] = ((Integer) simpleTable
						.get("level12Stars@1")).intValue();
			}

			if (simpleTable.containsKey("level11Stars@1") == true) { // PERSIST VARIABLE: level11Stars
				global_intCloud[23] = ((Integer) simpleTable
						.get("level11Stars@1")).intValue();
			}

			if (simpleTable.containsKey("level10Stars@1") == true) { // PERSIST VARIABLE: level10Stars
				global_intCloud[22] = ((Integer) simpleTable
						.get("level10Stars@1")).intValue();
			}

			if (simpleTable.containsKey("level9Stars@1") == true) { // PERSIST VARIABLE: level9Stars
				global_intCloud[21] = ((Integer) simpleTable
						.get("level9Stars@1")).intValue();
			}

			if (simpleTable.containsKey("level8Stars@1") == true) { // PERSIST VARIABLE: level8Stars
				global_intCloud[20] = ((Integer) simpleTable
						.get("level8Stars@1")).intValue();
			}

			if (simpleTable.containsKey("level7Stars@1") == true) { // PERSIST VARIABLE: level7Stars
				global_intCloud[19] = ((Integer) simpleTable
						.get("level7Stars@1")).intValue();
			}

			if (simpleTable.containsKey("level6Stars@1") == true) { // PERSIST VARIABLE: level6Stars
				global_intCloud[18] = ((Integer) simpleTable
						.get("level6Stars@1")).intValue();
			}

			if (simpleTable.containsKey("level5Stars@1") == true) { // PERSIST VARIABLE: level5Stars
				global_intCloud[17] = ((Integer) simpleTable
						.get("level5Stars@1")).intValue();
			}

			if (simpleTable.containsKey("level4Stars@1") == true) { // PERSIST VARIABLE: level4Stars
				global_intCloud[16] = ((Integer) simpleTable
						.get("level4Stars@1")).intValue();
			}

			if (simpleTable.containsKey("level3Stars@1") == true) { // PERSIST VARIABLE: level3Stars
				global_intCloud[15] = ((Integer) simpleTable
						.get("level3Stars@1")).intValue();
			}

			if (simpleTable.containsKey("level2Stars@1") == true) { // PERSIST VARIABLE: level2Stars
				global_intCloud[14] = ((Integer) simpleTable
						.get("level2Stars@1")).intValue();
			}

			if (simpleTable.containsKey("level1Stars@1") == true) { // PERSIST VARIABLE: level1Stars
				global_intCloud[13] = ((Integer) simpleTable
						.get("level1Stars@1")).intValue();
			}

			// worldsOpen at slot 12 sits between two groups: level1Stars to level24Stars occupy
			// slots 13 to 36, and level1Time to level10Time occupy slots 2 to 11.
			if (simpleTable.containsKey("worldsOpen@1") == true) { // PERSIST VARIABLE: worldsOpen
				global_intCloud[12] = ((Integer) simpleTable
						.get("worldsOpen@1")).intValue();
			}

			if (simpleTable.containsKey("level10Time@1") == true) { // PERSIST VARIABLE: level10Time
				global_intCloud[11] = ((Integer) simpleTable
						.get("level10Time@1")).intValue();
			}

			if (simpleTable.containsKey("level9Time@1") == true) { // PERSIST VARIABLE: level9Time
				global_intCloud[10] = ((Integer) simpleTable
						.get("level9Time@1")).intValue();
			}

			if (simpleTable.containsKey("level8Time@1") == true) { // PERSIST VARIABLE: level8Time
				global_intCloud[9] = ((Integer) simpleTable.get("level8Time@1"))
						.intValue();
			}

			if (simpleTable.containsKey("level7Time@1") == true) { // PERSIST VARIABLE: level7Time
				global_intCloud[8] = ((Integer) simpleTable.get("level7Time@1"))
						.intValue();
			}

			if (simpleTable.containsKey("level6Time@1") == true) { // PERSIST VARIABLE: level6Time
				global_intCloud[7] = ((Integer) simpleTable.get("level6Time@1"))
						.intValue();
			}

			if (simpleTable.containsKey("level5Time@1") == true) { // PERSIST VARIABLE: level5Time
				global_intCloud[6] = ((Integer) simpleTable.get("level5Time@1"))
						.intValue();
			}

			if (simpleTable.containsKey("level4Time@1") == true) { // PERSIST VARIABLE: level4Time
				global_intCloud[5] = ((Integer) simpleTable.get("level4Time@1"))
						.intValue();
			}

			if (simpleTable.containsKey("level3Time@1") == true) { // PERSIST VARIABLE: level3Time
				global_intCloud[4] = ((Integer) simpleTable.get("level3Time@1"))
						.intValue();
			}

			if (simpleTable.containsKey("level2Time@1") == true) { // PERSIST VARIABLE: level2Time
				global_intCloud[3] = ((Integer) simpleTable.get("level2Time@1"))
						.intValue();
			}

			if (simpleTable.containsKey("level1Time@1") == true) { // PERSIST VARIABLE: level1Time
				global_intCloud[2] = ((Integer) simpleTable.get("level1Time@1"))
						.intValue();
			}

			if (simpleTable.containsKey("bestScore@1") == true) { // PERSIST VARIABLE: bestScore
				global_intCloud[1] = ((Integer) simpleTable.get("bestScore@1"))
						.intValue();
			}

			// Slot 0 is assigned last, so reaching this block means every earlier key present in
			// the record has been copied.
			if (simpleTable.containsKey("levelReached@1") == true) { // PERSIST VARIABLE: levelReached
				global_intCloud[0] = ((Integer) simpleTable
						.get("levelReached@1")).intValue();
			}

		} catch (Exception e) {
			// Swallows the error, so callers get no signal; global_intCloud keeps its prior values
			// plus anything already copied.
			return;
		}

	}

	/**
	 * Calls Actions.retrieveCloudValue once per slot, from 111 down to 0, each time with 1 as the
	 * second argument. CloudVariabledLoaded is set only if all 112 calls return. The first
	 * exception stops the sequence and leaves the flag as it was.
	 */
	public static void loadCloudVariables() {

		try {
			Actions.retrieveCloudValue(111, 1);
			Actions.retrieveCloudValue(110, 1);
			Actions.retrieveCloudValue(109, 1);
			Actions.retrieveCloudValue(108, 1);
			Actions.retrieveCloudValue(107, 1);
			Actions.retrieveCloudValue(106, 1);
			Actions.retrieveCloudValue(105, 1);
			Actions.retrieveCloudValue(104, 1);
			Actions.retrieveCloudValue(103, 1);
			Actions.retrieveCloudValue(102, 1);
			Actions.retrieveCloudValue(101, 1);
			Actions.retrieveCloudValue(100, 1);
			Actions.retrieveCloudValue(99, 1);
			Actions.retrieveCloudValue(98, 1);
			Actions.retrieveCloudValue(97, 1);
			Actions.retrieveCloudValue(96, 1);
			Actions.retrieveCloudValue(95, 1);
			Actions.retrieveCloudValue(94, 1);
			Actions.retrieveCloudValue(93, 1);
			Actions.retrieveCloudValue(92, 1);
			Actions.retrieveCloudValue(91, 1);
			Actions.retrieveCloudValue(90, 1);
			Actions.retrieveCloudValue(89, 1);
			Actions.retrieveCloudValue(88, 1);
			Actions.retrieveCloudValue(87, 1);
			Actions.retrieveCloudValue(86, 1);
			Actions.retrieveCloudValue(85, 1);
			Actions.retrieveCloudValue(84, 1);
			Actions.retrieveCloudValue(83, 1);
			Actions.retrieveCloudValue(82, 1);
			Actions.retrieveCloudValue(81, 1);
			Actions.retrieveCloudValue(80, 1);
			Actions.retrieveCloudValue(79, 1);
			Actions.retrieveCloudValue(78, 1);
			Actions.retrieveCloudValue(77, 1);
			Actions.retrieveCloudValue(76, 1);
			Actions.retrieveCloudValue(75, 1);
			Actions.retrieveCloudValue(74, 1);
			Actions.retrieveCloudValue(73, 1);
			Actions.retrieveCloudValue(72, 1);
			Actions.retrieveCloudValue(71, 1);
			Actions.retrieveCloudValue(70, 1);
			Actions.retrieveCloudValue(69, 1);
			Actions.retrieveCloudValue(68, 1);
			Actions.retrieveCloudValue(67, 1);
			Actions.retrieveCloudValue(66, 1);
			Actions.retrieveCloudValue(65, 1);
			Actions.retrieveCloudValue(64, 1);
			Actions.retrieveCloudValue(63, 1);
			Actions.retrieveCloudValue(62, 1);
			Actions.retrieveCloudValue(61, 1);
			Actions.retrieveCloudValue(60, 1);
			Actions.retrieveCloudValue(59, 1);
			Actions.retrieveCloudValue(58, 1);
			Actions.retrieveCloudValue(57, 1);
			Actions.retrieveCloudValue(56, 1);
			Actions.retrieveCloudValue(55, 1);
			Actions.retrieveCloudValue(54, 1);
			Actions.retrieveCloudValue(53, 1);
			Actions.retrieveCloudValue(52, 1);
			Actions.retrieveCloudValue(51, 1);
			Actions.retrieveCloudValue(50, 1);
			Actions.retrieveCloudValue(49, 1);
			Actions.retrieveCloudValue(48, 1);
			Actions.retrieveCloudValue(47, 1);
			Actions.retrieveCloudValue(46, 1);
			Actions.retrieveCloudValue(45, 1);
			Actions.retrieveCloudValue(44, 1);
			Actions.retrieveCloudValue(43, 1);
			Actions.retrieveCloudValue(42, 1);
			Actions.retrieveCloudValue(41, 1);
			Actions.retrieveCloudValue(40, 1);
			Actions.retrieveCloudValue(39, 1);
			Actions.retrieveCloudValue(38, 1);
			Actions.retrieveCloudValue(37, 1);
			Actions.retrieveCloudValue(36, 1);
			Actions.retrieveCloudValue(35, 1);
			Actions.retrieveCloudValue(34, 1);
			Actions.retrieveCloudValue(33, 1);
			Actions.retrieveCloudValue(32, 1);
			Actions.retrieveCloudValue(31, 1);
			Actions.retrieveCloudValue(30, 1);
			Actions.retrieveCloudValue(29, 1);
			Actions.retrieveCloudValue(28, 1);
			Actions.retrieveCloudValue(27, 1);
			Actions.retrieveCloudValue(26, 1);
			Actions.retrieveCloudValue(25, 1);
			Actions.retrieveCloudValue(24, 1);
			Actions.retrieveCloudValue(23, 1);
			Actions.retrieveCloudValue(22, 1);
			Actions.retrieveCloudValue(21, 1);
			Actions.retrieveCloudValue(20, 1);
			Actions.retrieveCloudValue(19, 1);
			Actions.retrieveCloudValue(18, 1);
			Actions.retrieveCloudValue(17, 1);
			Actions.retrieveCloudValue(16, 1);
			Actions.retrieveCloudValue(15, 1);
			Actions.retrieveCloudValue(14, 1);
			Actions.retrieveCloudValue(13, 1);
			Actions.retrieveCloudValue(12, 1);
			Actions.retrieveCloudValue(11, 1);
			Actions.retrieveCloudValue(10, 1);
			Actions.retrieveCloudValue(9, 1);
			Actions.retrieveCloudValue(8, 1);
			Actions.retrieveCloudValue(7, 1);
			Actions.retrieveCloudValue(6, 1);
			Actions.retrieveCloudValue(5, 1);
			Actions.retrieveCloudValue(4, 1);
			Actions.retrieveCloudValue(3, 1);
			Actions.retrieveCloudValue(2, 1);
			Actions.retrieveCloudValue(1, 1);
			Actions.retrieveCloudValue(0, 1);
			CloudVariabledLoaded = true;
		} catch (Exception e) {
			// Returning here leaves the slots after the failing index unrequested; a later call
			// starts again from 111.
			return;
		}

	}

	/**
	 * Snapshots all 112 global_intCloud slots into two tables with identical keys and Integer
	 * values. It sends one table to LorlaTro_2.Instance.batchUpdateCloudVariables, then encodes
	 * the other with serializeSimpleTable and stores it under
	 * PERSISTENT_VARIABLES_RECORDSTORE_NAME. The cloud and local steps are guarded separately, so
	 * a failed cloud update does not block the local write. Keys and slots must match
	 * loadPersistentVariables, since a key renamed on one side only loads as missing and the slot
	 * falls back to its default.
	 */
	public static void savePersistentVariables() {
		Hashtable simpleTable;
		Hashtable cloudTable;
		try {

			// These are two separate Hashtable instances holding immutable Integers, so anything
			// batchUpdateCloudVariables does to its table leaves the table that gets serialized
			// unchanged.
			simpleTable = new Hashtable();
			cloudTable = new Hashtable();

			// Each value is boxed once per table. The key is the name at CloudVarNames[111] with
			// "@1" appended, the same key loadPersistentVariables tests for.
			simpleTable.put("UsedCoins@1", new Integer(global_intCloud[111])); // PERSIST
																		// VARIABLE:
																		// UsedCoins
			cloudTable.put("UsedCoins@1", new Integer(global_intCloud[111]));

			simpleTable
					.put("HourglassTutorialPlayed@1", new Integer(global_intCloud[110])); // PERSIST
																					// VARIABLE:
																					// HourglassTutorialPlayed
			cloudTable.put("HourglassTutorialPlayed@1", new Integer(global_intCloud[110]));

			simpleTable.put("PotionTutorialPlayed@1", new Integer(global_intCloud[109])); // PERSIST
																					// VARIABLE:
																					// PotionTutorialPlayed
			cloudTable.put("PotionTutorialPlayed@1", new Integer(global_intCloud[109]));

			simpleTable
					.put("FlamesTutorialPlayed@1", new Integer(global_intCloud[108])); // PERSIST
																				// VARIABLE:
																				// FlamesTutorialPlayed
			cloudTable.put("FlamesTutorialPlayed@1", new Integer(global_intCloud[108]));

			simpleTable
					.put("levelReach_LavaWorld@1", new Integer(global_intCloud[107])); // PERSIST
																					// VARIABLE:
																					// levelReach_LavaWorld
			cloudTable.put("levelReach_LavaWorld@1", new Integer(global_intCloud[107]));

			simpleTable.put("_COINS@1", new Integer(global_intCloud[106])); // PERSIST
																		// VARIABLE:
																		// _COINS
			cloudTable.put("_COINS@1", new Integer(global_intCloud[106]));

			simpleTable.put("Falmes@1", new Integer(global_intCloud[105])); // PERSIST
																		// VARIABLE:
																		// Falmes
			cloudTable.put("Falmes@1", new Integer(global_intCloud[105]));

			simpleTable.put("Hourglasses@1", new Integer(global_intCloud[104])); // PERSIST
																			// VARIABLE:
																			// Hourglasses
			cloudTable.put("Hourglasses@1", new Integer(global_intCloud[104]));

			simpleTable.put("Potions@1", new Integer(global_intCloud[103])); // PERSIST
																		// VARIABLE:
																		// Potions
			cloudTable.put("Potions@1", new Integer(global_intCloud[103]));

			// Sound, slot 102, is written even while it still holds its 2880 default, because
			// every slot is saved unconditionally.
			simpleTable.put("Sound@1", new Integer(global_intCloud[102])); // PERSIST
																		// VARIABLE:
																		// Sound
			cloudTable.put("Sound@1", new Integer(global_intCloud[102]));

			simpleTable.put("time48@1", new Integer(global_intCloud[101])); // PERSIST
																		// VARIABLE:
																		// time48
			cloudTable.put("time48@1", new Integer(global_intCloud[101]));

			simpleTable.put("time47@1", new Integer(global_intCloud[100])); // PERSIST
																		// VARIABLE:
																		// time47
			cloudTable.put("time47@1", new Integer(global_intCloud[100]));

			simpleTable.put("time46@1", new Integer(global_intCloud[99])); // PERSIST
																		// VARIABLE:
																		// time46
			cloudTable.put("time46@1", new Integer(global_intCloud[99]));

			simpleTable.put("time45@1", new Integer(global_intCloud[98])); // PERSIST
																		// VARIABLE:
																		// time45
			cloudTable.put("time45@1", new Integer(global_intCloud[98]));

			simpleTable.put("time44@1", new Integer(global_intCloud[97])); // PERSIST
																		// VARIABLE:
																		// time44
			cloudTable.put("time44@1", new Integer(global_intCloud[97]));

			simpleTable.put("time43@1", new Integer(global_intCloud[96])); // PERSIST
																		// VARIABLE:
																		// time43
			cloudTable.put("time43@1", new Integer(global_intCloud[96]));

			simpleTable.put("time42@1", new Integer(global_intCloud[95])); // PERSIST
																		// VARIABLE:
																		// time42
			cloudTable.put("time42@1", new Integer(global_intCloud[95]));

			simpleTable.put("time41@1", new Integer(global_intCloud[94])); // PERSIST
																		// VARIABLE:
																		// time41
			cloudTable.put("time41@1", new Integer(global_intCloud[94]));

			simpleTable.put("time40@1", new Integer(global_intCloud[93])); // PERSIST
																		// VARIABLE:
																		// time40
			cloudTable.put("time40@1", new Integer(global_intCloud[93]));

			simpleTable.put("time39@1", new Integer(global_intCloud[92])); // PERSIST
																		// VARIABLE:
																		// time39
			cloudTable.put("time39@1", new Integer(global_intCloud[92]));

			simpleTable.put("time38@1", new Integer(global_intCloud[91])); // PERSIST
																		// VARIABLE:
																		// time38
			cloudTable.put("time38@1", new Integer(global_intCloud[91]));

			simpleTable.put("time37@1", new Integer(global_intCloud[90])); // PERSIST
																		// VARIABLE:
																		// time37
			cloudTable.put("time37@1", new Integer(global_intCloud[90]));

			simpleTable.put("time36@1", new Integer(global_intCloud[89])); // PERSIST
																		// VARIABLE:
																		// time36
			cloudTable.put("time36@1", new Integer(global_intCloud[89]));

			simpleTable.put("time35@1", new Integer(global_intCloud[88])); // PERSIST
																		// VARIABLE:
																		// time35
			cloudTable.put("time35@1", new Integer(global_intCloud[88]));

			simpleTable.put("time34@1", new Integer(global_intCloud[87])); // PERSIST
																		// VARIABLE:
																		// time34
			cloudTable.put("time34@1", new Integer(global_intCloud[87]));

			simpleTable.put("time33@1", new Integer(global_intCloud[86])); // PERSIST
																		// VARIABLE:
																		// time33
			cloudTable.put("time33@1", new Integer(global_intCloud[86]));

			simpleTable.put("time32@1", new Integer(global_intCloud[85])); // PERSIST
																		// VARIABLE:
																		// time32
			cloudTable.put("time32@1", new Integer(global_intCloud[85]));

			simpleTable.put("time31@1", new Integer(global_intCloud[84])); // PERSIST
																		// VARIABLE:
																		// time31
			cloudTable.put("time31@1", new Integer(global_intCloud[84]));

			simpleTable.put("time30@1", new Integer(global_intCloud[83])); // PERSIST
																		// VARIABLE:
																		// time30
			cloudTable.put("time30@1", new Integer(global_intCloud[83]));

			simpleTable.put("time29@1", new Integer(global_intCloud[82])); // PERSIST
																		// VARIABLE:
																		// time29
			cloudTable.put("time29@1", new Integer(global_intCloud[82]));

			simpleTable.put("time28@1", new Integer(global_intCloud[81])); // PERSIST
																		// VARIABLE:
																		// time28
			cloudTable.put("time28@1", new Integer(global_intCloud[81]));

			simpleTable.put("time27@1", new Integer(global_intCloud[80])); // PERSIST
																		// VARIABLE:
																		// time27
			cloudTable.put("time27@1", new Integer(global_intCloud[80]));

			simpleTable.put("time26@1", new Integer(global_intCloud[79])); // PERSIST
																		// VARIABLE:
																		// time26
			cloudTable.put("time26@1", new Integer(global_intCloud[79]));

			simpleTable.put("time25@1", new Integer(global_intCloud[78])); // PERSIST
																		// VARIABLE:
																		// time25
			cloudTable.put("time25@1", new Integer(global_intCloud[78]));

			simpleTable.put("lvlStar48@1", new Integer(global_intCloud[77])); // PERSIST
																			// VARIABLE:
																			// lvlStar48
			cloudTable.put("lvlStar48@1", new Integer(global_intCloud[77]));

			simpleTable.put("lvlStar47@1", new Integer(global_intCloud[76])); // PERSIST
																			// VARIABLE:
																			// lvlStar47
			cloudTable.put("lvlStar47@1", new Integer(global_intCloud[76]));

			simpleTable.put("lvlStar46@1", new Integer(global_intCloud[75])); // PERSIST
																			// VARIABLE:
																			// lvlStar46
			cloudTable.put("lvlStar46@1", new Integer(global_intCloud[75]));

			simpleTable.put("lvlStar45@1", new Integer(global_intCloud[74])); // PERSIST
																			// VARIABLE:
																			// lvlStar45
			cloudTable.put("lvlStar45@1", new Integer(global_intCloud[74]));

			simpleTable.put("lvlStar44@1", new Integer(global_intCloud[73])); // PERSIST
																			// VARIABLE:
																			// lvlStar44
			cloudTable.put("lvlStar44@1", new Integer(global_intCloud[73]));

			simpleTable.put("lvlStar43@1", new Integer(global_intCloud[72])); // PERSIST
																			// VARIABLE:
																			// lvlStar43
			cloudTable.put("lvlStar43@1", new Integer(global_intCloud[72]));

			simpleTable.put("lvlStar42@1", new Integer(global_intCloud[71])); // PERSIST
																			// VARIABLE:
																			// lvlStar42
			cloudTable.put("lvlStar42@1", new Integer(global_intCloud[71]));

			simpleTable.put("lvlStar41@1", new Integer(global_intCloud[70])); // PERSIST
																			// VARIABLE:
																			// lvlStar41
			cloudTable.put("lvlStar41@1", new Integer(global_intCloud[70]));

			simpleTable.put("lvlStar40@1", new Integer(global_intCloud[69])); // PERSIST
																			// VARIABLE:
																			// lvlStar40
			cloudTable.put("lvlStar40@1", new Integer(global_intCloud[69]));

			simpleTable.put("lvlStar39@1", new Integer(global_intCloud[68])); // PERSIST
																			// VARIABLE:
																			// lvlStar39
			cloudTable.put("lvlStar39@1", new Integer(global_intCloud[68]));

			simpleTable.put("lvlStar38@1", new Integer(global_intCloud[67])); // PERSIST
																			// VARIABLE:
																			// lvlStar38
			cloudTable.put("lvlStar38@1", new Integer(global_intCloud[67]));

			simpleTable.put("lvlStar37@1", new Integer(global_intCloud[66])); // PERSIST
																			// VARIABLE:
																			// lvlStar37
			cloudTable.put("lvlStar37@1", new Integer(global_intCloud[66]));

			simpleTable.put("lvlStar36@1", new Integer(global_intCloud[65])); // PERSIST
																			// VARIABLE:
																			// lvlStar36
			cloudTable.put("lvlStar36@1", new Integer(global_intCloud[65]));

			simpleTable.put("lvlStar35@1", new Integer(global_intCloud[64])); // PERSIST
																			// VARIABLE:
																			// lvlStar35
			cloudTable.put("lvlStar35@1", new Integer(global_intCloud[64]));

			simpleTable.put("lvlStar34@1", new Integer(global_intCloud[63])); // PERSIST
																			// VARIABLE:
																			// lvlStar34
			cloudTable.put("lvlStar34@1", new Integer(global_intCloud[63]));

			simpleTable.put("lvlStar33@1", new Integer(global_intCloud[62])); // PERSIST
																			// VARIABLE:
																			// lvlStar33
			cloudTable.put("lvlStar33@1", new Integer(global_intCloud[62]));

			simpleTable.put("lvlStar32@1", new Integer(global_intCloud[61])); // PERSIST
																			// VARIABLE:
																			// lvlStar32
			cloudTable.put("lvlStar32@1", new Integer(global_intCloud[61]));

			simpleTable.put("lvlStar31@1", new Integer(global_intCloud[60])); // PERSIST
																			// VARIABLE:
																			// lvlStar31
			cloudTable.put("lvlStar31@1", new Integer(global_intCloud[60]));

			simpleTable.put("lvlStar30@1", new Integer(global_intCloud[59])); // PERSIST
																			// VARIABLE:
																			// lvlStar30
			cloudTable.put("lvlStar30@1", new Integer(global_intCloud[59]));

			simpleTable.put("lvlStar29@1", new Integer(global_intCloud[58])); // PERSIST
																			// VARIABLE:
																			// lvlStar29
			cloudTable.put("lvlStar29@1", new Integer(global_intCloud[58]));

			simpleTable.put("lvlStar28@1", new Integer(global_intCloud[57])); // PERSIST
																			// VARIABLE:
																			// lvlStar28
			cloudTable.put("lvlStar28@1", new Integer(global_intCloud[57]));

			simpleTable.put("lvlStar27@1", new Integer(global_intCloud[56])); // PERSIST
																			// VARIABLE:
																			// lvlStar27
			cloudTable.put("lvlStar27@1", new Integer(global_intCloud[56]));

			simpleTable.put("lvlStar26@1", new Integer(global_intCloud[55])); // PERSIST
																			// VARIABLE:
																			// lvlStar26
			cloudTable.put("lvlStar26@1", new Integer(global_intCloud[55]));

			simpleTable
					.put("alreadyRated@1", new Integer(global_intCloud[54])); // PERSIST
																		// VARIABLE:
																		// alreadyRated
			cloudTable.put("alreadyRated@1", new Integer(global_intCloud[54]));

			simpleTable
					.put("level24Time@1", new Integer(global_intCloud[53])); // PERSIST
																		// VARIABLE:
																		// level24Time
			cloudTable.put("level24Time@1", new Integer(global_intCloud[53]));

			simpleTable
					.put("level23Time@1", new Integer(global_intCloud[52])); // PERSIST
																		// VARIABLE:
																		// level23Time
			cloudTable.put("level23Time@1", new Integer(global_intCloud[52]));

			simpleTable
					.put("level22Time@1", new Integer(global_intCloud[51])); // PERSIST
																		// VARIABLE:
																		// level22Time
			cloudTable.put("level22Time@1", new Integer(global_intCloud[51]));

			simpleTable
					.put("level21Time@1", new Integer(global_intCloud[50])); // PERSIST
																		// VARIABLE:
																		// level21Time
			cloudTable.put("level21Time@1", new Integer(global_intCloud[50]));

			simpleTable
					.put("level20Time@1", new Integer(global_intCloud[49])); // PERSIST
																		// VARIABLE:
																		// level20Time
			cloudTable.put("level20Time@1", new Integer(global_intCloud[49]));

			simpleTable
					.put("level19Time@1", new Integer(global_intCloud[48])); // PERSIST
																		// VARIABLE:
																		// level19Time
			cloudTable.put("level19Time@1", new Integer(global_intCloud[48]));

			simpleTable
					.put("level18Time@1", new Integer(global_intCloud[47])); // PERSIST
																		// VARIABLE:
																		// level18Time
			cloudTable.put("level18Time@1", new Integer(global_intCloud[47]));

			simpleTable
					.put("level17Time@1", new Integer(global_intCloud[46])); // PERSIST
																		// VARIABLE:
																		// level17Time
			cloudTable.put("level17Time@1", new Integer(global_intCloud[46]));

			simpleTable
					.put("level16Time@1", new Integer(global_intCloud[45])); // PERSIST
																		// VARIABLE:
																		// level16Time
			cloudTable.put("level16Time@1", new Integer(global_intCloud[45]));

			simpleTable
					.put("level15Time@1", new Integer(global_intCloud[44])); // PERSIST
																		// VARIABLE:
																		// level15Time
			cloudTable.put("level15Time@1", new Integer(global_intCloud[44]));

			simpleTable
					.put("level14Time@1", new Integer(global_intCloud[43])); // PERSIST
																		// VARIABLE:
																		// level14Time
			cloudTable.put("level14Time@1", new Integer(global_intCloud[43]));

			simpleTable
					.put("level13Time@1", new Integer(global_intCloud[42])); // PERSIST
																		// VARIABLE:
																		// level13Time
			cloudTable.put("level13Time@1", new Integer(global_intCloud[42]));

			simpleTable
					.put("level12Time@1", new Integer(global_intCloud[41])); // PERSIST
																		// VARIABLE:
																		// level12Time
			cloudTable.put("level12Time@1", new Integer(global_intCloud[41]));

			simpleTable
					.put("level11Time@1", new Integer(global_intCloud[40])); // PERSIST
																		// VARIABLE:
																		// level11Time
			cloudTable.put("level11Time@1", new Integer(global_intCloud[40]));

			// currentWorld and fromMenu, slots 39 and 38, are saved like the progress values, so
			// they survive restarts and also go to the cloud call.
			simpleTable.put("currentWorld@1", new Integer(global_intCloud[39])); // PERSIST
																				// VARIABLE:
																				// currentWorld
			cloudTable.put("currentWorld@1", new Integer(global_intCloud[39]));

			simpleTable.put("fromMenu@1", new Integer(global_intCloud[38])); // PERSIST
																			// VARIABLE:
																			// fromMenu
			cloudTable.put("fromMenu@1", new Integer(global_intCloud[38]));

			simpleTable.put("lvlStar25@1", new Integer(global_intCloud[37])); // PERSIST
																			// VARIABLE:
																			// lvlStar25
			cloudTable.put("lvlStar25@1", new Integer(global_intCloud[37]));

			simpleTable
					.put("level24Stars@1", new Integer(global_intCloud[36])); // PERSIST
																		// VARIABLE:
																		// level24Stars
			cloudTable.put("level24Stars@1", new Integer(global_intCloud[36]));

			simpleTable
					.put("level23Stars@1", new Integer(global_intCloud[35])); // PERSIST
																		// VARIABLE:
																		// level23Stars
			cloudTable.put("level23Stars@1", new Integer(global_intCloud[35]));

			simpleTable
					.put("level22Stars@1", new Integer(global_intCloud[34])); // PERSIST
																		// VARIABLE:
																		// level22Stars
			cloudTable.put("level22Stars@1", new Integer(global_intCloud[34]));

			simpleTable
					.put("level21Stars@1", new Integer(global_intCloud[33])); // PERSIST
																		// VARIABLE:
																		// level21Stars
			cloudTable.put("level21Stars@1", new Integer(global_intCloud[33]));

			simpleTable
					.put("level20Stars@1", new Integer(global_intCloud[32])); // PERSIST
																		// VARIABLE:
																		// level20Stars
			cloudTable.put("level20Stars@1", new Integer(global_intCloud[32]));

			simpleTable
					.put("level19Stars@1", new Integer(global_intCloud[31])); // PERSIST
																		// VARIABLE:
																		// level19Stars
			cloudTable.put("level19Stars@1", new Integer(global_intCloud[31]));

			simpleTable
					.put("level18Stars@1", new Integer(global_intCloud[30])); // PERSIST
																		// VARIABLE:
																		// level18Stars
			cloudTable.put("level18Stars@1", new Integer(global_intCloud[30]));

			simpleTable
					.put("level17Stars@1", new Integer(global_intCloud[29])); // PERSIST
																		// VARIABLE:
																		// level17Stars
			cloudTable.put("level17Stars@1", new Integer(global_intCloud[29]));

			simpleTable
					.put("level16Stars@1", new Integer(global_intCloud[28])); // PERSIST
																		// VARIABLE:
																		// level16Stars
			cloudTable.put("level16Stars@1", new Integer(global_intCloud[28]));

			simpleTable
					.put("level15Stars@1", new Integer(global_intCloud[27])); // PERSIST
																		// VARIABLE:
																		// level15Stars
			cloudTable.put("level15Stars@1", new Integer(global_intCloud[27]));

			simpleTable
					.put("level14Stars@1", new Integer(global_intCloud[26])); // PERSIST
																		// VARIABLE:
																		// level14Stars
			cloudTable.put("level14Stars@1", new Integer(global_intCloud[26]));

			simpleTable
					.put("level13Stars@1", new Integer(global_intCloud[25])); // PERSIST
																		// VARIABLE:
																		// level13Stars
			cloudTable.put("level13Stars@1", new Integer(global_intCloud[25]));

			simpleTable
					.put("level12Stars@1", new Integer(global_intCloud[24])); // PERSIST
																		// VARIABLE:
																		// level12Stars
			cloudTable.put("level12Stars@1", new Integer(global_intCloud[24]));

			simpleTable
					.put("level11Stars@1", new Integer(global_intCloud[23])); // PERSIST
																		// VARIABLE:
																		// level11Stars
			cloudTable.put("level11Stars@1", new Integer(global_intCloud[23]));

			simpleTable
					.put("level10Stars@1", new Integer(global_intCloud[22])); // PERSIST
																		// VARIABLE:
																		// level10Stars
			cloudTable.put("level10Stars@1", new Integer(global_intCloud[22]));

			simpleTable.put("level9Stars@1", new Integer(global_intCloud[21])); // PERSIST
																				// VARIABLE:
																				// level9Stars
			cloudTable.put("level9Stars@1", new Integer(global_intCloud[21]));

			simpleTable.put("level8Stars@1", new Integer(global_intCloud[20])); // PERSIST
																				// VARIABLE:
																				// level8Stars
			cloudTable.put("level8Stars@1", new Integer(global_intCloud[20]));

			simpleTable.put("level7Stars@1", new Integer(global_intCloud[19])); // PERSIST
																				// VARIABLE:
																				// level7Stars
			cloudTable.put("level7Stars@1", new Integer(global_intCloud[19]));

			simpleTable.put("level6Stars@1", new Integer(global_intCloud[18])); // PERSIST
																				// VARIABLE:
																				// level6Stars
			cloudTable.put("level6Stars@1", new Integer(global_intCloud[18]));

			simpleTable.put("level5Stars@1", new Integer(global_intCloud[17])); // PERSIST
																				// VARIABLE:
																				// level5Stars
			cloudTable.put("level5Stars@1", new Integer(global_intCloud[17]));

			simpleTable.put("level4Stars@1", new Integer(global_intCloud[16])); // PERSIST
																				// VARIABLE:
																				// level4Stars
			cloudTable.put("level4Stars@1", new Integer(global_intCloud[16]));

			simpleTable.put("level3Stars@1", new Integer(global_intCloud[15])); // PERSIST
																				// VARIABLE:
																				// level3Stars
			cloudTable.put("level3Stars@1", new Integer(global_intCloud[15]));

			simpleTable.put("level2Stars@1", new Integer(global_intCloud[14])); // PERSIST
																				// VARIABLE:
																				// level2Stars
			cloudTable.put("level2Stars@1", new Integer(global_intCloud[14]));

			simpleTable.put("level1Stars@1", new Integer(global_intCloud[13])); // PERSIST
																				// VARIABLE:
																				// level1Stars
			cloudTable.put("level1Stars@1", new Integer(global_intCloud[13]));

			simpleTable.put("worldsOpen@1", new Integer(global_intCloud[12])); // PERSIST
																				// VARIABLE:
																				// worldsOpen
			cloudTable.put("worldsOpen@1", new Integer(global_intCloud[12]));

			simpleTable
					.put("level10Time@1", new Integer(global_intCloud[11])); // PERSIST
																		// VARIABLE:
																		// level10Time
			cloudTable.put("level10Time@1", new Integer(global_intCloud[11]));

			simpleTable.put("level9Time@1", new Integer(global_intCloud[10])); // PERSIST
																				// VARIABLE:
																				// level9Time
			cloudTable.put("level9Time@1", new Integer(global_intCloud[10]));

			simpleTable.put("level8Time@1", new Integer(global_intCloud[9])); // PERSIST
																				// VARIABLE:
																				// level8Time
			cloudTable.put("level8Time@1", new Integer(global_intCloud[9]));

			simpleTable.put("level7Time@1", new Integer(global_intCloud[8])); // PERSIST
																				// VARIABLE:
																				// level7Time
			cloudTable.put("level7Time@1", new Integer(global_intCloud[8]));

			simpleTable.put("level6Time@1", new Integer(global_intCloud[7])); // PERSIST
																				// VARIABLE:
																				// level6Time
			cloudTable.put("level6Time@1", new Integer(global_intCloud[7]));

			simpleTable.put("level5Time@1", new Integer(global_intCloud[6])); // PERSIST
																				// VARIABLE:
																				// level5Time
			cloudTable.put("level5Time@1", new Integer(global_intCloud[6]));

			simpleTable.put("level4Time@1", new Integer(global_intCloud[5])); // PERSIST
																				// VARIABLE:
																				// level4Time
			cloudTable.put("level4Time@1", new Integer(global_intCloud[5]));

			simpleTable.put("level3Time@1", new Integer(global_intCloud[4])); // PERSIST
																				// VARIABLE:
																				// level3Time
			cloudTable.put("level3Time@1", new Integer(global_intCloud[4]));

			simpleTable.put("level2Time@1", new Integer(global_intCloud[3])); // PERSIST
																				// VARIABLE:
																				// level2Time
			cloudTable.put("level2Time@1", new Integer(global_intCloud[3]));

			simpleTable.put("level1Time@1", new Integer(global_intCloud[2])); // PERSIST
																				// VARIABLE:
																				// level1Time
			cloudTable.put("level1Time@1", new Integer(global_intCloud[2]));

			simpleTable.put("bestScore@1", new Integer(global_intCloud[1])); // PERSIST
																				// VARIABLE:
																				// bestScore
			cloudTable.put("bestScore@1", new Integer(global_intCloud[1]));

			// Slot 0 is the last entry. The full table serializes to the 12-byte header plus, per
			// key, 2 length bytes, the key's encoded bytes and 4 value bytes.
			simpleTable
					.put("levelReached@1", new Integer(global_intCloud[0])); // PERSIST
																		// VARIABLE:
																		// levelReached
			cloudTable.put("levelReached@1", new Integer(global_intCloud[0]));

		} catch (Exception e) {
			// Only an exception while building the tables lands here, and then neither the cloud
			// store nor the local store is written.
			return;
		}
		try {
			// Runs before the local write; an exception from the call, or from a null Instance, is
			// ignored.
			LorlaTro_2.Instance.batchUpdateCloudVariables(cloudTable);
		} catch (Exception e) {
			// Do nothing
		}
		
		try {
			// If serializeSimpleTable throws, set is never called and the earlier record is left
			// as it was; any error here is dropped.
			PersistenceStorage.set(PERSISTENT_VARIABLES_RECORDSTORE_NAME, serializeSimpleTable(simpleTable));
		} catch (Exception e) {
			//Do Nothing
		}

	}

	/**
	 * The stored local record is removed and global_intCloud returns to its defaults. Nothing is
	 * sent to the cloud here.
	 */
	public static void resetPersistentVariables() {

		// Remove the persistent records from the store
		PersistenceStorage.remove(PERSISTENT_VARIABLES_RECORDSTORE_NAME);

		// Restore persistent variables to default values
		defaultCloudVariables();
	}

	/**
	 * Writes each element as four big-endian bytes with no length prefix, so the reader must
	 * already know the count; a 3-element array adds 12 bytes. Pairs with readIntArr.
	 */
	public static final void writeIntArr(DataOutputStream stream, int[] intArray)
			throws IOException {

		for (int i = 0; i < intArray.length; i++) {
			stream.writeInt(intArray[i]);
		}
	}

	/**
	 * Reads exactly count ints in the layout writeIntArr produces. A stream that ends early throws
	 * EOFException, and a negative count fails at allocation with NegativeArraySizeException. A
	 * count of 0 returns an empty array without reading.
	 */
	public static final int[] readIntArr(DataInputStream stream, int count)
			throws IOException {

		int[] intArray = new int[count];

		for (int i = 0; i < count; i++) {
			intArray[i] = stream.readInt();
		}

		return intArray;
	}

	/**
	 * Resets the 21 global_intVolatile slots: slots 1 and 5 to 2880 and all the others to 0.
	 * Requires init to have allocated the array, and no method here reloads these slots from
	 * storage after the reset.
	 */
	public static final void initGlobalVariablesToDefault() {

		global_intVolatile[20] = 0;
		global_intVolatile[19] = 0;
		global_intVolatile[18] = 0;
		global_intVolatile[17] = 0;
		global_intVolatile[16] = 0;
		global_intVolatile[15] = 0;
		global_intVolatile[14] = 0;
		global_intVolatile[13] = 0;
		global_intVolatile[12] = 0;
		global_intVolatile[11] = 0;
		global_intVolatile[10] = 0;
		global_intVolatile[9] = 0;
		global_intVolatile[8] = 0;
		global_intVolatile[7] = 0;
		global_intVolatile[6] = 0;
		global_intVolatile[5] = 2880;
		global_intVolatile[4] = 0;
		global_intVolatile[3] = 0;
		global_intVolatile[2] = 0;
		global_intVolatile[1] = 2880;
		global_intVolatile[0] = 0;

	}
	
	/**
	 * Sets the state of the linear congruential generator. The same seed always
	 * produces the same byte sequence from nextLcgByte().
	 * 
	 * @param seed the new generator state.
	 */
	private static final void lcgInit(long seed) {

		// Any long is accepted, including a negative value read back from a stored header.
		myLcgState = seed;

	}

	/**
	 * Advances the generator and returns the top byte of its new state
	 *
	 * @return the next pseudo-random byte.
	 */
	private static final byte nextLcgByte() {
		// The multiply and add overflow and wrap modulo 2 to the 64th. Seeded with 1, the new
		// state is 6364136223846793005 plus 1442695040888963407, which is 7806831264735756412 and
		// still below the long maximum.
		myLcgState = myLcgState * LCG_MULTIPLIER + LCG_INCREMENT;

		// The arithmetic shift brings the top 8 bits down, sign-extended for negative states, and
		// the mask keeps only those 8 bits. For state 7806831264735756412 this gives 108. A state
		// whose top byte is 0xF0 gives 240, which the cast turns into byte -16.
		return (byte) ((myLcgState >> 56) & 0xFF);

	}

	/**
	 * Writes a simple Hashtable to an array of bytes. This method uses a version format, and a Linear
	 * Congruential Random GEnerators to perform byte obfuscation on the generated data buffer. The
	 * Hashtable must store only Integer objects as values. Keys can be of String type only.
	 * 
	 * @param table				The Hashtable that needs to be exported
	 * @return			An array of bytes containing the table in a simple format
	 */
	public static final byte[] serializeSimpleTable(final Hashtable table)
			throws java.io.IOException {

		// The stream buffer collects the header and the pairs in memory; toByteArray returns a
		// copy that is then masked in place.
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(baos);
		// Writes version identifier
		dos.writeInt(SIMPLE_TABLE_FORMAT_VERSION);

		// Writes the seed for this LCG, taken from the current time
		long seed = System.currentTimeMillis();
		// The seed is stored unmasked right after the version int because the reader needs it to
		// rebuild the same byte sequence; together the two fill SIMPLE_TABLE_HEADER_SIZE, 12
		// bytes. Since the seed comes from the clock, saving the same table twice usually gives
		// different bytes.
		dos.writeLong(seed);

		// Writes all data pairs
		byte[] data;
		// A null table yields only the 12-byte header and skips the masking.
		// deserializeSimpleTable reads that back as an empty table, as it does the output for an
		// empty table.
		if (table == null) {
			data = baos.toByteArray();
		} else {
			// Hashtable enumeration order is not fixed, but the reader puts every pair into a
			// table, so the order in the record does not matter.
			final Enumeration e = table.keys();
			Object key;
			while (e.hasMoreElements()) {
				key = e.nextElement();
				// writeUTF emits a 2-byte length and then modified UTF-8, so "Sound@1" with value
				// 2880 takes 2 + 7 + 4 = 13 bytes. A non-String key or a non-Integer value throws
				// ClassCastException, and a key over 65535 encoded bytes throws
				// UTFDataFormatException.
				dos.writeUTF((String) key);
				dos.writeInt(((Integer) table.get(key)).intValue());
			}
			
			data = baos.toByteArray();
		
			// Simple data obfuscation using the LCG: XOR all data bytes with the next random byte
			// stream starting after the header, using the generated seed
			lcgInit(seed);
			// The XOR starts at byte 12, so the header stays readable. XOR is its own inverse, so
			// the reader runs this same loop with the same seed to restore the pairs; with seed 1,
			// the first pair byte is XORed with 108.
			for (int i = SIMPLE_TABLE_HEADER_SIZE; i < data.length; ++i) {
				data[i] = (byte) (data[i] ^ nextLcgByte());			
			}
		}

		return data;
	}
	
	/**
	 * Reads a simple Hashtable from an array of bytes. The storage format used must be the same as the
	 * one used in the serializeSimpleTable(...) method, i.e. version identifier as a leading 32-bits integer,
	 * a 64-bit generator seed, then a series of pairs of UTF-8 encoded strings followed
	 * by a 32-bits integer value each. The key strings cannot be null.
	 *                    
	 * @param data        the byte array
	 * @return            Hashtable instance containing all of the key-value pairs found in 
	 *                    the byte array content
	 */
	public static final Hashtable deserializeSimpleTable(final byte[] data) throws java.io.IOException {

		// The result is non-null whenever the method returns; null input and an unknown version
		// both give an empty table.
		final Hashtable result = new Hashtable();
		if (data != null) {
			final ByteArrayInputStream bais = new ByteArrayInputStream(data);
			final DataInputStream dis = new DataInputStream(bais);
			// Reading the version needs at least 4 bytes, and shorter input throws EOFException to
			// the caller. Only version 1 is decoded.
			if (dis.readInt() == SIMPLE_TABLE_FORMAT_VERSION) {
				final long seed = dis.readLong();
				
				// Simple data de-obfuscation using the LCG: XOR all data bytes with the next random byte
				// stream starting after the header, using the generated seed
				lcgInit(seed);
				// Decodes the caller's array in place, so after return data holds the plain pairs.
				// A second call on the same array would XOR the keystream back in and then read
				// masked bytes.
				for (int i = SIMPLE_TABLE_HEADER_SIZE; i < data.length; ++i) {
					data[i] = (byte) (data[i] ^ nextLcgByte());			
				}
				
				final ByteArrayInputStream bais1 = new ByteArrayInputStream(data);
				// The new stream reads over the now-decoded array and skips the 12 header bytes,
				// so its first read lands on a key's length prefix.
				bais1.skip(SIMPLE_TABLE_HEADER_SIZE);
				final DataInputStream dis1 = new DataInputStream(bais1);
				String key;
				Integer value;
				// On a byte-array stream, available() counts the bytes left, so the loop stops
				// exactly at the end of the data. A trailing partial pair throws EOFException, and
				// the pairs already read are not returned. A repeated key keeps its last value.
				while (dis1.available() > 0) {
					key = dis1.readUTF();
					value = new Integer(dis1.readInt());
					result.put(key, value);
				}
			}
		}

		return result;
	}
}
