/*
 * Persists the two guided tour flags in a private SharedPreferences file under fixed keys and
 * rebuilds a GuidedTourState from them. mContext is field-injected, so save and load work only
 * after injection.
 */
package norrolio.gameconsole.core.repositories.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;

import norrolio.gameconsole.core.models.GuidedTourState;
import norrolio.gameconsole.core.repositories.IGuidedTourStateRepo;

public class GuidedTourStateRepoImpl implements IGuidedTourStateRepo 
{
	private static final String SHARED_PREFERENCES = "com.norrolio.gameconsole.guided_tour";
	private static final String WELCOME_DISPLAYED = "welcome_displayed";
	private static final String AWARD_DIALOG_DISPLAYED = "award_displayed";
	
	@Inject Context mContext;

	@Override
	public void save(GuidedTourState state) 
	{
		SharedPreferences.Editor editor = mContext.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
		editor.putBoolean(WELCOME_DISPLAYED, state.isWelcomeTourDisplayed());
		editor.putBoolean(AWARD_DIALOG_DISPLAYED, state.isAwardTourDisplayed());
		// commit writes both flags together and blocks until they are stored.
		editor.commit();
	}

	@Override
	public GuidedTourState load()
	{
		GuidedTourState rv = new GuidedTourState();
		SharedPreferences prefs = mContext.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		
		// Missing keys read as false, so before any save both tours count as not displayed.
		rv.setAwardTourDisplayed(prefs.getBoolean(AWARD_DIALOG_DISPLAYED, false));
		rv.setWelcomeTourDisplayed(prefs.getBoolean(WELCOME_DISPLAYED, false));
		
		return rv;
	}

}
