/*
 * Controls the welcome guided tour view. Next advances screens. Back asks yes/no, and on yes
 * records the abort and closes. The demo-game action looks up a fixed external id in the local app
 * repository, launches it if found and closes the tour whatever the outcome. Closing removes the
 * view from its parent and calls onDestroy, which unregisters the listener and releases the web
 * view through the injected guided tour manager.
 */
package norrolio.gameconsole.controllers.impl;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.inject.Inject;

import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.controllers.IGTWelcomeViewController;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IGuidedTourManager;
import norrolio.gameconsole.services.R;
import norrolio.gameconsole.views.IGTWelcomeView;

import roboguice.util.Ln;

public class GTWelcomeViewControllerImpl implements IGTWelcomeViewController, IGTWelcomeView.Listener {

	private IGTWelcomeView mView;
	IAnalyticsManager mAnalyticsManager;
	private IAppManager mAppManager;
	private ActivityControlProvider myProvider;
	@Inject IGuidedTourManager mManager;
    private Context mContext;
	
	@Inject
	public GTWelcomeViewControllerImpl(IAppManager appManager, IAnalyticsManager analyticsManager, Context context){
		mAppManager = appManager;
        mContext = context;
        mAnalyticsManager = analyticsManager;
	}
	
	@Override
	public void setView(IGTWelcomeView view) {
		mView = view;
        // Removing before adding keeps a repeated setView call from registering this listener
        // twice.
        mView.removeListener(this);        
		mView.addListener(this);
	}

	@Override
	public void onNextClicked() {
		Ln.v("Next clicked - showing next view");
		mView.showNext();
	}

	@Override
	public void onBackClicked() {
		Ln.v("Back clicked on welcome wizard");
		String titleText = mContext.getString(R.string.gt_back_prompt_title);
		String bodyText = mContext.getString(R.string.gt_back_prompt_body);
		mView.showYesNoMessage(titleText, bodyText, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
                // Records the abort for tutorial 1 before the view is torn down.
                mAnalyticsManager.tutorial(1, "abort");
				Ln.v("Leaving welcome tutorial");
				closeView();				
			}
			
		}, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Ln.d("Back click canceled on welcome wizard");
			}
		}, true);

	}

	@Override
	public void onDemoGameLaunched() {
		// Any exception from the lookup or the launch is logged; the finally block closes the tour
		// in every case.
		try{
			Application toLaunch = mAppManager.getLocalRepository().getByExternalId("dalrodex.norrolio.gameconsole.com");
			if(toLaunch != null){
				mAppManager.launchApp(toLaunch);
			}
			else{
				Ln.e("Could not find demo app with external id %s" ,"dalrodex.norrolio.gameconsole.com");
			}
		}
		catch(Exception e){
			Ln.e(e, "Error launching demo app during guided tour");
		}
		finally{
			closeView();			
		}
	}

	private void closeView() {
		Ln.v("closing view");
        // mView is null once onDestroy has run, so closeView can be called after teardown.
        if(mView != null){
            mView.removeFromParent();
        }
        onDestroy();
	}

	@Override
	public void onCreate(Bundle creationArgs) {
		mAnalyticsManager.tutorial(1, "start");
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
		mView = null;
		myProvider = null;
		// mManager is field-injected, so injection must have happened before onDestroy runs.
		mManager.releaseWebView();
	}

    @Override
    public void setActivityControlProvider(ActivityControlProvider provider) {
    	myProvider = provider;
    }

}
