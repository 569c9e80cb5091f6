/*
 * Shows the award dialog and, when its controller asks, overlays a guided tour on it. The activity
 * wires each injected view to its controller and is the activity-control provider for both. It is
 * also the award controller's guided-tour provider, so that controller can call back into
 * showGuidedTour. Lifecycle callbacks go to the tour controller before the award controller.
 */
package norrolio.gameconsole.activities;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;

import norrolio.gameconsole.controllers.IGTAwardDialogController;
import norrolio.gameconsole.controllers.impl.AwardDialogControllerImpl;
import norrolio.gameconsole.services.R;
import norrolio.gameconsole.views.IAwardDialogView;
import norrolio.gameconsole.views.IGTAwardDialogView;

import roboguice.inject.InjectView;

public class AwardDialogActivity extends BaseActivity implements AwardDialogControllerImpl.IGuidedTourProvider {
	
	public static final int RESULT_MORE_CLICKED = 0x1000;
	
	@Inject
	private IAwardDialogView mView;
	
	@Inject
	private AwardDialogControllerImpl mController;
	
	@Inject
	private IGTAwardDialogController mGTController;
	
	@Inject
	private IGTAwardDialogView mGTView;
	
	@InjectView(android.R.id.content)
	private ViewGroup mRootLayout;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.award_dialog);
		
		// Child 0 of the content frame is the layout set on the line above, so setContentView must
		// run first.
		mView.setRootLayout(mRootLayout.getChildAt(0));
		
		mController.setView(mView);
		mController.setActivityControlProvider(this);
		mController.setGuidedTourProvider(this);
		
		mGTController.setView(mGTView);
		mGTController.setAwardDialogView( mView );
		mGTController.setActivityControlProvider(this);
		
		// The first message may be a level-up that opens the guided tour, so the tour is set up first.
		mController.onCreate(null);
		
		Resources res = getResources();
		mController.setShareText(res.getString(R.string.levelup_share_title),
				  				 res.getString(R.string.levelup_share_subject),
				  				 res.getString(R.string.levelup_share_text),
				  				 res.getString(R.string.market_uri));
	}

	@Override
	public void showGuidedTour() {
		// Inflated without a parent and then appended, so the dialog layout stays at child 0.
		View v = LayoutInflater.from(this).inflate(R.layout.guided_tour_award_dialog_wizard, null );
		
		mRootLayout.addView(v);
		
		// The tour view needs its root before the tour controller's onCreate and startWizard use
		// it.
		mGTView.setRootLayout(v);
		
		
		mGTController.onCreate(null);
		mGTController.startWizard();
	}
	
	@Override
	public void onPause() {
		super.onPause();

		mGTController.onPause();
		mController.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		mGTController.onResume();
		mController.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		mGTController.onDestroy();
		mController.onDestroy();
	}
}
