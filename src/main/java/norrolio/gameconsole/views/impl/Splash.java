/*
 * Shows a splash layout and, 3000 ms after each start, navigates to the "CatalogScreen" view and
 * closes itself. onStart starts a CountDownTimer whose onFinish posts mNext to mHandler, and
 * onStop cancels that timer. Leaving before the countdown ends therefore skips navigation, and the
 * next start runs a full new countdown. onStart also reports an analytics event when the launching
 * intent marks a click on the last notification, and the Back key is swallowed throughout.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.google.inject.Inject;

import norrolio.common.mvc.INavigationManager;
import norrolio.common.notifications.provider.NotificationData;
import norrolio.gameconsole.activities.BaseActivity;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.R;
import norrolio.gameconsole.sync.NotificationSyncAdapter.PrefKeys;

import roboguice.activity.RoboActivity;
import roboguice.util.Ln;

public class Splash extends BaseActivity {
    @Inject
    private INavigationManager mNavigation;
	/**
	 * Bound to the thread that builds the activity; mNext is posted through it rather than run
	 * directly inside the timer callback.
	 */
	private final Handler mHandler = new Handler();

	@Inject 
	private Context mContext;
	
	/**
	 * Used as both the countdown length and its tick interval; only onFinish does any work.
	 */
	private final static int ANIMATION_LENGTH = 3000;
	private CountDownTimer mTimer;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ln.v("Splash created");
        
        try {
            setContentView(R.layout.splash);
        }
        catch(Exception e) {
            Ln.e(e, "could not set content");
        }

        mPolyAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_animation_infinite);
    }
    
    @Override
    protected void onDestroy() {
    	ImageView iv = (ImageView)findViewById(R.id.SplashView);
    	// Clearing the drawable's callback drops its reference back to the view before the
    	// activity goes away.
    	iv.getDrawable().setCallback(null);
        iv.setImageBitmap(null);            	
    	
    	super.onDestroy();
    }
    
    //disable 'Back' in this screen
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = false;
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                handled = true;
                break;
            default:
                break;
        }

        return handled ? true : super.onKeyDown(keyCode, event);
    }    
    
    @Override
    protected void onStart() {
    	Ln.v("Splash start");
    	super.onStart();
    	Ln.v("Splash: Starting countdown from %dms...", ANIMATION_LENGTH);
    	// Stored so onStop can cancel it; each start creates a new timer.
    	mTimer = new CountDownTimer(ANIMATION_LENGTH, ANIMATION_LENGTH) {
    	     public void onTick(long millisUntilFinished) {
    	     }
    	     public void onFinish() {
    	    	 Ln.v("Splash countdown ended - continue...");
    	    	 mHandler.post(mNext);
    	     }
    	}.start();
		
		
    	// Track Notification Clicks
        try 
        {
        	// A missing notification resource throws NotFoundException, which is logged below and
        	// skips tracking.
        	if (mContext.getResources().getBoolean(R.Boolean.enable_notifications)){ // test if notifications enabled
		        boolean userClicked = getIntent().getBooleanExtra(PrefKeys.USER_CLICKED_LAST_NOTIFICATION, false);
		        if (userClicked) 
		        {
		        	// Defaults to SEGMENT_NONE when nothing was stored, which the next check
		        	// rejects.
		        	int notifiedSegment = getSharedPreferences(PrefKeys.NOTIFICATION_SYNC_STORE, Context.MODE_PRIVATE).getInt(PrefKeys.NOTIFIED_SEGMENT, PrefKeys.SEGMENT_NONE);
		        	// The stored index must be a valid Segment ordinal other than SEGMENT_NONE:
		        	// with three segments, 0 to 2 pass, while 3 or a negative value is dropped.
		        	if (notifiedSegment >= 0 && notifiedSegment < NotificationData.Segment.values().length && notifiedSegment != PrefKeys.SEGMENT_NONE){
			        	NotificationData.Segment seg = NotificationData.Segment.values()[notifiedSegment];
			        	//send analytics event
			            ((RoboActivity)mContext).getInjector().getInstance(IAnalyticsManager.class).NotificationClicked(seg);
		        	}
		        }
        	}
        } 
        catch (Resources.NotFoundException e) 
        {
        	Ln.w("Could not find some notification data");
		}  
    }
    
    @Override
    protected void onStop() {
    	mTimer.cancel();
    	super.onStop();
    }
    
    final Runnable mNext = new Runnable (){
		@Override
		public void run() {
			mNavigation.showView(Splash.this, 0, "CatalogScreen");
			Splash.this.close();
		}
	};
    
    
	AnimationDrawable mAnimation;
    Animation mPolyAnimation;
}
