package norrolio.gameconsole.services;

import java.util.List;

import norrolio.gameconsole.common.IProcessListener;
import norrolio.gameconsole.common.RemoteAssetProgressEventArgs;
import norrolio.gameconsole.core.models.LocaleInfo;
import norrolio.gameconsole.core.models.PurchasePlan;
import norrolio.gameconsole.core.models.UserMembershipState;
import norrolio.gameconsole.views.IPurchaseView;

/***
 * IUserMembership handles all user membership related actions and operations,
 * including login, registration and purchase of membership.
 */
public interface IUserMembership
{
	UserMembershipState getMembershipState();

	/**
	 * The channel id returned here is what the plan loading methods take.
	 */
	int getChannelIdFromPurchaseType(IPurchaseView.PurchaseViewType purchaseType);

	public abstract List<PurchasePlan> getAvailablePlans();

	public abstract void loadAvailablePlans(int channelId, LocaleInfo locale);
	/**
	 * Same as loadAvailablePlans but reports progress through the listener;
	 * areAvailablePlansLoaded tells whether getAvailablePlans has data.
	 */
	public abstract void asyncLoadAvailablePlans(int channelId, LocaleInfo locale, IProcessListener<RemoteAssetProgressEventArgs> listener);
	public abstract boolean areAvailablePlansLoaded();

	public abstract UserMembershipState loginUser();

	public abstract boolean isLoggedIn();
	
	public abstract boolean isWifiDisabledOnPurchase();

	/**
	 * Returns the membership state that results from the purchase attempt.
	 */
	public abstract UserMembershipState purchasePlan(int planId);

	public abstract long getUserId();

	/**
	 * remove user from server and clear up local persistence
	 */
	public abstract void unregister();
}
