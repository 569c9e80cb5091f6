/*
 * Android surface view that hosts the game: it drives the GLGraphicsEx singleton's surface
 * lifecycle, starts the game logic on the first surface creation, and feeds that logic touch and
 * key input. Surface callbacks pass created, resized and destroyed events to the graphics object,
 * and size changes and touches reach the logic only after it exists. Touches go through a
 * dispatcher chosen once by platform level, which maps screen coordinates into the shared
 * Defines.TransformedCoords array before calling the logic's pointer methods. Back and Menu keys
 * steer the game's menus through BasicCanvas.Canvas.
 */
package platforms.Android;

import LorlaTro.BasicCanvas;
import LorlaTro.tools.Defines;

import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class Canvas extends SurfaceView implements SurfaceHolder.Callback
{
    private BasicCanvas mLogic;
    private SurfaceHolder mHolder;   
    private GLGraphicsEx mGraphics;
    
    private boolean mIsTracking = false;

    private TouchDispatcher mTouchDispatcher;
    
    /**
     * Lets the constructor pick single-touch or multi-touch handling once, so onTouchEvent needs
     * no version check per event.
     */
    private abstract class TouchDispatcher {
        public abstract void onTouchEvent(MotionEvent ev);
    }
    
    private class CupcakeTouchDispatcher extends TouchDispatcher {

		@Override
		public void onTouchEvent(MotionEvent event) {          
	        // Converts first because every branch reads the result from the shared
	        // Defines.TransformedCoords array; every touch is reported as pointer 0.
	        Defines.screenToInternal((int) event.getX(), (int) event.getY(),0,0);
	        switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN: 
	                mLogic.pointerPressed(Defines.TransformedCoords[0],
	                        Defines.TransformedCoords[1], 0);
	                break;
	            case MotionEvent.ACTION_UP: 
	                mLogic.pointerReleased(Defines.TransformedCoords[0],
	                        Defines.TransformedCoords[1], 0);
	                break;
	            case MotionEvent.ACTION_MOVE:
	            	mLogic.pointerDragged(Defines.TransformedCoords[0],
	                        Defines.TransformedCoords[1], 0);
	                break;
	        }
			
		}
    }
    
    private class EclairTouchDispatcher extends TouchDispatcher {
		@Override
		public void onTouchEvent(MotionEvent event) {
			int pointerCount = event.getPointerCount();
			// The pointer index sits in the action's high byte: for action 0x0105 the index is 1
			// and the masked action is 5, ACTION_POINTER_DOWN, so the second finger's press is
			// reported with its own id.
			int ptrIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK)
			        >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			int ptrId = event.getPointerId(ptrIndex);
			int action = event.getAction() & MotionEvent.ACTION_MASK; 
			switch (action) {
	            case MotionEvent.ACTION_DOWN:
	            case MotionEvent.ACTION_POINTER_DOWN: 
	            	Defines.screenToInternal((int) event.getX(ptrIndex),
	            			(int) event.getY(ptrIndex), 0, 0);
	                mLogic.pointerPressed(Defines.TransformedCoords[0],
	                        Defines.TransformedCoords[1], ptrId);
	                break;
	            case MotionEvent.ACTION_UP:
	            case MotionEvent.ACTION_POINTER_UP: 
	                Defines.screenToInternal((int) event.getX(ptrIndex),
	                		(int) event.getY(ptrIndex), 0, 0);
	                mLogic.pointerReleased(Defines.TransformedCoords[0],
	                        Defines.TransformedCoords[1], ptrId);
	                break;
	            case MotionEvent.ACTION_MOVE:
	            	// A move event carries all active pointers, so each is converted and reported
	            	// with its own id rather than only the indexed one.
	            	for (int i = 0; i < pointerCount; i++) {
	            		Defines.screenToInternal((int) event.getX(i),
	                    		(int) event.getY(i), 0, 0);
	            		mLogic.pointerDragged(Defines.TransformedCoords[0],
	            				Defines.TransformedCoords[1], event.getPointerId(i));
	            	}
	                break;
	        }			
		}
    }

    private Context mContext;
    private boolean mStarted;    
    
    public Canvas(Context context) 
    {
        super(context);
        mContext = context;
        createTouchDispatcher();
        init();
        // Focus is needed for this view to receive onKeyDown.
        setFocusableInTouchMode(true);
        requestFocus();
    }
    
    private void createTouchDispatcher() {
    	// Build.VERSION.SDK is a string and is parsed here; levels below 7 get the single-touch
    	// dispatcher.
    	if (Integer.parseInt(Build.VERSION.SDK) < 7)
    		// using legacy single-touch support for older devices
            mTouchDispatcher = new CupcakeTouchDispatcher();
    	else
    		// using multi-touch
    		mTouchDispatcher = new EclairTouchDispatcher();
    }
    
    private void init()
    {
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
        mGraphics = GLGraphicsEx.getInstance();
        // Called before any surface exists, the same call that surfaceDestroyed makes.
        mGraphics.onSurfaceDestroyed();
    }
    
    public void onSizeChanged() {
    	// Copies the game's static screen offsets into the graphics object; only the values
    	// present at call time are taken.
    	mGraphics.DrawOffsetX = BasicCanvas.ScreenDrawingOffsetX;
    	mGraphics.DrawOffsetY = BasicCanvas.ScreenDrawingOffsetY;
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    	mGraphics.onResize(w, h);
    	// Before the first surfaceCreated there is no logic, so only the graphics object learns
    	// the size.
    	if(mLogic != null)
    		mLogic.sizeChanged(w,h);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mGraphics.onSurfaceCreated();     
        // Graphics are told about every new surface, but the logic is set up and started only
        // once; later surfaces reuse the running logic.
        if (!mStarted) {
        	BasicCanvas.init(this); 
	        mLogic = BasicCanvas.getInstance();
	        mLogic.start();
	        
	        mStarted = true;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {        
        mGraphics.onSurfaceDestroyed();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Starts true, so Back and Menu are consumed even when no game instance exists; only the
        // default branch hands keys to the superclass.
        boolean handled = true;
        switch (keyCode) 
        {
        case KeyEvent.KEYCODE_BACK: 
        	{
        		if (BasicCanvas.getInstance() != null)
        		{
            		//back has been pressed - depending on the current state we will do the following:
            		//main menu - quit the game
            		//user screen - go back
            		//in game menu - hide it
            		//in game - show the in game menu
        			if (BasicCanvas.Canvas.isDefaultMainMenuVisible())
        				BasicCanvas.Canvas.triggerExitCommand();
            		else if (BasicCanvas.Canvas.isUserScreenVisible())
        				BasicCanvas.Canvas.triggerBackCommand();
        			else if (BasicCanvas.Canvas.isIngameMenuVisible())
        				BasicCanvas.Canvas.hideInGameMenu();
        			else
        				BasicCanvas.Canvas.showInGameMenu();
        		}
            }
            break;
        case KeyEvent.KEYCODE_MENU:
        	{
        		if (BasicCanvas.getInstance() != null)
        		{
        			if (BasicCanvas.Canvas.isIngameMenuVisible())
        				BasicCanvas.Canvas.hideInGameMenu();
        			else
        				BasicCanvas.Canvas.showInGameMenu();
        		}
        	}
        break;
        default:
        	handled = false;
        }
        return handled ? true : super.onKeyDown(keyCode, event);
    }
    
    public void clearScreen() {
    	// intentionally does nothing
    }
    
    public void flushGraphics() {
        mGraphics.flushGraphics();
    }
    
    public GraphicsEx getBackbufferGraphics(){
        return mGraphics;
    }
    
    public void setViewPort(int x, int y, int w, int h)
    {
        mGraphics.setViewPort(x, y, w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Touches that arrive before the logic starts are consumed and dropped.
    	if (mLogic != null)
    		mTouchDispatcher.onTouchEvent(event);
        return true;
    }

    public void handleGraphicsEvents() {
        // Passes this view's holder so the graphics object updates its GL state against the
        // current surface.
        mGraphics.updateGLState(this.getHolder());
    }

    public boolean isRendererReady() {
        return mGraphics.isGLReady();
    }
    
    public void onPause() {
        mGraphics.onPause();
    }
    
    public void onResume() {
        mGraphics.onResume();
    }
}
