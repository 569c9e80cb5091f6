/*
 * Keeps plan membership as a local boolean preference on top of the inherited membership logic.
 * purchasePlan marks the state as registered and sets the flag, unregister marks it suspended and
 * clears the flag, and isInPlan reads the flag back. Each change saves the state through the
 * inherited repository before writing the flag.
 */
package norrolio.gameconsole.services.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;

import java.util.concurrent.Executor;

import norrolio.common.utils.ISharedPreferencesHelper;
import norrolio.gameconsole.core.models.UserMembershipState;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IConnectivityMonitor;
import norrolio.gameconsole.services.IGameConsoleServer;

public class ObbeliaUserMembership extends UserMembership {

	private Context mContext;
	private final ISharedPreferencesHelper mPrefHelper;
	/**
	 * Holds the state from the last purchase or unregister call; each of those calls fetches it
	 * again before changing it.
	 */
	private UserMembershipState membershipState;

	@Inject
	public ObbeliaUserMembership(Context context,
			IGameConsoleServer gameConsoleServer,
			IConnectivityMonitor connectivityMonitor, Executor executor, IAnalyticsManager analyticsMgr, ISharedPreferencesHelper prefHelper) {
		
		super(context, gameConsoleServer, connectivityMonitor, executor, analyticsMgr, prefHelper);
		mContext = context;
		mPrefHelper = prefHelper;
	
	}
	

	@Override
	protected final boolean isInPlan() {
		
		// Plan status comes only from the local flag, not from the saved membership state.
		return loadPlanPurchasedIndicator();
	}
	
	
	@Override
	public final void unregister() {
		membershipState = getMembershipState();
		membershipState.setMembershipStatus(UserMembershipState.UserMembershipStatus.USER_MEMBERSHIP_SUSPENDED);
		mMembershipRepo.save(membershipState);
		savePlanPurchasedIndicator(false);
	}
	
	@Override
	public UserMembershipState purchasePlan(int planId) {
		membershipState = getMembershipState();
		membershipState.setMembershipStatus(UserMembershipState.UserMembershipStatus.USER_LOGGED_IN_REGISTERED);
		mMembershipRepo.save(membershipState);
		savePlanPurchasedIndicator(true);
		return membershipState;
	}

	/**
	 * Reads from its own preferences file and defaults to false when nothing has been saved, so a
	 * fresh install is not in a plan.
	 */
	private final synchronized boolean loadPlanPurchasedIndicator() {
		SharedPreferences prefs = mContext.getSharedPreferences(
				"localPurchaseIndicator",
				Context.MODE_PRIVATE);
		return prefs.getBoolean(
				"purchasedSuccessfuly", false);
	}
	
	/**
	 * Synchronized with the loader on this instance; the write goes through the shared preferences
	 * helper, as the analytics counters do.
	 */
	private final synchronized void savePlanPurchasedIndicator(boolean planPurchased) {
		SharedPreferences prefs = mContext.getSharedPreferences(
				"localPurchaseIndicator",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("purchasedSuccessfuly", planPurchased);
		mPrefHelper.apply(editor);
	}
}
