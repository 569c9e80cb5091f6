/*
 * Runs a two-page tutorial of two stacked images, one visible at a time, where a tap advances,
 * Back steps back, and leaving either end returns to "CatalogScreen". showStep is the only place
 * that swaps visibility and sets mCurrentPage, so onMoveToNextStep and onMoveToPreviousStep decide
 * by that page. onResume resets the tap counter and restarts at page 0. exit uses the counter to
 * store whether the tutorial counts as completed.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.inject.Inject;
import com.google.inject.internal.Nullable;

import norrolio.common.mvc.INavigationManager;
import norrolio.gameconsole.services.R;
import norrolio.gameconsole.views.ITutorialView;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class TutorialView extends RoboActivity implements ITutorialView, View.OnClickListener
{
	@InjectView(R.id.tutorial_home_id) @Nullable private ImageView mStep0;
	@InjectView(R.id.tutorial_missionwall_id) @Nullable private ImageView mStep1;

	@Inject
    private INavigationManager mNavigation;
	private final Handler mHandler = new Handler();
	
	private int mCurrentPage;
	/**
	 * Counts taps, not distinct pages; it is reset on every resume and compared in exit.
	 */
	private int mPagesViewed;
	
	private final static int LAST_STEP_PAGE = 1;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.tutorial );

    }
	    
    @Override
    protected void onDestroy() {
    	ImageView iv = (ImageView)findViewById(R.id.tutorial_home_id);
    	iv.getDrawable().setCallback(null);
        iv.setImageBitmap(null);            	
        iv = (ImageView)findViewById(R.id.tutorial_missionwall_id);
    	iv.getDrawable().setCallback(null);
        iv.setImageBitmap(null);            	
    	
    	super.onDestroy();
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	mPagesViewed = 0;
    	mStep0.setOnClickListener(this);
    	mStep1.setOnClickListener(this);
		showStep(0);
    	Ln.d("Tutorial resumed");
    }
	
    //'Back' moves to the previous step in this screen
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = false;
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
            	// On page 0 this exits the tutorial; Back never reaches the superclass.
            	onMoveToPreviousStep();
                handled = true;
                break;
            default:
                break;
        }

        return handled ? true : super.onKeyDown(keyCode, event);
    }  
    
    @Override
	public void onMoveToNextStep()
	{
    	// Counted before the page check, so the tap that leaves page 1 is included.
    	mPagesViewed++;
		
    	if (mCurrentPage == LAST_STEP_PAGE)
    		exit();
		else
			showStep(LAST_STEP_PAGE);
	}
	
	@Override
	public void onMoveToPreviousStep()
	{
		if (mCurrentPage == 0)
			// the user hit 'back' at first page - exit tutorial
			exit();
		else
			showStep(0);
	}

	private void exit()
	{
		// Posted, so the navigation runs after finish() below has already been called.
		mHandler.post(new Runnable (){
			@Override
			public void run() 
			{
				mNavigation.showView(0, "CatalogScreen");
			}			
		});
			
		SharedPreferences prefs = getSharedPreferences("norrolio.gameconsole.tutorial", Context.MODE_PRIVATE);
		// Two taps are the minimum: a tap on page 0 makes 1 and shows page 1, and a tap there
		// makes 2 and exits as completed. Back from page 0 with no taps stores false. Going back
		// and forth also adds to the count, since each tap adds one.
		if (mPagesViewed > 1) 
		{
			// 'remember' that tutorial has been done - do not show it next time
			prefs.edit().putBoolean("norrolio.gameconsole.tutorial.shown", true).commit();
			Ln.d("The tutorial was completed successfully and will not show again");
		}
		else
		{
			// tutorial was not done - make sure it will be shown next time
			prefs.edit().putBoolean("norrolio.gameconsole.tutorial.shown", false).commit();
			Ln.d("The tutoral was not completed and will show again");
		}

		finish();
	}


	private void showStep(int step)
	{
		// Steps other than 0 and 1 change nothing and leave mCurrentPage as it was.
		switch(step)
		{
			case 0:
			{
				mStep1.setVisibility(View.INVISIBLE);
				mStep0.setVisibility(View.VISIBLE);
				mCurrentPage = 0;
				break;
			}
			case 1:
			{
				mStep0.setVisibility(View.INVISIBLE);
				mStep1.setVisibility(View.VISIBLE);
				mCurrentPage = 1;
				break;
			}
		}
	}


	@Override
	public void onClick(View v)
	{
		Ln.d("tutorial tapped");
		onMoveToNextStep();
	}
}
