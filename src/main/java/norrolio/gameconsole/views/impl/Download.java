/*
 * Download screen activity that shows a spinning loader and a progress bar, with the
 * DownloadController feeding it through showProgress. Each update stores the percentage and posts
 * a runnable to a handler that redraws the bar and label. Pausing the activity and pressing Cancel
 * both call the controller's cancelClicked.
 */
package norrolio.gameconsole.views.impl;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.inject.Inject;

import norrolio.gameconsole.activities.BaseActivity;
import norrolio.gameconsole.controllers.DownloadController;
import norrolio.gameconsole.services.R;
import norrolio.gameconsole.views.IDownloadView;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class Download extends BaseActivity implements IDownloadView, View.OnClickListener {
	/**
	 * The Handler binds to the looper of the thread that creates the activity, which is the main
	 * thread, so the posted updates touch views there.
	 */
	private final Handler mHandler = new Handler();

	@Inject
	private DownloadController mController;

	@InjectView(R.id.ex_progress_bar)
    private ProgressBar mProgressBar;
	
	@InjectView(R.id.MBLeft)
	private TextView mMBLeft;
	
	/**
	 * Written by showProgress and read by the posted runnable. Only the latest value is kept, so
	 * several pending posts all draw the newest percentage.
	 */
	private int mPercentDone = 0;
	
    @InjectView(R.id.download_loading)
	private ImageView mDownloadLoading;
	
	@InjectView(R.id.btnCancel)
	private ImageButton mCancelBtn;

	Animation mPolyAnimation;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The injected view fields are used only after the layout is set.
		setContentView(R.layout.download);
		
		mCancelBtn.setOnClickListener(this);
		
		// The view is attached before OnInit, so progress reported during init already has a
		// target.
		mController.setView(this);
		mController.OnInit();
		
		// Load the endlessly rotating loading animation
		mPolyAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_animation_infinite);
    	
        mDownloadLoading.startAnimation(mPolyAnimation);
        
        mProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.download_progress_bar));

	}
	
	@Override
    protected void onPause() {
        // cancelClicked runs on every pause, including rotation or another activity covering this
        // one.
        super.onPause();
        Ln.v("Pause event received");
        mController.cancelClicked();
    }
	
	@Override
    public void showProgress(int percentDone, float MBLeft) {
		// MBLeft is ignored; the label shows the percentage instead, so 42 is drawn as "42%".
		mPercentDone = percentDone;
		mHandler.post(mUpdateResults);
    }
	
	final Runnable mUpdateResults = new Runnable() {
        public void run() {
            mProgressBar.setProgress(mPercentDone);
            mMBLeft.setText((new StringBuilder(String.format("%d", mPercentDone))).append("%").toString());
        }
    };

	   @Override
	   public void onClick(View v) {

		   // Every click on this listener comes from the Cancel button, the only view it is
		   // registered on.
		   mController.cancelClicked();
	   }
	   
}
