/*
 * Shows one of two market dialogs, chosen by an integer dialog type in the launch extras, then
 * hands the extras to the controller. The rate-us variant also passes the rate level and a custom
 * font before the controller's onCreate.
 */
package norrolio.gameconsole.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ViewGroup;

import com.google.inject.Inject;

import norrolio.gameconsole.controllers.impl.RedirectToMarketViewControllerImpl;
import norrolio.gameconsole.services.R;
import norrolio.gameconsole.views.IRedirectToMarketView;

import roboguice.inject.InjectView;

public class RedirectToMarketActivity extends BaseActivity {
	public static final String DIALOG_TYPE_KEY = "norrolio.gameconsole.activities.RedirectToMarketActivity.DIALOG_TYPE_KEY";
	public static final String RATE_ME_LEVEL_KEY = "norrolio.gameconsole.activities.RedirectToMarketActivity.RATE_ME_LEVEL_KEY";
	
	/**
	 * Senders pass ordinal(), so RedirectForDownload is 0 and RateUs is 1; reordering the
	 * constants changes what existing senders request.
	 */
	public enum DialogType {
		RedirectForDownload,
		RateUs
	};
	
	@Inject
	private IRedirectToMarketView mView;
	
	@Inject
	private RedirectToMarketViewControllerImpl mController;
	
	@InjectView(android.R.id.content)
	private ViewGroup mRootLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
					
		Bundle extraData = getIntent().getExtras(); 
		// Bundle.getInt returns 0 for a missing key, which selects RedirectForDownload.
		int dialogType = extraData.getInt(DIALOG_TYPE_KEY);
		
		if ( dialogType == DialogType.RedirectForDownload.ordinal()) {
			setContentView(R.layout.redirect_to_market_dialog);	
		} else if (dialogType == DialogType.RateUs.ordinal()) {
			setContentView(R.layout.rate_us_dialog);			
			
			// Set before onCreate so it is in place when the controller starts.
			mController.setRateLevel( extraData.getInt(RATE_ME_LEVEL_KEY) );
			
			mView.setSpecialTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Fawn.ttf"));
		}

		// Child 0 of the content frame is the layout chosen above.
		mView.setRootLayout(mRootLayout.getChildAt(0));
		
		mController.setView(mView);
		mController.setActivityControlProvider(this);
		mController.onCreate(extraData);

	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		mController.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		mController.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		mController.onDestroy();
	}
}
