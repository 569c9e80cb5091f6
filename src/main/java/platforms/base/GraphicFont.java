/*
 * Draws bitmap-font text with OpenGL ES by turning each distinct string into a cached sprite of
 * textured quads built from per-character descriptors. Construction reads the font descriptor and
 * letter table from ResourceManager, then builds a character lookup and an MRU sentence cache.
 * That cache's purge strategy counts cached characters and disposes sprites when entries are
 * removed. The anchor and alignment draw methods adjust coordinates and call the four-argument
 * draw, which sends integer strings through drawNumbers and other text through drawSentence.
 * Measurement uses the same letter descriptors, with wrapping done by TextUtils; initializeFonts
 * must run before Fonts is read.
 */
package platforms.base;

import LorlaTro.AbstractCanvas;
import LorlaTro.BasicCanvas;
import LorlaTro.tools.Defines;
import LorlaTro.tools.TextUtils;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL11;

import platforms.Android.GLGraphicsEx;
import platforms.Android.GraphicsEx;
import platforms.Android.tools.ImmutableGLSprite;
import platforms.Android.tools.MruHashCache;
import platforms.Android.tools.Texture;

public class GraphicFont {
	public static final int NO_WRAP = 1;
	/**
	 * Anchor bits: LEFT, RIGHT and HCENTER are horizontal and TOP, BOTTOM and VCENTER are
	 * vertical; callers OR one of each together and the anchor draw tests them bitwise.
	 */
	public static final int BOTTOM = 32;
	public static final int RIGHT = 8;
	public static final int HCENTER = 1;
	public static final int TOP = 16;
	public static final int VCENTER = 2;
	public static final int LEFT = 4;
	public static final int WRAP = 0;
	public static final int menuColor = 0xfffffafa;
	/**
	 * Indexed by font id; null until initializeFonts fills slots 0 to 68.
	 */
	public static GraphicFont[] Fonts = null;
	
	/**
	 * Only these three values pass the check in the wrapped draw; anything else throws
	 * IllegalArgumentException.
	 */
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;
	
	protected short myFontId;
	protected int mySpace; // default character's space of this font
	protected int myTab;
	protected int myHeight; // height of the font
	
	//Information loaded from the descriptor file
	public static final int CONST_LETTER_LETTER = 0;
	/**
	 * Column indices into each row of the letter table, read by generateLettersDescriptors.
	 */
	public static final int CONST_LETTER_POSITION = 1;
	public static final int CONST_LETTER_WIDTH = 2;
	public static final int CONST_LETTER_OFFSET = 3;
	public static final int CONST_LETTER_SPACE = 4;
	public static final int CONST_LETTER_HEIGHT = 5;
	public static final int CONST_LETTER_U_START = 6;
	public static final int CONST_LETTER_V_START = 7;
	public static final int CONST_LETTER_U_END = 8;
	public static final int CONST_LETTER_V_END = 9;
	

	/**
	 * The sentence cache purges once the summed text lengths of its entries reach this many
	 * characters, for example ten cached 50-character strings.
	 */
	private static final int LETTERS_THRESHOLD = 500;
	
	private short myImageId;
	/**
	 * Characters missing from this table draw nothing and advance by spaceWidth, which is zero
	 * unless they are a space or a tab.
	 */
	private Hashtable<Character, LetterDescriptor> myLettersDescriptor;
	private Hashtable mySplitTextCache;
	/**
	 * Keyed by the exact text, so the same words at different positions share one sprite.
	 */
	private MruHashCache<String, SentenceDescriptor> mySentenceCache;
	
	
	/**
	 * The font descriptor holds image id at [0], space at [1], tab at [2] and height at [3];
	 * initLetters reads [0].
	 */
	public GraphicFont(short fontId) {
		// initLetters runs last and also creates the sentence cache, which invalidateAll later
		// clears.
		mySplitTextCache = new Hashtable();
		int[] desc = ResourceManager.getFontDescriptor(fontId);
		mySpace = desc[1];
		myTab = desc[2];
		myHeight = desc[3];
		myFontId = fontId;
		initLetters(fontId);
	}


	public void draw(GraphicsEx g, String text, int x, int y, int anchor) {
		if (text.length() == 0) {
			return;
		}

		if (((anchor & LEFT) & (anchor & RIGHT) & (anchor & HCENTER)) != 0) {
			throw new IllegalArgumentException(ResourceManager.Strings[332]);
		}
		if (((anchor & TOP) & (anchor & BOTTOM) & (anchor & VCENTER)) != 0) {
			throw new IllegalArgumentException(ResourceManager.Strings[332]);
		}
		// With no vertical bit set, TOP is assumed, so y is the top edge; with no horizontal bit
		// set, x is left unchanged and acts as the left edge.
		if ((anchor & TOP | anchor & BOTTOM | anchor & VCENTER) == 0) {
			anchor = anchor | TOP;
		}
		// Example: a 40-wide string at x=100 starts at 60 with RIGHT and at 80 with HCENTER;
		// BOTTOM and VCENTER shift y by the whole or half font height.
		if ((anchor & RIGHT) != 0) {
			x -= stringWidth(text);
		} else if ((anchor & HCENTER) != 0) {
			x -= stringWidth(text) / 2;
		}
		if ((anchor & BOTTOM) != 0) {
			y -= getHeight();
		} else if ((anchor & VCENTER) != 0) {
			y -= getHeight() / 2;
		}
		draw(g, text, x, y);
	}

	// draw the wrapped lines left, centered or right aligned within the given width
	public void draw(GraphicsEx g, String text, int x, int y, int width, int height, int alignment, boolean wrap) {
		if (text.length() == 0) {
			return;
		}
		if ((alignment != ALIGN_LEFT) && (alignment != ALIGN_CENTER) && (alignment != ALIGN_RIGHT)) {
			throw new IllegalArgumentException(ResourceManager.Strings[331]);
		}
		// The box width is converted from internal to logical units for wrapping, while line
		// widths for alignment are still measured in internal units.
		Vector finalLines = TextUtils.wrapWords(myFontId, text, (width * Defines.unPrecise(Defines.LOGICAL_WIDTH))/AbstractCanvas.InternalWidth, wrap);
		for (int i = 0; i < finalLines.size(); i++) {
			String currentLine = (String) finalLines.elementAt(i);
			int currentX = x;
			// Lines are stacked one font height apart with no extra gap.
			int currentY = y + (getHeight()) * i;
			int lineWidth = stringWidth(currentLine);
			if (alignment == ALIGN_RIGHT) {
				currentX = x + width - lineWidth;
			} else if (alignment == ALIGN_CENTER) {
				// Example: width 200 and a 50-wide line gives currentX = x + 75; right alignment
				// gives x + 150.
				currentX = x + (width - lineWidth) / 2;
			}
			draw(g, (String) finalLines.elementAt(i), currentX, currentY);
		}
	}
	
	public int getLineGap() {
		return 0;
	}

	// return the height of the font
	public int getHeight() {
		return myHeight;
	}

	// return the space of this font
	public int getSpace() {
		return mySpace;
	}

	public int stringWidth(String text) {
		return stringWidth(text, 0);
	}

	/**
	 * Returns the width of the widest wrapped line, or 0 if wrapping yields no lines.
	 */
	public int stringWidth(String text, int offset, int maxWidth) {
		int max = 0;
		Vector lines = TextUtils.wrapWords(myFontId, text, Defines
				.unPrecise(Defines.internalToLogicalX(maxWidth)), true);

		for (int i = 0; i < lines.size(); i++) {
			int length = stringWidth((String) lines.elementAt(i));
			if (length > max) {
				max = length;
			}
		}
		return max;
	}

	public int stringHeight(String text, int offset, int maxWidth) {
		int height;
		if (text.length() == 0) {
			height = getHeight();
		} else {
			Vector lines = TextUtils.wrapWords(myFontId, text, Defines
					.unPrecise(Defines.internalToLogicalX(maxWidth)), true);

			// n lines give n*(height+gap)-gap; with gap 0 and height 12, three lines give 36.
			// Empty text still counts as one line.
			height = lines.size() * (getHeight() + getLineGap()) - getLineGap();
		}
		return height;
	}

	// return the space of a character
	protected int spaceWidth(char letter) {
		// Only space and tab have an advance; any other character without a descriptor is
		// zero-width.
		int res;
		switch (letter) {
		case ' ':
			res = mySpace;
			break; // space
		case '\t':
			res = myTab;
			break; // tab
		default:
			res = 0;
			break;
		}
		return res;
	}
	
	/**
	 * Builds font 0.
	 */
	private GraphicFont() {
		this((short)0);
	}
	
	/**
	 * Empties every font's sentence cache, so each string's sprite is rebuilt on its next draw.
	 */
	public static void invalidateAll() {
		if (Fonts != null) {
			for (GraphicFont font : Fonts)
			{
				if (font != null)
				{
					font.mySentenceCache.clear();
				}
			}
		}
	}
	
	public static void initializeFonts() {
		// TextUtils descriptors are set up before any font is built.
		TextUtils.initializeDescriptors();
		// 69 slots, filled from id 68 down to id 0.
		Fonts = new GraphicFont[69];
		Fonts[68] = new GraphicFont((short) 68);
		Fonts[67] = new GraphicFont((short) 67);
		Fonts[66] = new GraphicFont((short) 66);
		Fonts[65] = new GraphicFont((short) 65);
		Fonts[64] = new GraphicFont((short) 64);
		Fonts[63] = new GraphicFont((short) 63);
		Fonts[62] = new GraphicFont((short) 62);
		Fonts[61] = new GraphicFont((short) 61);
		Fonts[60] = new GraphicFont((short) 60);
		Fonts[59] = new GraphicFont((short) 59);
		Fonts[58] = new GraphicFont((short) 58);
		Fonts[57] = new GraphicFont((short) 57);
		Fonts[56] = new GraphicFont((short) 56);
		Fonts[55] = new GraphicFont((short) 55);
		Fonts[54] = new GraphicFont((short) 54);
		Fonts[53] = new GraphicFont((short) 53);
		Fonts[52] = new GraphicFont((short) 52);
		Fonts[51] = new GraphicFont((short) 51);
		Fonts[50] = new GraphicFont((short) 50);
		Fonts[49] = new GraphicFont((short) 49);
		Fonts[48] = new GraphicFont((short) 48);
		Fonts[47] = new GraphicFont((short) 47);
		Fonts[46] = new GraphicFont((short) 46);
		Fonts[45] = new GraphicFont((short) 45);
		Fonts[44] = new GraphicFont((short) 44);
		Fonts[43] = new GraphicFont((short) 43);
		Fonts[42] = new GraphicFont((short) 42);
		Fonts[41] = new GraphicFont((short) 41);
		Fonts[40] = new GraphicFont((short) 40);
		Fonts[39] = new GraphicFont((short) 39);
		Fonts[38] = new GraphicFont((short) 38);
		Fonts[37] = new GraphicFont((short) 37);
		Fonts[36] = new GraphicFont((short) 36);
		Fonts[35] = new GraphicFont((short) 35);
		Fonts[34] = new GraphicFont((short) 34);
		Fonts[33] = new GraphicFont((short) 33);
		Fonts[32] = new GraphicFont((short) 32);
		Fonts[31] = new GraphicFont((short) 31);
		Fonts[30] = new GraphicFont((short) 30);
		Fonts[29] = new GraphicFont((short) 29);
		Fonts[28] = new GraphicFont((short) 28);
		Fonts[27] = new GraphicFont((short) 27);
		Fonts[26] = new GraphicFont((short) 26);
		Fonts[25] = new GraphicFont((short) 25);
		Fonts[24] = new GraphicFont((short) 24);
		Fonts[23] = new GraphicFont((short) 23);
		Fonts[22] = new GraphicFont((short) 22);
		Fonts[21] = new GraphicFont((short) 21);
		Fonts[20] = new GraphicFont((short) 20);
		Fonts[19] = new GraphicFont((short) 19);
		Fonts[18] = new GraphicFont((short) 18);
		Fonts[17] = new GraphicFont((short) 17);
		Fonts[16] = new GraphicFont((short) 16);
		Fonts[15] = new GraphicFont((short) 15);
		Fonts[14] = new GraphicFont((short) 14);
		Fonts[13] = new GraphicFont((short) 13);
		Fonts[12] = new GraphicFont((short) 12);
		Fonts[11] = new GraphicFont((short) 11);
		Fonts[10] = new GraphicFont((short) 10);
		Fonts[9] = new GraphicFont((short) 9);
		Fonts[8] = new GraphicFont((short) 8);
		Fonts[7] = new GraphicFont((short) 7);
		Fonts[6] = new GraphicFont((short) 6);
		Fonts[5] = new GraphicFont((short) 5);
		Fonts[4] = new GraphicFont((short) 4);
		Fonts[3] = new GraphicFont((short) 3);
		Fonts[2] = new GraphicFont((short) 2);
		Fonts[1] = new GraphicFont((short) 1);
		Fonts[0] = new GraphicFont((short) 0);
	}
	
	private void initLetters(short fontId) {
		myImageId = (short)ResourceManager.getFontDescriptor(fontId)[0];
		int[][] letterDescs = ResourceManager.getFontLetterDescriptors(fontId);
		myLettersDescriptor = generateLettersDescriptors(letterDescs);
		// onAdd and onRemove keep myLettersCount equal to the summed SentenceLength of live
		// entries. onRemove also disposes the entry's sprite. canPurge always returns true, so any
		// entry may be evicted once the count reaches LETTERS_THRESHOLD.
		mySentenceCache = new MruHashCache<String, SentenceDescriptor>(new MruHashCache.PurgeStrategy<String, SentenceDescriptor>(){

			private int myLettersCount = 0;
			
			@Override
			public void onAdd(String key, SentenceDescriptor value) {
				myLettersCount += value.SentenceLength;
			}

			@Override
			public void onClear() {
				myLettersCount = 0;
			}

			@Override
			public void onRemove(Object key, SentenceDescriptor value) {
				if (value != null)
				{
					myLettersCount -= value.SentenceLength;
					if (value.Sprite != null)
					{
						value.Sprite.dispose();
					}
				}
			}
			
			@Override
			public boolean canPurge(String key, SentenceDescriptor value) {
				return true;
			}

			@Override
			public boolean thresholdReached() {
				return myLettersCount >= LETTERS_THRESHOLD;
			}

			
		});
	}


	public void draw(GraphicsEx g, String text, int x, int y)
	{
		// Text entirely above the top edge or starting below InternalHeight is skipped; x is not
		// checked. The screen drawing offset is applied only after this test.
		if (text.length() == 0 || y + getHeight() < 0 || y > BasicCanvas.InternalHeight)
		{
			return;
		}
		x += BasicCanvas.ScreenDrawingOffsetX;
		y += BasicCanvas.ScreenDrawingOffsetY;
		
		// Text that parses as an int is drawn one character at a time, so changing numbers reuse
		// single-digit cache entries instead of adding a new entry per value.
		try {
			Integer.parseInt(text);
			drawNumbers(g, text, x, y);
		} catch(NumberFormatException err) {
				drawSentence(g, text, x, y);
		}
	}
	
	/**
	 * The pen advances by each character's Space, so every character here needs a descriptor.
	 */
	private final void drawNumbers(GraphicsEx g, String text, int x, int y)
	{
		int currentX = x;
		for (int i = 0; i < text.length(); i++)
		{
			char currentChar = text.charAt(i);
			LetterDescriptor currentDes = myLettersDescriptor.get(currentChar);
			drawSentence(g, text.substring(i, i + 1), currentX, y);
			currentX += currentDes.Space;
		}
	}
	
	private final void drawSentence(GraphicsEx g, String text, int x, int y)
	{
		// Entries are looked up by the text and hold a prebuilt sprite, so a repeated sentence
		// reuses its geometry instead of being rebuilt.
		SentenceDescriptor desc = mySentenceCache.get(text);
		
		// Misses build a sprite and store it with the text length, which counts toward the purge
		// threshold. Whitespace-only text stores a null sprite and draws nothing.
		if (desc == null)
		{
			desc = new SentenceDescriptor(text.length(), renderString(text));
			mySentenceCache.put(text, desc);
		}
		if (desc.Sprite != null)
		{
			GL11 gl = GLGraphicsEx.GL11;
			// The font texture is fetched and bound for each drawn sentence, then released after
			// drawing; a missing texture throws.
			Texture texture = ResourceManager.getImage(myImageId, "fonts", true);
			if (texture == null)
			{
				throw new RuntimeException("Invalid font image: " + myImageId);
			}
			texture.bind();
			
			// The sprite is drawn at x,y from an identity matrix; the push and pop restore the
			// caller's matrix.
			ImmutableGLSprite.beginDraw();
			gl.glPushMatrix();
			gl.glLoadIdentity();
			gl.glTranslatef(x, y, 0);
			desc.Sprite.draw();
			gl.glPopMatrix();
			ImmutableGLSprite.endDraw();
			
			ResourceManager.releaseImage(myImageId);
		}
	}
	
	private final ImmutableGLSprite renderString(String text)
	{
		// One quad is allocated per non-whitespace character.
		int actualChars = 0 ;
		for (int i = 0; i < text.length(); i++)
		{
			if (!Character.isWhitespace(text.charAt(i)))
			{
				++actualChars;
			}
		}
		if (actualChars == 0)
		{
			return null;
		}
		else
		{
			ImmutableGLSprite sprite = new ImmutableGLSprite(actualChars, 1);
			
			int currentX = 0;
			int quadIndex = 0;
			for (int i = 0; i < text.length(); i++)
			{
				char currentChar = text.charAt(i);
				LetterDescriptor currentDes = myLettersDescriptor.get(currentChar);
				if (currentDes != null) {
					// Offset shifts only the quad, while Space moves the pen: with pen 10, Offset
					// 1 and Space 8, the quad starts at 11 and the next pen position is 18.
					int realX = currentX + currentDes.Offset;
					sprite.setQuad(quadIndex, realX, 0, currentDes.Width, currentDes.Height);
					sprite.mapTexture(quadIndex, 0, currentDes.UStart, currentDes.VStart, currentDes.UEnd, currentDes.VEnd);
					quadIndex += 1;
					currentX += currentDes.Space;
				}
				else {
					currentX += spaceWidth(currentChar); // spaces
				}
			}
			return sprite;
		}
	}
	
	/**
	 * Counts characters from offset on. The first character adds Space plus Offset, the last adds
	 * Width plus Offset, and middle characters add Space. Example: "AB" with A (Space 8, Offset 1)
	 * and B (Width 6, Offset 0) measures 15. A single character adds only its Space plus Offset.
	 */
	public int stringWidth(String text, int offset) {
		int width = 0;
		int textLength = text.length() - offset;
		if (textLength == 0) {
			return 0;
		} else {
			LetterDescriptor firstDes = myLettersDescriptor.get(text
					.charAt(offset));
			if (firstDes != null) {
				width += firstDes.Space;
				width += firstDes.Offset;
			} else {
				width += spaceWidth(text.charAt(offset));
			}
			if (textLength > 1) {
				LetterDescriptor lastDes = myLettersDescriptor.get(text
						.charAt(offset + textLength - 1));
				if (lastDes != null) {
					width += lastDes.Width;
					width += lastDes.Offset;
				} else {
					width += spaceWidth(text.charAt(offset + textLength - 1));
				}
			}
			for (int i = offset + 1; i < offset + textLength - 1; i++) {
				char currentChar = text.charAt(i);
				LetterDescriptor currentDes = myLettersDescriptor
						.get(currentChar);
				if (currentDes != null) {
					width += currentDes.Space;
				} else {
					width += spaceWidth(currentChar);
				}
			}
		}
		return width;
	}

	/**
	 * Each row is keyed by its character column; a later row with the same character replaces an
	 * earlier one.
	 */
	private static Hashtable<Character, LetterDescriptor> generateLettersDescriptors(int[][] initArray) {
		Hashtable<Character, LetterDescriptor> descriptors = new Hashtable<Character, LetterDescriptor>();
		for (int i = 0; i < initArray.length; i++) {
			int[] rawDescriptor = initArray[i];
			descriptors.put((char) rawDescriptor[CONST_LETTER_LETTER], 
							new LetterDescriptor(
									rawDescriptor[CONST_LETTER_WIDTH], 
									rawDescriptor[CONST_LETTER_POSITION],
									rawDescriptor[CONST_LETTER_OFFSET],
									rawDescriptor[CONST_LETTER_SPACE],
									rawDescriptor[CONST_LETTER_HEIGHT],
									(short) rawDescriptor[CONST_LETTER_U_START],
									(short) rawDescriptor[CONST_LETTER_V_START],
									(short) rawDescriptor[CONST_LETTER_U_END],
									(short) rawDescriptor[CONST_LETTER_V_END]
							)
			);
		}
		return descriptors;
	}
	


	/**
	 * Layout and texture data for one glyph. Width and Height size the quad, Offset shifts it, and
	 * Space advances the pen. The U/V shorts are passed to mapTexture.
	 */
	static class LetterDescriptor {
		public final int Width;
		public final int Pos;
		public final int Offset;
		public final int Space;
		public final int Height;
		public final short UStart;
		public final short UEnd;
		public final short VStart;
		public final short VEnd;

		public LetterDescriptor(int width, int pos, int offset, int space, int height, short ustart, short vstart, short uend, short vend) {
			this.Width = width;
			this.Pos = pos;
			this.Offset = offset;
			this.Space = space;
			this.Height = height;
			UStart = ustart;
			UEnd = uend;
			VStart = vstart;
			VEnd = vend;
		}
	}
	
	/**
	 * One cached sentence: the length counted by the purge strategy, and its sprite, which is null
	 * when the text has no non-whitespace characters.
	 */
	private static class SentenceDescriptor
	{
		public int SentenceLength;
		public ImmutableGLSprite Sprite;
		
		public SentenceDescriptor(int length, ImmutableGLSprite sprite)
		{
			SentenceLength = length;
			Sprite = sprite;
		}
	}
}
