/*
 * Keeps a three-entry high-score table, stores it through PersistenceStorage as a length-prefixed
 * byte record, and shows it as a screen. The constructor loads the table and the last used name.
 * addNewScore ranks and pads a new score, writes the last used name into its slot and saves at
 * once. While myEditedLineIndex is not -1 the screen is in name-editing mode: key input changes
 * one letter at a time and doLogic runs a blink timer. Otherwise doLogic scrolls the list back and
 * forth when it is taller than its area, and clearing goes through a confirmation box whose
 * commands come back to commandAction.
 */
package LorlaTro.menus;

import LorlaTro.AbstractCanvas;
import LorlaTro.BasicCanvas;
import LorlaTro.tools.Command;
import LorlaTro.tools.CommandListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import platforms.Android.GraphicsEx;
import platforms.Android.PersistenceStorage;
import platforms.base.GraphicFont;
import platforms.base.ResourceManager;

public class Highscores extends BasicScreen implements CommandListener {

	/**
	 * Blink timing in milliseconds used by doLogic while editing: the visible phase lasts 1000 ms
	 * and the invisible phase 200 ms.
	 */
	private static final int CONST_FLICKERING_INVISIBLE_TIME = 200;
	private static final int CONST_FLICKERING_VISIBLE_TIME = 1000;

	private static final String CONST_HIGHSCORE_LAST_NAME = "LastNameRecord";
	private static final String CONST_HIGHSCORE_RECORDSTORE_NAME = "HighscoresRecord";
	
	private static final String CONST_MARKER_CHAR = "_";

	/**
	 * Name editing wraps the cursor over this many characters, so every edited name must have at
	 * least three characters.
	 */
	private static final int CONST_NUM_CHARACTERS_IN_NAME = 3;
	private static final int CONST_NUM_SCORES = 3;
	
	private static final String CONST_HIGHTSCORE_TITLE = ResourceManager.Strings[288]; 

	private char myCurrentChar;	
	private String myNewScoreString;
	
	private long myTotalTime;

	/**
	 * Scroll timing in milliseconds: the list pauses this long at each end and moves one pixel
	 * every CONST_RATE_OF_SCROLL. The four movement constants are the states myMovementType cycles
	 * through: top, down, bottom, up.
	 */
	private final int CONST_DELAY_AT_EDGES = 1500;
	private final int CONST_RATE_OF_SCROLL = 100;
	private final int CONST_MOVEMENT_AT_TOP = 0;
	private final int CONST_MOVEMENT_GOING_DOWN = 1;
	private final int CONST_MOVEMENT_GOING_UP = 2;
	private final int CONST_MOVEMENT_AT_BOTTOM = 3;
	/**
	 * Time carried over between doLogic calls, spent at one pixel per 100 ms or counted against
	 * the edge pause.
	 */
	private int scrollingTimeElapsed = 0;

	/**
	 * Top of the first score line when unscrolled. myScrollingAmount is the pixel range the list
	 * scrolls over, and myCurrentScroll is the present offset within it.
	 */
	private int myHighScoreY = 0;
	private int myScrollingAmount = 0;
	private int myCurrentScroll = 0;
	private int myMovementType = 0;
	
	/**
	 * Name written into a new entry; the constructor replaces it with the stored last used name.
	 */
	private String myDefaultName = "AAA";


	private final int CONST_LINE_HEIGHT;
	/**
	 * Width of "99." reserved before each name, so names line up after the rank prefix.
	 */
	private final int CONST_NAME_POSITION;
	private final int CONST_BORDER_WIDTH;
	private final int CONST_BORDER_HEIGHT;

	String[] myNames;
	String[] myScores;
	boolean[] myIsCheat;

	/**
	 * Row and character under edit. Both are -1 when not editing, and isEditing tests only the
	 * row.
	 */
	private int myEditedLineIndex;
	private int myEditedCharacterIndex;
	private boolean myIsInvisible;

	private Command myCmdBack, myCmdClear, myCmdYesClear, myCmdNoClear;

	private BasicMenu myClearWarningMessageBox;

	/**
	 * When set, the title shows the new score text instead of the table title; Back clears it.
	 */
	private boolean myNewRecordMode;

	/**
	 * Built lazily on the first Clear command. The box sends its Yes and No commands back to this
	 * screen's commandAction.
	 */
	private void initClearScreen() {

		myClearWarningMessageBox = new BasicMenu(
				0, 
				0,
				AbstractCanvas.InternalWidth, 
				AbstractCanvas.InternalHeight, 
				GraphicFont.VCENTER,
				GraphicFont.HCENTER,
				6, 
				BasicCanvas.Canvas,
				GraphicFont.Fonts[0]);

		MenuItem questionLabel = new MenuItem(ResourceManager.Strings[294], 
				MenuItem.LAYOUT_CENTER, 
				false, 
				GraphicFont.Fonts[0]);

		myClearWarningMessageBox.appendItem(questionLabel);

		myClearWarningMessageBox.setLeftCommand(myCmdNoClear);
		myClearWarningMessageBox.setRightCommand(myCmdYesClear);

		myClearWarningMessageBox.setCommandListener(this);
		
	}

	/**
	 * The font metrics are read first because updatePositions, called last, depends on the line
	 * height and the child area.
	 */
	public Highscores(int x, int y, int width, int height, AbstractCanvas canvas, GraphicFont font) {
		super(x, y, width, height, 6, canvas, font);

		this.CONST_LINE_HEIGHT = myFont.getHeight();
		this.CONST_NAME_POSITION = myFont.stringWidth("99.");
		this.CONST_BORDER_WIDTH = getWidth() / 10;
		this.CONST_BORDER_HEIGHT = getHeight() / 30;

		myNames = new String[CONST_NUM_SCORES];
		myScores = new String[CONST_NUM_SCORES];
		myIsCheat = new boolean[CONST_NUM_SCORES];

		myEditedLineIndex = -1;
		myEditedCharacterIndex = -1;

		myIsInvisible = false;

		myCmdBack = new Command(ResourceManager.Strings[274], Command.BACK, 1);
		myCmdClear = new Command(ResourceManager.Strings[276], 8, 2);

		myCmdYesClear = new Command(ResourceManager.Strings[305] , 7, 1);
		myCmdNoClear = new Command(ResourceManager.Strings[306], Command.BACK, 1);

		myClearWarningMessageBox = null;

		myNewRecordMode = false;


		// Reads the stored table into the three arrays, falling back to defaults when nothing or a
		// damaged record is stored.
		getHighscores(myNames, myScores, myIsCheat);
		myDefaultName = getLastUsedName();

		this.setLeftCommand(myCmdBack);
		this.setRightCommand(myCmdClear);

		setCommandListener(this);
		
		updatePositions();
	}	

	/**
	 * While editing, flips myIsInvisible after 1000 ms visible or 200 ms invisible and restarts
	 * the timer. Otherwise it adds the time and runs a four-state scroll machine. Each state
	 * change recurses with zero, so leftover time is spent in the new state within the same frame.
	 */
	public void doLogic(long timeElapsed) {	

		if (isEditing()) {
			myTotalTime += timeElapsed;

			if ((!myIsInvisible && myTotalTime > CONST_FLICKERING_VISIBLE_TIME) || (myIsInvisible && myTotalTime > CONST_FLICKERING_INVISIBLE_TIME)) {
				myIsInvisible = myIsInvisible ? false : true;
				myTotalTime = 0;				
			}
		} else {
			scrollingTimeElapsed += timeElapsed;
			switch (myMovementType) {
			case CONST_MOVEMENT_AT_TOP:
				// Example: 1700 ms at the top passes the 1500 ms pause and leaves 200 ms. The
				// recursive call then scrolls down two pixels with nothing left over.
				if(scrollingTimeElapsed >= CONST_DELAY_AT_EDGES)
				{
					myMovementType = CONST_MOVEMENT_GOING_DOWN;
					scrollingTimeElapsed -= CONST_DELAY_AT_EDGES;
					doLogic(0);
				}
				break;
			case CONST_MOVEMENT_GOING_DOWN:
				// Whole 100 ms steps become pixels and the remainder stays for the next frame,
				// e.g. 250 ms moves two pixels and keeps 50.
				myCurrentScroll += scrollingTimeElapsed / CONST_RATE_OF_SCROLL;
				scrollingTimeElapsed %= CONST_RATE_OF_SCROLL;
				if(myCurrentScroll >= myScrollingAmount)
				{
					myMovementType = CONST_MOVEMENT_AT_BOTTOM;
					// Pixels past the end are turned back into time, so an overshoot of 3 pixels
					// adds 300 ms to the bottom pause.
					scrollingTimeElapsed += (myCurrentScroll - myScrollingAmount) * CONST_RATE_OF_SCROLL;
					myCurrentScroll = myScrollingAmount;
					doLogic(0);
				}
				break;
			case CONST_MOVEMENT_GOING_UP:
				myCurrentScroll -= scrollingTimeElapsed / CONST_RATE_OF_SCROLL;
				scrollingTimeElapsed %= CONST_RATE_OF_SCROLL;
				if(myCurrentScroll <= 0)
				{
					myMovementType = CONST_MOVEMENT_AT_TOP;
					// myCurrentScroll is zero or negative here, so subtracting it adds the
					// overshoot back as time.
					scrollingTimeElapsed -= (myCurrentScroll) * CONST_RATE_OF_SCROLL;
					myCurrentScroll = 0;
					doLogic(0);
				}
				break;
			case CONST_MOVEMENT_AT_BOTTOM:
				if(scrollingTimeElapsed >= CONST_DELAY_AT_EDGES)
				{
					myMovementType = CONST_MOVEMENT_GOING_UP;
					scrollingTimeElapsed -= CONST_DELAY_AT_EDGES;
					doLogic(0);
				}
				break;
			}
			
		}
	}
	
	/**
	 * When the score area is shorter than three lines, the list starts at the area's top and
	 * scrolls over the difference, e.g. line height 20 and area 50 give a range of 10. Otherwise
	 * the three lines are centred vertically.
	 */
	private void updatePositions() {
		if (getHeightForHighscore() < this.CONST_LINE_HEIGHT * 3) {
			myScrollingAmount = (this.CONST_LINE_HEIGHT * 3 - getHeightForHighscore());
			myHighScoreY = getYForHighscore();
		} else {
			myHighScoreY = getYForHighscore() + (getHeightForHighscore() - this.CONST_LINE_HEIGHT * 3) / 2;
		}
	}

	public void paint(GraphicsEx g) {

		if (isVisible()) {
			if (!isEditing()) {
				
				super.paint(g);
				
				String s = myNewRecordMode ? myNewScoreString : CONST_HIGHTSCORE_TITLE;
				
				myFont.draw(g, s, this.getX() + this.getWidth() / 2, this.getYForChild() + CONST_BORDER_HEIGHT, GraphicFont.HCENTER | GraphicFont.TOP);
				
				// The current clip is saved so the score area can be clipped and the clip restored
				// afterwards.
				int clipX = g.getClipX(),
				clipY = g.getClipY(),
				clipWidth = g.getClipWidth(),
				clipHeight = g.getClipHeight();
				
				g.clipRect(getX(), getYForHighscore(), getWidth(), getHeightForHighscore());
				
				// Scrolling moves every line up by the current offset, and the clip cuts off lines
				// above the area.
				int y = myHighScoreY - myCurrentScroll;
				for (int lineIndex = 0; lineIndex < CONST_NUM_SCORES; lineIndex++) {
					drawScore(g, lineIndex, y, myNames[lineIndex], myScores[lineIndex], myIsCheat[lineIndex]);
					y = y + CONST_LINE_HEIGHT;
					if(y > getYForHighscore() + getHeightForHighscore())
						break; // No need to paint what isn't seen
				}
				
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				
			} else {
				
				// Editing view: the new score text on two lines, then the name under edit centred
				// below it.
				String name = myNames[myEditedLineIndex];
				int totalHeight = myFont.getHeight()*2 + CONST_BORDER_HEIGHT;
				
				int y = getY() + (getHeight() - totalHeight) / 2; 
				
				String s = myNewScoreString;
				
				myFont.draw(g, s, getX(), y, getWidth(), myFont.getHeight()*2, GraphicFont.ALIGN_CENTER, true);
								
				// The marker is prefixed with the characters before the cursor. Drawn at the same
				// x as the name, it lands under the character being edited, and the name is then
				// drawn over it.
				s = CONST_MARKER_CHAR;

				if (myEditedCharacterIndex > 0) {
					String subs = name.substring(0, myEditedCharacterIndex);
					s = subs + s;
				}
				
				int nameX = getX()+( getWidth() - myFont.stringWidth(name)) / 2;
				y += CONST_BORDER_HEIGHT + myFont.getHeight()*2;
				
				myFont.draw(g, s, nameX, y);
				myFont.draw(g, name, nameX, y);
			}
		}

	}
	
	/**
	 * The score area begins below the title, one border gap and one font line under the child
	 * area's top; getHeightForHighscore is the rest of the child area.
	 */
	public int getYForHighscore() {
		return super.getYForChild()+CONST_BORDER_HEIGHT+myFont.getHeight();
	}
	
	public int getHeightForHighscore() {
		return getHeightForChild() - (getYForHighscore() - getYForChild());
	}

	/**
	 * Draws the rank, the name, an asterisk right after the name for entries flagged in myIsCheat,
	 * and the score centred at half the width.
	 */
	private void drawScore(GraphicsEx g, int index, int y, String name, String score, boolean isCheat) {

		myFont.draw(g, Integer.toString(index + 1) + ".", getX() + CONST_BORDER_WIDTH, y);
		int nameX = getX() + CONST_BORDER_WIDTH + CONST_NAME_POSITION;
		myFont.draw(g, name, nameX, y);
		if (isCheat) {
			myFont.draw(g, "*", nameX + myFont.stringWidth(name), y); // the cheat mark follows the name
		}
		myFont.draw(g, score, getWidth() / 2, y, GraphicFont.HCENTER);

	}

	/**
	 * Finds the first slot whose stored score is strictly lower, so a tie does not displace an
	 * older entry. If there is no such slot, only the positions are recomputed.
	 */
	public void addNewScore(int score) {

		int index = -1;
		String scoreString = Integer.toString(score);

		for (int i=0; i < CONST_NUM_SCORES; i++) {
			int currentScore = Integer.parseInt(myScores[i]);

			if (score > currentScore) {
				index = i;
				break;
			}
		}

		if (index != -1) {

			myNewRecordMode = true;
			
			// Entries from the slot downward shift one place, dropping the last one.
			for (int i = CONST_NUM_SCORES-1; i > index; i--) {				
				if (i > 0) {
					myNames[i] = myNames[i - 1];
					myScores[i] = myScores[i - 1];
					myIsCheat[i] = myIsCheat[i - 1];
				}
			}

			// All scores are left-padded to a common width, at least that of the first slot's
			// score. For example, 12345 against "0000" makes every score five digits, while 7
			// becomes "0007".
			int maxScoreLength = Math.max(myScores[0].length(), scoreString.length());

			myScores[index] = padString(scoreString, maxScoreLength, '0');
			myIsCheat[index] = BasicCanvas.Canvas.myHasRestarted;

			// Enforce the idea that scores will all the same length

			for (int i=0; i < CONST_NUM_SCORES; i++) {
				myScores[i] = padString(myScores[i], maxScoreLength, '0');
			}

			// The edit session is opened and closed straight away, which fills the slot with
			// myDefaultName and saves both the table and that name.
			startEditing(index);
			stopEditing();

		}
		
		updatePositions();
	}

	/**
	 * Left-pads with padChar, e.g. ("42", 4, '0') gives "0042"; strings already long enough are
	 * returned unchanged.
	 */
	private String padString(String str, int minumLength, char padChar) {
		if (str.length() < minumLength) {
			int padCount = minumLength - str.length();
			for (int i=0; i < padCount; i++) {
				str = padChar + str;
			}
		}

		return str;
	}

	/**
	 * Only one of the four direction bits acts per call, checked in this order. The 0x100 bit is
	 * checked on its own, so it can act in the same call.
	 */
	protected void handleKeyState(int keyStates) {
		if (isEditing()) {
			if ((keyStates & 2) != 0) { // change the current character
				advanceCharacter(-1);
			} else if ((keyStates & 0x40) != 0) { // change the current character
				advanceCharacter(1);
			} else if ((keyStates & 4) != 0) { // move to another character
				moveCharaceter(-1);
			} else if ((keyStates & 0x20) != 0) { // move to another character
				moveCharaceter(1);
			}
			if ((keyStates & 0x100) != 0) { // Press OK
				editNextCharacterInName();
			}
		}
	}
	
	protected void handlePointerState(int x, int y, boolean isRelease) {
		if (!isEditing()) {
		}
	}

	/**
	 * Moves the edit position with wrap-around, e.g. from 2 by +1 to 0. It then reloads
	 * myCurrentChar from the name, so later letter changes start from that character.
	 */
	private void moveCharaceter(int offset) {

		myEditedCharacterIndex += offset;

		if (myEditedCharacterIndex < 0) {	
			myEditedCharacterIndex = CONST_NUM_CHARACTERS_IN_NAME-1;
		} else if (myEditedCharacterIndex > CONST_NUM_CHARACTERS_IN_NAME-1) {
			myEditedCharacterIndex = 0;
		}

		myCurrentChar = myNames[myEditedLineIndex].charAt(myEditedCharacterIndex);

	}

	/**
	 * Advances to the next character, and after the third one ends the edit session, which saves.
	 */
	private void editNextCharacterInName() {

		if (myEditedCharacterIndex < CONST_NUM_CHARACTERS_IN_NAME-1) {
			moveCharaceter(1);
		} else {
			stopEditing();
		}

	}

	/**
	 * Saves before clearing myEditedLineIndex, since the last used name is read through it.
	 */
	private void stopEditing() {

		updateHighscores(myNames, myScores, myIsCheat);
		setLastUsedName(myNames[myEditedLineIndex]);
		myEditedCharacterIndex = -1;
		myEditedLineIndex = -1;

	}

	/**
	 * The slot's name is replaced by myDefaultName, whose first character seeds myCurrentChar. The
	 * scroll offset resets so the table shows from the top after editing.
	 */
	private void startEditing(int index) {
		myNewScoreString = ResourceManager.Strings[289] + " - " + myScores[index];
		myNames[index] = myDefaultName;
		myEditedLineIndex = index;
		myEditedCharacterIndex = 0;

		myTotalTime = 0;
		myIsInvisible = false;

		myCurrentChar = myDefaultName.charAt(0);
		
		myCurrentScroll = 0;
	}

	private boolean isEditing() {
		return (myEditedLineIndex != -1);
	}

	/**
	 * Steps through A to Z with a space between Z and A in both directions: 'Z'+1 gives '[' and
	 * becomes a space, a space+1 gives 'A', a space-1 gives 'Z', and 'A'-1 gives a space. Any
	 * other character also becomes a space unless the step lands inside A to Z.
	 */
	private void advanceCharacter(int offset) {

		boolean isCurrentSpace = false;

		if (myCurrentChar == ' ') {
			isCurrentSpace = true;
		}

		myCurrentChar += offset;

		if (isCurrentSpace) {
			if (myCurrentChar < ' ') {
				myCurrentChar = 'Z'; // if stepping back from a space, go to the last letter down
			} else {
				myCurrentChar = 'A'; // if going up from a space, go to the first letter up
			}
		} 
		
		if (myCurrentChar < 'A') { // end of the letter being reached, go to space
			myCurrentChar = ' ';
		} else if (myCurrentChar > 'Z') { // end of the letter being reached, go to space
			myCurrentChar = ' ';
		}

		// The character at the cursor is replaced, not inserted, so the name keeps its length.
		myNames[myEditedLineIndex] = insertAtPos(myNames[myEditedLineIndex], myEditedCharacterIndex, myCurrentChar);

	}

	/**
	 * Commands are ignored while editing. The message box commands arrive here too, because
	 * initClearScreen registers this screen as its listener. Yes resets and saves the defaults,
	 * and both Yes and No pop the box.
	 */
	public void commandAction(Command cmd, Object context) {

		 if (!isEditing()) {
			if (cmd == myCmdBack) {
				getCanvas().popScreen();
				myNewRecordMode = false;
			} else if (cmd == myCmdClear) {
				if (myClearWarningMessageBox == null) {
					initClearScreen();
				}

				getCanvas().pushScreen(myClearWarningMessageBox);
			} else if (cmd == myCmdYesClear) {
				getDefaultScoreTable(myNames, myScores, myIsCheat);
				updateHighscores(myNames, myScores, myIsCheat);
				getCanvas().popScreen();
			} else if (cmd == myCmdNoClear) {
				getCanvas().popScreen();
			}
		} 

	}

	/**
	 * pos must be within str, or the array write throws.
	 */
	private static String insertAtPos(String str, int pos, char toInsert) {
		char[] nameInChars = str.toCharArray();
		nameInChars[pos] = toInsert;
		return new String(nameInChars);
	}

	/**
	 * Each entry is stored as one length byte and the name bytes, one length byte and the score
	 * bytes, then a byte of 1 or 0 for the cheat flag. Lengths keep only their low eight bits, as
	 * ByteArrayOutputStream.write(int) writes one byte. Storage failures are swallowed.
	 */
	private static void updateHighscores(String[] names, String[] scores, boolean[] isCheat) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		for (int i=0; i < CONST_NUM_SCORES; i++) {

			byte[] nameBytes = names[i].getBytes();
			output.write(nameBytes.length);
			output.write(nameBytes, 0, nameBytes.length);

			byte[] scoreBytes = scores[i].getBytes();
			output.write(scoreBytes.length);
			output.write(scoreBytes, 0, scoreBytes.length);

			byte[] isCheatBytes = new byte[1];
			isCheatBytes[0] = (byte) (isCheat[i] ? 1 : 0);
			output.write(isCheatBytes, 0, isCheatBytes.length);

		}

		byte[] bytes = output.toByteArray();
		try {
			PersistenceStorage.set(CONST_HIGHSCORE_RECORDSTORE_NAME, bytes);
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the layout written by updateHighscores. At the end of the data read() returns -1, and
	 * the negative array size throws into the catch, so a short record also resets to defaults.
	 */
	private static void getHighscores(String[] names, String[] scores, boolean[] isCheat) {

		byte[] bytes = PersistenceStorage.get(CONST_HIGHSCORE_RECORDSTORE_NAME);

		if (bytes != null) {
			// Stored data exists, so populate
			// the highscores from it

			ByteArrayInputStream input = new ByteArrayInputStream(bytes);


			for (int i=0; i < CONST_NUM_SCORES; i++) {

				try {

					int nameLength = input.read();
					byte[] nameBytes = new byte[nameLength];

					int result = readStream(input, nameBytes, 0, nameLength);
					if (result != nameLength) throw new RuntimeException(ResourceManager.Strings[337]);

					names[i] = new String(nameBytes);


					int scoreLength = input.read();
					byte[] scoreBytes = new byte[scoreLength];

					result = readStream(input, scoreBytes, 0, scoreLength);
					if (result != scoreLength) throw new RuntimeException(ResourceManager.Strings[337]);

					scores[i] = new String(scoreBytes);

					byte[] isCheatBytes = new byte[1];
					result = readStream(input, isCheatBytes, 0, 1);
					if (result != 1) throw new RuntimeException(ResourceManager.Strings[337]);

					isCheat[i] = isCheatBytes[0] == 1;

				} catch (Exception ioex){
					// Upon exception occurring, reset all the scores and names
					getDefaultScoreTable(names, scores, isCheat);
					// A damaged or truncated record resets the whole table to defaults, including
					// entries already read.
					return;
				}

			}

		} else {
			// Nothing is stored yet, so populate
			// the highscores with default values
			getDefaultScoreTable(names, scores, isCheat);
		}
	}

	/**
	 * Returns "AAA" when no name has been stored.
	 */
	private String getLastUsedName() {

		byte[] buffer = PersistenceStorage.get(CONST_HIGHSCORE_LAST_NAME);
		return buffer==null ? "AAA" : new String(buffer);

	}

	private void setLastUsedName(String lastName) {
		try {
			PersistenceStorage.set(CONST_HIGHSCORE_LAST_NAME, lastName.getBytes());
		} catch (Exception e) {}
	}

	// Reads until the requested number of bytes is in or the stream ends; returns the count read
	private static int readStream(InputStream inputStream, byte[] data, int dataOffset, int numBytesRead)
			throws IOException {
		int offset = 0;
		while (true) {
			// The loop stops at end of stream or once offset reaches the request; once the request
			// is met, the last pass asks for zero bytes.
			int bytes = inputStream.read(data, dataOffset + offset, numBytesRead - offset);
			if (bytes == -1 || offset >= numBytesRead) {
				return offset;
			}
			offset += bytes;
		}
	}

	/**
	 * Empty names and four-digit zero scores. The four digits set the minimum score width used by
	 * addNewScore's padding.
	 */
	private static void getDefaultScoreTable(String[] names, String[] scores, boolean[] isCheat) {

		names[0] = "";
		names[1] = "";
		names[2] = "";


		scores[2] = "0000";
		scores[1] = "0000";
		scores[0] = "0000";

		for (int i=0; i < CONST_NUM_SCORES; i++) {
			isCheat[i] = false;
		}

	}
}
