/*
 * Measures and word-wraps text using letter metrics for each font. initializeDescriptors must run
 * first: it turns each font's raw rows from ResourceManager into a table keyed by character, which
 * logicalStringWidth and getTextFrameMargin then read by fontId. wrapWords collapses CRLF, splits
 * on newline characters and, when wrapping, feeds each paragraph through breakNextLine again and
 * again. breakNextLine scans back from the widest prefix that fits for a break chosen by
 * identifyCharacter's classes and canBreakBetween, and falls back to forceBreakBetween. Wrapped
 * results go into one static cache keyed by a hash of font, text and width.
 */
package LorlaTro.tools;

import java.util.Vector;

import platforms.base.ResourceManager;

/**
*   Text break algorithm:<br/>
*   Break by spaces and by punctuation, and between different character classes.<br/>
*   Break between CJK characters only where the Japanese line-break rules allow it.<br/>
*   Force-break when no other break is possible.
*/
public final class TextUtils {
    
    /**
     * Column indices into each raw font row from ResourceManager: character code, then offset,
     * width and space.
     */
    private static final int ARRAY_LETTER_DESC_CHAR = 0;
    
    private static final int ARRAY_LETTER_DESC_OFFSET = 1;
    
    private static final int ARRAY_LETTER_DESC_WIDTH = 2;
    
    private static final int ARRAY_LETTER_DESC_SPACE = 3;
    /**
     * Slots of the two-element result array that breakNextLine and forceBreakBetween fill: the
     * line's text and the Integer offset where the next line starts.
     */
    private static final int BROKEN_LINE_TEXT = 0;
    private static final int BROKEN_LINE_NEW_OFFSET = 1;
    /**
     * Classes returned by identifyCharacter; breakNextLine breaks wherever two neighbouring
     * characters differ in class.
     */
    private static final int CHAR_CLASS_WESTERN = 0;
    private static final int CHAR_CLASS_CJK = 1;
    private static final int CHAR_CLASS_NUMBERS_AND_SYMBOLS = 2;
    private static final int CHAR_CLASS_PREFERRED_BREAK = 3;
    /**
     * Indices into the int triple stored for each character by generateDescriptorHashtable, in the
     * order it copies them.
     */
    private static final int LETTER_OFFSET = 0;
    private static final int LETTER_WIDTH = 1;
    private static final int LETTER_SPACE = 2;
    /**
     * getTextFrameMargin reads this character's metrics, so every font must contain it.
     */
    private static final char MARGIN_MEASURE_CHAR = 'i';
    /**
     * Once the cache holds this many entries, wrapWords empties it completely before adding the
     * next one.
     */
    private static final int WORD_WRAP_CACHE_LIMIT = 50;
    /**
     * identifyCharacter tests this set first, so these characters never count as CJK or as
     * symbols.
     */
    private static final String PREFERED_BREAK_CHARS = " \t,-.:;!?";
    
    /**
     * Characters that may not start a line: canBreakBetween rejects a break just before one, so
     * ')' stays with the CJK text before it; isCJK also treats every member as CJK.
     */
    private static final String JAPANESE_NOT_BOL = ")]\uFF5D\u3015\u3009\u300B\u300D\u300F\u3011\u3019\u3017\u301F\u201D\uFF60\u00BB"
        + "\u30FD\u30FE\u30FC\u30A1\u30A3\u30A5\u30A7\u30A9\u30C3\u30E3\u30E5\u30E7\u30EE\u30F5\u30F6"
        + "\u3041\u3043\u3045\u3047\u3049\u3063\u3083\u3085\u3087\u308E\u3095\u3096\u31F0\u31F1\u31F2\u31F3"
        + "\u31F4\u31F5\u31F6\u31F7\u31F8\u31F9\u31FA\u31FB\u31FC\u31FD\u31FE\u31FF"
        + "\u3005\u303B"
        + "\u2010\u30A0\u2013\u301C"
        + "?!\u203C\u2047\u2048\u2049\u30FB\u3001:;,\u3002.";
    
    /**
     * Two of these standing side by side must not be split apart.
     */
    private static final String JAPANESE_NO_SEPARATE = "\u2014\u2026\u2025\u3033\u3034\u3035";
    
    /**
     * Characters that may not end a line, so a break just after '(' or '[' is rejected.
     */
    private static final String JAPANESE_NOT_EOL = "([\uFF5B\u3014\u3008\u300A\u300C\u300E\u3010\u3018\u3016\u301D\u2018\u201C\uFF5F\u00AB";
    
    /**
     * One table per logical font, indexed by fontId; it is null until initializeDescriptors runs,
     * so measuring before then throws NullPointerException.
     */
    private static IntHashtable []myLetterDescriptors = null;
    
    /**
     * Maps the wrap hash to the wrapped-line Vector; a hit returns that same Vector object to the
     * caller.
     */
    private static final IntHashtable WordWrapCache = new IntHashtable();
    
    /**
     * Every fontId used later indexes the array built here, so it must be below the number of
     * fonts ResourceManager returns.
     */
    public static void initializeDescriptors() {
        final int[][][] descs = ResourceManager.getLogicalFontDescriptors();
        myLetterDescriptors = new IntHashtable [ descs.length ];
        for (int i = 0; i < descs.length; i++) {
            myLetterDescriptors[ i ] = generateDescriptorHashtable(descs[ i ]);
        }
    }
    
    /**
* Splits text into substrings 
* @param text String to split
* @param subStrings the delimiter characters [end lines signs in our case]
* @return Vector: vector containing the resulting Strings
    */
    public static Vector Split(String text, char[] subStrings)
    {
        // Each delimiter is dropped and each run between delimiters becomes one element; two
        // adjacent delimiters give an empty string, e.g. "a\n\nb" gives "a", "", "b".
        int curPos = findFirstMatch(text, 0, subStrings);
        int prevPos = 0;
        Vector words = new Vector();
        
        while (curPos != -1) {
            words.addElement(text.substring(prevPos, curPos));
            prevPos = curPos + 1;
            curPos = findFirstMatch(text, prevPos, subStrings);
        }
        
        // The tail after the last delimiter is always added, so a trailing "\n" gives a final
        // empty string and empty text gives [""].
        words.addElement(text.substring(prevPos, text.length()));
        return words;
    }
    
    
    /**
* Finds the first match in text of any delimiter from the delimiters array
* starting at position startIndex.
* @param text the text referance
* @param startIndex the start index
* @param subStrings the delimiters
* @return the fist match index
*/
    public static int findFirstMatch(String text, int startIndex, char[] subStrings) {
        // MAX_VALUE means nothing found yet; each delimiter is searched on its own and the
        // smallest index is kept, e.g. "a,b;c" with {';', ','} gives 1.
        int curPos = Integer.MAX_VALUE;
        for(int i = 0 ; i < subStrings.length ; i++){
            int temp = text.indexOf(subStrings[i], startIndex);
            if(temp < curPos && temp != -1)
                curPos = temp;
        }
        if(curPos == Integer.MAX_VALUE)
            curPos = -1;
        return curPos;
    }
    
    public final static String normalizeNewlines(String text) {
        // Only CRLF pairs become '\n'; a lone '\r' is left for Split to treat as its own
        // delimiter. Text with no CRLF is returned as is, without building a buffer.
        int curPos = text.indexOf("\r\n");
        if (curPos != -1) {
            final StringBuffer result = new StringBuffer();
            int startIndex = 0;
            
            while (curPos != -1) {
                if (startIndex < curPos) result.append(text.substring(startIndex, curPos));                
                result.append('\n');
                
                // Skips both characters of the pair.
                startIndex = curPos + 2;
                curPos = text.indexOf("\r\n", startIndex);
            }
            
            if (startIndex < text.length()) result.append(text.substring(startIndex));
            text = result.toString();
        }
        
        
        return text;
    }
    
    public static Vector wrapWords(short fontId, String text, int logicalWidth, boolean wrap) {
        Vector tempLines;
        // The hash is computed and used only when wrapping; splits without wrapping are never
        // cached.
        int hash = 0;
        if (wrap) {
            
            // Chains FNV1a over font, text hash and width, so the same text at another width or in
            // another font gets a different key.
            hash = SuperMath.FNV1a(fontId);            
            hash = SuperMath.FNV1a(hash, text.hashCode());
            hash = SuperMath.FNV1a(hash, logicalWidth);
            if (WordWrapCache.containsKey(hash)) {
                
                tempLines = (Vector ) WordWrapCache.get(hash);
                // A matching key is not enough: the cached first line must also be a prefix of
                // text before the cached Vector is reused.
                if (text.startsWith((String )tempLines.elementAt(0))) return tempLines;
            }
        }
        
        
        tempLines = Split(normalizeNewlines(text), new char[]{
            '\n', '\r'
        });
        
        if (wrap) {

            final Vector brokenLines = new Vector(tempLines.size());
            final Object []brokenLine = new Object[2];
            
            // The usable width shrinks by the margin derived from the 'i' glyph before any line is
            // measured.
            logicalWidth -= getTextFrameMargin(fontId, logicalWidth);
            for (int i = 0; i < tempLines.size(); i++) {
                String line = (String )tempLines.elementAt(i);
                // Empty paragraphs stay as empty lines and skip breakNextLine.
                if (line.length() == 0) {
                    brokenLines.addElement("");
                } else {
                    int offset = 0;
                    // Each call moves past at least one character, so the loop ends; breakNextLine
                    // gives the absolute offset of the next line's first character.
                    while (offset < line.length()) {
                        breakNextLine(line, offset, logicalWidth, fontId, brokenLine);                        
                        brokenLines.addElement((String )brokenLine[BROKEN_LINE_TEXT]);
                        
                        offset = ((Integer )brokenLine[BROKEN_LINE_NEW_OFFSET]).intValue();
                    }
                }
            }
            if (WordWrapCache.size() >= WORD_WRAP_CACHE_LIMIT) {
                WordWrapCache.clear();
            }
            WordWrapCache.put(hash, brokenLines);
            tempLines = brokenLines;
        }
        return tempLines;
    }
    
    
    /**
     * Fills result with the next line starting at textOffset and with the absolute offset that
     * follows it.
     */
    private final static void breakNextLine(final String line, final int textOffset, final int maxWidth, final short fontId, final Object []result) {
        int x;
        // The rest fits: take it all. The new offset becomes line.length(), which ends the
        // caller's loop.
        if (logicalStringWidth(fontId, line, textOffset) <= maxWidth) {
            result[ BROKEN_LINE_TEXT ] = line.substring(textOffset);
            result[ BROKEN_LINE_NEW_OFFSET ] = new Integer(line.length());
        } else {
            // Grows the prefix one character at a time until it is wider than maxWidth, so x ends
            // as the first length that does not fit and x - 1 characters do; the loop stops inside
            // the line because the whole rest was already too wide.
            x = 1;
            while (logicalStringWidth(fontId, line.substring(textOffset, textOffset + x), 0) <= maxWidth) {
                x++;
            }
            
            // Not even one character fits: it is emitted alone anyway so the caller still
            // advances.
            if (x == 1) {
                result[ BROKEN_LINE_TEXT ] = line.substring(textOffset, textOffset + 1);
                result[ BROKEN_LINE_NEW_OFFSET ] = new Integer(textOffset + 1);
            } else {
                // x becomes the absolute index just past the last character that fits, and the
                // scan tests each pair (i - 1, i) from there back toward textOffset, e.g.
                // textOffset 10 and loop x 6 give x = 15, first pair (14, 15).
                x = x + textOffset - 1;
                int i;
                for (i = x; i > textOffset; i--) {
                    final int firstClass = identifyCharacter(line.charAt(i - 1));
                    final int secondClass = identifyCharacter(line.charAt(i));
                    
                    
                    // Breaks after a space or punctuation mark. Whitespace is left off the line
                    // but still passed over, because the next line starts at i.
                    if (firstClass == CHAR_CLASS_PREFERRED_BREAK) {
                        result[ BROKEN_LINE_NEW_OFFSET ] = new Integer(i);
                        if (isWhitespace(line.charAt(i - 1))) {
                            result[ BROKEN_LINE_TEXT ] = line.substring(textOffset, i - 1);
                        } else {
                            result[ BROKEN_LINE_TEXT ] = line.substring(textOffset, i);
                        }
                        return;
                    } else if (secondClass == CHAR_CLASS_PREFERRED_BREAK) {
                        result[ BROKEN_LINE_NEW_OFFSET ] = new Integer(i + 1);
                        if (isWhitespace(line.charAt(i))) {
                            result[ BROKEN_LINE_TEXT ] = line.substring(textOffset, i);
                        } else {
                            result[ BROKEN_LINE_TEXT ] = line.substring(textOffset, i + 1);
                        }
                        return;
                    }
                    
                    
                    
                    
                    // A change of class is a break point, e.g. between a Latin letter and a digit,
                    // or between Latin and CJK text.
                    if (firstClass != secondClass) {
                        result[ BROKEN_LINE_TEXT ] = line.substring(textOffset, i);
                        result[ BROKEN_LINE_NEW_OFFSET ] = new Integer(i);
                        return;
                    }
                    
                    if (canBreakBetween(firstClass, line, i)) {
                        result[ BROKEN_LINE_TEXT ] = line.substring(textOffset, i);
                        result[ BROKEN_LINE_NEW_OFFSET ] = new Integer(i);
                        return;
                    }
                }
                // No break point found: the rest is cut at x - textOffset characters, the count
                // that fit, using the rule for the first character's class. forceBreakBetween's
                // offsets count from the start of the substring.
                forceBreakBetween(identifyCharacter(line.charAt(textOffset)), fontId, line.substring(textOffset), x - textOffset, maxWidth, result);
                
                // Turns the offset from forceBreakBetween, which counts from the substring, into
                // one that counts from the start of line.
                result[ BROKEN_LINE_NEW_OFFSET ] = new Integer(((Integer )result[ BROKEN_LINE_NEW_OFFSET ]).intValue()+textOffset);
            }
        }
    }
    
    /**
     * Receives the class shared by both neighbours. The preferred-break class never arrives here
     * because breakNextLine handles it first; it would throw.
     */
    private static final boolean canBreakBetween(final int charClass, final String line, final int breakPos) {
        switch (charClass) {
            // Runs of Latin letters, or of digits and symbols, stay whole; only CJK may break
            // between characters of the same class.
            case CHAR_CLASS_WESTERN:
                
                
                return false;
            case CHAR_CLASS_NUMBERS_AND_SYMBOLS:
                
                
                return false;
            case CHAR_CLASS_CJK: {
                final char lastChar = line.charAt(breakPos - 1);
                final char firstChar = line.charAt(breakPos);
                // A CJK pair breaks unless both are must-not-separate characters, the left one may
                // not end a line or the right one may not start a line.
                if ((JAPANESE_NO_SEPARATE.indexOf(firstChar) != -1)
                && (JAPANESE_NO_SEPARATE.indexOf(lastChar) != -1)) return false;
                
                if (JAPANESE_NOT_EOL.indexOf(lastChar) != -1) return false;
                if (JAPANESE_NOT_BOL.indexOf(firstChar) != -1) return false;
                
                
                return true;
            }
            default:
                throw new IllegalArgumentException("Unknown char class: " + charClass);
        }
    }
    
    /**
     * breakPos is the number of characters of line that fit within maxLineWidth; the stored offset
     * counts from the start of line.
     */
    private final static void forceBreakBetween(final int charClass, final short fontId, final String line, final int breakPos, final int maxLineWidth, final Object []result) {
        switch (charClass) {
            case CHAR_CLASS_WESTERN: {
                
                int actualBreakPos = breakPos;
                
                String resultString = line.substring(0, actualBreakPos);
                // Shrinks the cut until the prefix plus a hyphen fits, e.g. if "abcde-" is too
                // wide it tries "abcd-".
                while (((logicalStringWidth(fontId, resultString + "-", 0) > maxLineWidth)) && (actualBreakPos > 0)) {
                    actualBreakPos--;
                    resultString = line.substring(0, actualBreakPos);
                }
                
                // Nothing fits even with the hyphen: one character is taken so progress is still
                // made, and the line becomes that character plus a hyphen whatever its width.
                if (actualBreakPos == 0) {
                    actualBreakPos++;
                    resultString += line.substring(0, actualBreakPos);
                }
                
                result[ BROKEN_LINE_TEXT ] = resultString + "-";
                result[ BROKEN_LINE_NEW_OFFSET ] = new Integer(actualBreakPos);
                
                break;
            }
            // Digits and symbols fall through to the CJK case: a plain cut at breakPos with no
            // hyphen.
            case CHAR_CLASS_NUMBERS_AND_SYMBOLS:
                
                
            case CHAR_CLASS_CJK:
                result[ BROKEN_LINE_TEXT ] = line.substring(0, breakPos);
                result[ BROKEN_LINE_NEW_OFFSET ] = new Integer(breakPos);
                break;
            default:
                throw new IllegalArgumentException("Unknown char class: " + charClass);
        }
    }
    
    
    
    /**
     * Tests the Unicode blocks for CJK ideographs, radicals and strokes, Hiragana and Katakana
     * with their extension, and half-width and full-width forms, plus every member of the three
     * Japanese break lists.
     */
    private final static boolean isCJK(char c) {
        return (((c >= 0x4E00) && (c <= 0x9FFF))
        || ((c >= 0x3400) && (c <= 0x4DBF))
        || ((c >= 0xF900) && (c <= 0xFAFF))
        || ((c >= 0x2E80) && (c <= 0x2FDF))
        || ((c >= 0x31C0) && (c <= 0x31EF))
        || ((c >= 0x3040) && (c <= 0x30FF))
        || ((c >= 0x31F0) && (c <= 0x31FF))
        || ((c >= 0xFF00) && (c <= 0xFFEF))
        || ((JAPANESE_NO_SEPARATE.indexOf(c) != -1))
        || ((JAPANESE_NOT_BOL.indexOf(c) != -1))
        || ((JAPANESE_NOT_EOL.indexOf(c) != -1))
        );
    }
    
    
    /**
     * Only these four characters are left off line ends by breakNextLine.
     */
    private final static boolean isWhitespace(char c) {
        return (c == ' ')
        || (c == '\t')
        || (c == '\n')
        || (c == '\r');
    }
    
    /**
     * Order matters: preferred-break characters win over the CJK lists that also hold some of
     * them, and ASCII brackets such as '(' and ']' fall into the CJK class through those lists
     * before the symbol test.
     */
    private final static int identifyCharacter(char c) {
        if ((PREFERED_BREAK_CHARS.indexOf(c) != -1)) return CHAR_CLASS_PREFERRED_BREAK;
        
        if (isCJK(c)) return CHAR_CLASS_CJK;
        
        // The rest of ASCII that is not a letter, such as digits or '+'; everything else,
        // including non-ASCII letters such as accented Latin, is Western.
        if ((c < 127) && (!((c >= 'A') && (c <= 'Z')) && !((c >= 'a') && (c <= 'z')))) return CHAR_CLASS_NUMBERS_AND_SYMBOLS;
        
        return CHAR_CLASS_WESTERN;
    }
    
    
    
    
    /**
     * Width of text from offset to its end. The first character adds its space and offset, the
     * last its width and offset, and each one between only its space; a single character counts
     * space plus offset, and characters missing from the font add nothing. E.g. "abc" = a.space +
     * a.offset + b.space + c.width + c.offset.
     */
    private final static int logicalStringWidth(short fontId, String text, int offset) {
        final IntHashtable fontDescriptor = myLetterDescriptors[ fontId ];
        int width = 0;
        final int textLength = text.length() - offset;
        if (textLength == 0) {
            width = 0;
        } else {
            final int []firstDes = (int [])fontDescriptor.get(text.charAt(offset));
            if (firstDes != null) {
                width += firstDes[ LETTER_SPACE ];
                width += firstDes[ LETTER_OFFSET ];
            }
            if (textLength > 1) {
                final int []lastDes = (int [])fontDescriptor.get(text.charAt(offset + textLength - 1));
                if (lastDes != null) {
                    width += lastDes[ LETTER_WIDTH ];
                    width += lastDes[ LETTER_OFFSET ];
                }
            }
            for (int i = offset + 1; i < offset + textLength - 1; i++) {
                final char currentChar = text.charAt(i);
                final int []currentDes = (int [])fontDescriptor.get(currentChar);
                if (currentDes != null) {
                    width += currentDes[ LETTER_SPACE ];
                }
            }
        }
        return width;
    }
    
    /**
     * Margin from the 'i' metrics: 0 if the width holds at most one 'i' space plus offset, 1 if it
     * also holds that plus one glyph, otherwise half the extra 'i' spaces plus two, rounded up.
     * E.g. offset 1, width 2, space 3, logicalWidth 20: width 4, then 7, count (20 - 7) / 3 + 2 =
     * 6, result 3.
     */
    private final static int getTextFrameMargin(short fontId, int logicalWidth) {
        final int []measureDesc = (int [])myLetterDescriptors[ fontId ].get((int )MARGIN_MEASURE_CHAR);
        int width = measureDesc[ LETTER_SPACE ] + measureDesc[ LETTER_OFFSET ];
        if (logicalWidth <= width) return 0;        
        width += measureDesc[ LETTER_WIDTH ] + measureDesc[ LETTER_OFFSET ];
        if (logicalWidth <= width) return 1;
        
        // The 'i' space is the divisor here, so it must be non-zero.
        int count = ((logicalWidth - width) / measureDesc[ LETTER_SPACE ]);
        
        count += 2;
        return ((count + 1) / 2);
    }
    
    /**
     * Keys the raw rows by character code and keeps offset, width and space in LETTER_* order.
     */
    private final static IntHashtable generateDescriptorHashtable(int [][]desc) {
        final IntHashtable result = new IntHashtable();
        for (int i = 0; i < desc.length; i++) {
            result.put(desc[ i ][ ARRAY_LETTER_DESC_CHAR ], new int[]{
                desc[ i ][ ARRAY_LETTER_DESC_OFFSET ], desc[ i ][ ARRAY_LETTER_DESC_WIDTH ], desc[ i ][ ARRAY_LETTER_DESC_SPACE ]
            });
        }
        return result;
    }
}
