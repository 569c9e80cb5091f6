/*
 * Holds a user's membership status, last billing result and whether the billing message was shown,
 * and hasAccess decides access from the status alone. DEFAULT is built when the class loads: its
 * field initializer runs before the static block, which then marks it offline, with billing ERROR
 * and the message already displayed.
 */
package norrolio.gameconsole.core.models;

public class UserMembershipState {

	/**
	 * One shared instance, so setter calls on it are seen by every code path holding DEFAULT.
	 */
	public static final UserMembershipState DEFAULT = new UserMembershipState();
	
	static {
		DEFAULT.setBillingMessageDisplayed(true);
		DEFAULT.setMembershipStatus(UserMembershipStatus.USER_OFFLINE);
		DEFAULT.setBillingState(BillingResult.ERROR);
	}

	private UserMembershipStatus mMembershipStatus;

	private BillingResult mBillingState;

	private boolean mBillingMessageDisplayed;

	public static enum BillingResult {
		BILLING_NOT_SUPPORTED, NOT_SUPPORTED_UNLOCKED, NOT_SUPPORTED_LOCKED, BILLING_SUPPORTED_IN_3G_ONLY, PENDING, ALREADY_REGISTERED, SUCCESS, ERROR
	};

	public static enum UserMembershipStatus {
		USER_LOGGED_IN_REGISTERED, USER_LOGGED_IN_NOT_REGISTERED, USER_INVALID_CREDENTIALS, USER_NO_SIM, USER_OFFLINE, USER_OFFLINE_REGISTERED, USER_OFFLINE_IN_REGISTERED_BEFORE_SUSPENSION, USER_MEMBERSHIP_SUSPENDED
	}

	/**
	 * if was billing message displayed already
	 * 
	 * @param billingMessageDisplayed
	 */
	public void setBillingMessageDisplayed(boolean billingMessageDisplayed) {
		this.mBillingMessageDisplayed = billingMessageDisplayed;
	}

	public boolean isBillingMessageDisplayed() {
		return mBillingMessageDisplayed;
	}

	/**
	 * has user purchased
	 * 
	 * @return true if the membership status grants access
	 */
	public boolean hasAccess() {
		// Only the three registered statuses grant access; a null status,
		// USER_LOGGED_IN_NOT_REGISTERED or USER_MEMBERSHIP_SUSPENDED return false, as does DEFAULT
		// with USER_OFFLINE.
		return mMembershipStatus == UserMembershipStatus.USER_LOGGED_IN_REGISTERED
				|| mMembershipStatus == UserMembershipStatus.USER_OFFLINE_IN_REGISTERED_BEFORE_SUSPENSION
				|| mMembershipStatus == UserMembershipStatus.USER_OFFLINE_REGISTERED;
	}

	/**
	 * set current billing state
	 * 
	 * @param billingState
	 */
	public void setBillingState(BillingResult billingState) {
		this.mBillingState = billingState;
	}

	public BillingResult getBillingState() {
		return mBillingState;
	}

	public void setMembershipStatus(UserMembershipStatus membershipStatus) {
		this.mMembershipStatus = membershipStatus;
	}

	public UserMembershipStatus getMembershipStatus() {
		return mMembershipStatus;
	}

}
