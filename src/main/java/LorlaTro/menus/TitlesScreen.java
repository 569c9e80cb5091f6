package LorlaTro.menus;

import LorlaTro.AbstractCanvas;
import LorlaTro.tools.Command;
import LorlaTro.tools.CommandListener;

import platforms.Android.GraphicsEx;
import platforms.base.GraphicFont;
import platforms.base.ResourceManager;

/**
 * Shows a list of title strings in a clipped box, either scrolling upward on its own or paged and
 * dragged by the user; the back command pops this screen.
 */
public class TitlesScreen extends BasicScreen implements CommandListener
{
   private static final int CONST_ADVANCEMENT_RATE = 20;
   private static final int CONST_FILL_COLOR = 0x000000;

   /**
    * This constant describes the spacing between the lines of text
    */
   final int CONST_LINES_GAP = myFont.getHeight() / 4;

   /**
    * This constant describes the height of one line
    */
   final int CONST_LINE_HEIGHT = myFont.getHeight();
   /**
    * This constant describes the spacing from the edge of the screen
    */
   final int CONST_TITLES_BORDER = CONST_LINE_HEIGHT + CONST_LINES_GAP; 
   /**
    * This variable describes the spacing from the top of the text to the top of 
    * the screen
    * Note that it equals CONST_TITLES_BORDER, excluding for instances where the 
    * top of the text is not at the top of the screen
    */
   public int myTopTextSpacing = CONST_TITLES_BORDER;
   /**
    * This variable describes the spacing from the bottom of the text to the bottom 
    * of the screen
    * Note that it equals CONST_TITLES_BORDER, excluding for instances where the 
    * bottom of the text is not at the bottom of the screen
    */

   public int myBottomTextSpacing = CONST_TITLES_BORDER;
   private Command myCmdBack = new Command(ResourceManager.Strings[274], Command.BACK);

   /* Default scroll rectangle height (recalculated in the cotr). */
   private int mScrollRectHeight = 20;

   /** The scroll rectangle width. */
   private final int mScrollRectWidth = 4;

   /** Boolean that controls if the scrolling rectangle should be shown. */
   private boolean myShowScroller = false;

   /** Last touch-pad y reference in pixels.
    * -1 means that the value is invalid */
   int myPrevTouchY = -1;

   private String[] myStrings; 
   private boolean myAutoScroll;
   private int myTextBoxHeight;
   private int myTextHeight;
   private int myImageY;
   private long myAdvancementRemainder;
   private int[] myCursorPoints;
   private int myTextBoxWidth;
   int myTextAlignment;
   private final int myNumberOfPages;
   private int myCurrentPage;
   private int myCurrentIndex;
      
   /**
    * titleList must be non-null and its total wrapped height nonzero, because that height is used
    * as a divisor when sizing the scroller.
    */
   public TitlesScreen(int x, int y, int width, int height, 
         String[] titleList, 
         AbstractCanvas canvas, 
         GraphicFont font, 
         boolean autoScroll)
   {
      super(x, y, width, height, 7, canvas, font);
      myStrings = titleList; 
      myAutoScroll = autoScroll;
      setLeftCommand(myCmdBack);
      myTextBoxWidth = getWidth();
      // Zeroed before the box height is computed, so the box is getHeight() minus only the bottom
      // border.
      myTopTextSpacing = 0;
      // Narrowed by the scroller width so wrapped text never runs under the scroll rectangle.
      myTextBoxWidth -= mScrollRectWidth;
      myTextBoxHeight = getHeight() - (myTopTextSpacing + myBottomTextSpacing);
      for (int i = 0; i < myStrings.length; i++)
         myTextHeight += myFont.stringHeight(myStrings[i], 0, myTextBoxWidth);

      // Must run after myTextHeight and myTextBoxHeight are known, since scrollText clamps against
      // both.
      initRuntime();
      setCommandListener(this);
      setFillColor(CONST_FILL_COLOR); 
      setShouldFillScreen(true);
      myTextAlignment = autoScroll ? GraphicFont.ALIGN_CENTER : GraphicFont.ALIGN_LEFT;

      if (!autoScroll)
      {
         // Upward triangle centred in the top border strip; e.g. font height 20 gives border 25,
         // triHeight 10, triY 7, points (w/2,7), (w/2-5,17), (w/2+5,17).
         int triHeight = CONST_TITLES_BORDER * 2 / 5;
         int triWidth = triHeight;
         int triX = getWidth() / 2;
         int triY = (CONST_TITLES_BORDER - triHeight) / 2;

         myCursorPoints = 
         new int[] {triX, triY, 
               triX - triWidth / 2, triY + triHeight, 
               triWidth / 2 + triX, triY + triHeight };


      }
      // Page count is rounded up, e.g. text 250 in a 100 box gives 2 + 1 = 3 pages.
      myNumberOfPages = myTextHeight / myTextBoxHeight + ((myTextHeight % myTextBoxHeight) !=0 ? 1 : 0 );
      myCurrentPage = 1;

      //Calculate the scrolling rectangle height (according to ratio between
      // server screen height and full list height)
      mScrollRectHeight = Math.max(myFont.getHeight() * 2, (myTextBoxHeight * myTextBoxHeight)/myTextHeight);
   }
   
   /** Returns true if there is no titles messages to display. */
   public final boolean isEmpty() {
      return (myStrings == null || 
              myStrings.length == 0 || 
              (myStrings.length == 1 && myStrings[0].length() == 0));
   }
   
   /**
    * Auto-scroll starts a third of the way down so the text rolls in; manual mode starts at the
    * top. scrollText(0) applies the clamps and page number.
    */
   public final void initRuntime()
   {
     if (myAutoScroll)
       myImageY = getHeight() / 3;
     else
       myImageY = myTopTextSpacing;
     myCurrentIndex = 0;
     myAdvancementRemainder = 0;
     scrollText(0);

   }

   @Override
   public final void doLogic(long timeElapsed) {
      if (myAutoScroll) {
         // avoid additional unneccessary movement when Canvas suspends
         if (timeElapsed > 100)
         {
            // Caps one frame at 100 ms, so a resumed canvas moves the text at most 2 pixels.
            timeElapsed = 100;
         }
         // move CONST_ADVANCEMENT_RATE pixels every second
         // keep the remainder in mind for next frame
         long advancement = CONST_ADVANCEMENT_RATE * timeElapsed + myAdvancementRemainder;
         myAdvancementRemainder = advancement % 1000; 
         scrollText(advancement / 1000);
      }
   }

   @Override
   protected final void handleKeyState(int keyState) {
      if (!myAutoScroll) {
         int reverseDirection = -1;
         // Each key press moves one full box height; this mask moves the text down, toward its
         // start.
         if ((keyState & 0x140) != 0) {
            scrollText(myTextBoxHeight * reverseDirection);
         } else if ((keyState & 2) != 0) {
            scrollText(-myTextBoxHeight * reverseDirection);
         }
      }
   }
   
   @Override
   protected final void handlePointerState(int x, int y, boolean isRelease) {
      if (isRelease) {
         myShowScroller = false;
         myPrevTouchY = -1;
      } else {
         myShowScroller = true;
         
         // The first touch only records y; later moves scroll by the drag distance so the text
         // follows the finger.
         if (myPrevTouchY == -1) {
            myPrevTouchY = y;
         } else {
            scrollText(myPrevTouchY - y);
            myPrevTouchY = y;
         }
      } 
   }

   /**
    * Positive advancement moves the text up. Auto mode wraps to just above the bottom border once
    * the last pixel has left the top; manual mode clamps so neither the top nor the bottom of the
    * text leaves the box.
    */
   private final void scrollText(long advancement)
   {  
     myImageY -= advancement;
     if (myAutoScroll)
     {
       // in auto scroll mode, we want the last pixel of the string to be scrolled off-screen
       if (-myImageY + myTopTextSpacing >= myTextHeight) {
         myImageY = getHeight() - CONST_TITLES_BORDER;
       }
     }
     else
     {
       if (myImageY > myTopTextSpacing) {
         myImageY = myTopTextSpacing;
       } else if ((myTextHeight - (-myImageY)) < myTextBoxHeight) //if the bottom of the text is higher that the bottom of the textbox
       {
         //if there are enough lines to fill the screen
         if (myTextHeight > myTextBoxHeight)
         {
           myImageY = -(myTextHeight - myTextBoxHeight);
         }
         else
         {
           myImageY = 0; //point the text to the top of screen
         }
       }
     }
     // E.g. border 25, box 100, myImageY -180 gives (25 + 180) / 100 + 1 = 3.
     myCurrentPage = (CONST_TITLES_BORDER - myImageY) / myTextBoxHeight + 1; 
   }
   
   @Override
   public final void paint(GraphicsEx g) {
      if (isVisible()) {
         //draw screen as usual
         super.paint(g);
         if (!myAutoScroll)
         {
            // Requiring text taller than the box also keeps the divisor below nonzero.
            if (myShowScroller && myTextHeight > myTextBoxHeight) {
               g.setColor(GraphicFont.menuColor);
               
               // draw the Scroll rectangle
               // create proportionally scroller location, to make it fit smaller than
               // the actual screen size
               int rectY = - myImageY * (myTextBoxHeight - mScrollRectHeight)
                                      / (myTextHeight - myTextBoxHeight);
                                      g.fillRect( AbstractCanvas.InternalWidth - mScrollRectWidth, rectY,
                     mScrollRectWidth, mScrollRectHeight);
            }
         }
         
         // The caller's clip is saved here and restored after drawing so later painting is not
         // limited to the text box.
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         
         g.setClip(getX(), getY() + myTopTextSpacing, myTextBoxWidth, myTextBoxHeight);
         
         g.setColor(CONST_FILL_COLOR);
         g.fillRect(0, 0, myTextBoxWidth, myTextBoxHeight);
         
         g.setColor(0xFFFFFF);
         String currentStr;
         int y = 0;
         for (int i = 0; i < myStrings.length; i++)
         {
           currentStr = myStrings[i];
           //pack and draw the text
           myFont.draw(g, currentStr, 0, myImageY + y, myTextBoxWidth, myTextBoxHeight, myTextAlignment, true);
           // Each string advances by its wrapped height, as myTextHeight counts it.
           y += myFont.stringHeight(currentStr, 0, myTextBoxWidth);
         }
         
         g.setClip(clipX, clipY, clipWidth, clipHeight);
         
         // The triangle appears only while text is scrolled above the box top. It is drawn after
         // the text box, whose background would cover it.
         if (!myAutoScroll && myImageY < myTopTextSpacing) {
            g.setColor(GraphicFont.menuColor);
            g.fillTriangle(myCursorPoints[0], myCursorPoints[1], 
                  myCursorPoints[2], myCursorPoints[3], 
                  myCursorPoints[4], myCursorPoints[5]);
         }
      }
   }

   @Override
   public void commandAction(Command cmd, Object t) { 
      if (cmd == myCmdBack) {
         getCanvas().popScreen(); 
      }
   }
}
