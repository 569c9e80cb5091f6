/*
 * Runs the guided tour screens laid over the award dialog. Once startWizard sets the running flag,
 * a Handler message advances the screens every mFlipInterval milliseconds (10 seconds by default).
 * Every advance, timed or manual, reschedules the next flip unless the "more" screen has been
 * reached. It also updates the award dialog underneath: the dialog is visible with only More on
 * that screen, and invisible with More, Share and Close otherwise. Back asks for confirmation,
 * restores the full award dialog and tears the tour down; onDestroy clears the running flag and
 * releases the web view.
 */
package norrolio.gameconsole.controllers.impl;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.google.inject.Inject;

import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.controllers.IGTAwardDialogController;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IGuidedTourManager;
import norrolio.gameconsole.services.R;
import norrolio.gameconsole.views.IAwardDialogView;
import norrolio.gameconsole.views.IGTAwardDialogView;

import roboguice.util.Ln;

public class GTAwardDialogControllerImpl implements IGTAwardDialogController, IGTAwardDialogView.Listener  {

	/**
	 * The `what` code of the timed flip message sent to mHandler.
	 */
	private final int FLIP_MSG = 1;
	private static final int DEFAULT_SCREEN_INTERVAL = 10000;
	private IGTAwardDialogView mView;
	private IAwardDialogView mAwardDlgView;
	private ActivityControlProvider mProvider;
	@Inject IGuidedTourManager mManager;
	private boolean mRunning = false;
	private int mFlipInterval = DEFAULT_SCREEN_INTERVAL;
    private final Handler mHandler;
    private Context mContext;

    IAnalyticsManager mAnalyticsManager;
    
    @Inject
    public GTAwardDialogControllerImpl(final Context context, IAnalyticsManager analyticsManager){
        super();
        // The no-argument Handler binds to the looper of the thread that constructs this
        // controller, so flips run on that thread.
        mHandler = new Handler(){
        	@Override
        	public void handleMessage(Message msg){
        		switch(msg.what){
	        		case FLIP_MSG:{
	        			// Flips arriving after onDestroy has cleared mRunning are ignored.
	        			if(mRunning){
	        				onNextClicked();
	        				Ln.v("Got FLIP_MSG");
                            // Only a timed flip onto the "more" screen records the tutorial end
                            // event; a manual next does not.
                            if(mView.getCurrentViewIndex() == IGTAwardDialogView.MORE_SCREEN_INDEX)
                                mAnalyticsManager.tutorial(2,"end");
	        			}
	        			break;
	        		}
        		}
        	}

        };
        mContext = context;
        mAnalyticsManager = analyticsManager;
    }
    
	@Override
	public void setView(IGTAwardDialogView view) {
		mView = view;
        // Removing before adding keeps a repeated setView call from registering this listener
        // twice.
        mView.removeListener(this);
        mView.addListener(this);
	}

	@Override
	public void setAwardDialogView(IAwardDialogView awardDlgView) {
		mAwardDlgView = awardDlgView;
	}

	@Override
	public void setActivityControlProvider(ActivityControlProvider provider) {
		mProvider = provider;
	}

	@Override
	public void onWizardCompleted() {
		Ln.v("wizard completed - closing guided tour");
	}

	@Override
	public void onNextClicked() {
		if(mView != null){
			mView.showNext();
            // Dropping the pending flip restarts the countdown after a manual next. It also means
            // no flip is scheduled once the "more" screen is shown.
            mHandler.removeMessages(FLIP_MSG);
		 if (mView.getCurrentViewIndex() != IGTAwardDialogView.MORE_SCREEN_INDEX){
			Message msg = mHandler.obtainMessage(FLIP_MSG);
			mHandler.sendMessageDelayed(msg, mFlipInterval);
		 }
		
			updateAwardDialogState();
		}
	}

	private void updateAwardDialogState() {
		int index = mView.getCurrentViewIndex();
		// For example, on MORE_SCREEN_INDEX the dialog is VISIBLE with buttons MORE only; on any
		// other index it is INVISIBLE with MORE, SHARE and CLOSE.
		int visibility = index == IGTAwardDialogView.MORE_SCREEN_INDEX ? View.VISIBLE : View.INVISIBLE;
		int ADButtonState = IAwardDialogView.MORE;
		if(index != IGTAwardDialogView.MORE_SCREEN_INDEX){
			ADButtonState = ADButtonState | IAwardDialogView.SHARE | IAwardDialogView.CLOSE;
		}
		if(mAwardDlgView != null){
			mAwardDlgView.setVisibility(visibility);
			mAwardDlgView.setAwardDialogButtonState(ADButtonState);
		}
	}

	@Override
	public void onBackClicked() {
		Ln.v("back click from welcome tutorial");
		String titleText = mContext.getString(R.string.gt_back_prompt_title);
		String bodyText = mContext.getString(R.string.gt_back_prompt_body);
		mView.showYesNoMessage(titleText, bodyText, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Ln.v("leaving tutorai");
				mAnalyticsManager.tutorial(2,"abort");
				if(mAwardDlgView != null){
					mAwardDlgView.setVisibility(View.VISIBLE);
					// On leaving, the award dialog is shown again with all three buttons, whatever
					// screen the tour was on.
					mAwardDlgView.setAwardDialogButtonState(IAwardDialogView.MORE | IAwardDialogView.SHARE | IAwardDialogView.CLOSE);
				}
				closeView();
			}
			
		}, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Ln.v("tutorial leave canceld");
			}
		}, true);
		
	}

	private void closeView() {
		Ln.v("closing view");
		mView.removeFromParent();
		// A flip still pending in the handler is delivered later but finds mRunning false.
		onDestroy();
	}

	@Override
	public void onCreate(Bundle creationArgs) {
        mAnalyticsManager.tutorial(2,"start");
	}

	@Override
	public void onResume() {
		
	}

	@Override
	public void onPause() {
		
	}

	@Override
	public void onDestroy() {
        if(mView != null){
        	mView.removeListener(this);        
        }
		mRunning = false;
		mView = null;
		mProvider = null;
		// mManager is field-injected, so injection must have happened before onDestroy runs.
		mManager.releaseWebView();		
	}

	@Override
	public void startWizard() {
		Ln.v("award wizard started");
		mRunning  = true;
		// Sets the award dialog for the screen currently shown before the first timed flip is
		// queued.
		updateAwardDialogState();
        Message msg = mHandler.obtainMessage(FLIP_MSG);
        mHandler.sendMessageDelayed(msg, mFlipInterval);
		
	}
	
}
