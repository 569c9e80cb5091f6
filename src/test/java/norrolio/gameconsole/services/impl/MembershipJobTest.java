/*
 * Drives the injected IUserMembership against a local server that is restarted for each test. A
 * SIM is inserted first, so login has an IMSI and phone number to send. Each call returns a
 * UserMembershipState, a pair of membership status and billing result, checked with assertState.
 * The server records accounts and transactions and is told in advance how to answer the next
 * purchase. ConsoleJobs switches connectivity to cover offline login. The last test uses
 * ObbeliaUserMembership, whose registration the server never sees.
 */
package norrolio.gameconsole.services.impl;

import static norrolio.gameconsole.core.models.UserMembershipState.BillingResult.ERROR;
import static norrolio.gameconsole.core.models.UserMembershipState.BillingResult.NOT_SUPPORTED_LOCKED;
import static norrolio.gameconsole.core.models.UserMembershipState.BillingResult.PENDING;
import static norrolio.gameconsole.core.models.UserMembershipState.BillingResult.SUCCESS;
import static norrolio.gameconsole.core.models.UserMembershipState.UserMembershipStatus.USER_LOGGED_IN_NOT_REGISTERED;
import static norrolio.gameconsole.core.models.UserMembershipState.UserMembershipStatus.USER_LOGGED_IN_REGISTERED;
import static norrolio.gameconsole.core.models.UserMembershipState.UserMembershipStatus.USER_MEMBERSHIP_SUSPENDED;
import static norrolio.gameconsole.core.models.UserMembershipState.UserMembershipStatus.USER_OFFLINE;
import static norrolio.gameconsole.core.models.UserMembershipState.UserMembershipStatus.USER_OFFLINE_REGISTERED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;
import android.util.Log;

import java.util.Map;

import norrolio.gameconsole.ConsoleJobs;
import norrolio.gameconsole.core.models.LocaleInfo;
import norrolio.gameconsole.core.models.UserMembershipState;
import norrolio.gameconsole.services.IUserMembership;
import norrolio.gameconsole.views.IPurchaseView.PurchaseViewType;
import norrolio.server.ConsoleServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import roboguice.util.Ln;

/**
 * The user's membership, logged in with the device SIM's IMSI and bought with its phone
 * number against the server stand-in, and stored; ObbeliaUserMembership's local state.
 */
@RunWith(RobolectricTestRunner.class)
public class MembershipJobTest {
	/**
	 * New for each test, so accounts and transactions recorded in one test do not leak into
	 * another.
	 */
	private ConsoleServerStandIn mServer;
	private IUserMembership mMembership;

	@Before
	public void setUp() throws Exception {
		mServer = new ConsoleServerStandIn().start(ConsoleServerStandIn.DEFAULT_PORT);
		// The SIM exists before the membership is obtained, so the login below can read its
		// identifiers.
		ConsoleJobs.insertSim();
		mMembership = ConsoleJobs.injector().getInstance(IUserMembership.class);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * Checks both halves of the state, the status first and then the billing result.
	 */
	private static void assertState(UserMembershipState.UserMembershipStatus status, UserMembershipState.BillingResult billing,
			UserMembershipState state) {
		assertEquals(status, state.getMembershipStatus());
		assertEquals(billing, state.getBillingState());
	}

	@Test
	public void loginRegistersTheSimAndAPurchaseOfTheOfferStaysUnpaid() {
		assertEquals(USER_LOGGED_IN_NOT_REGISTERED, mMembership.loginUser().getMembershipStatus());
		LocaleInfo locale = new LocaleInfo();
		locale.Locale = "en";
		// Plans are loaded for the EULA purchase page's channel in English; the first plan's id is
		// then bought.
		mMembership.loadAvailablePlans(mMembership.getChannelIdFromPurchaseType(PurchaseViewType.EULA_PURCHASE_PAGE), locale);
		int plan = (int) mMembership.getAvailablePlans().get(0).Id;

		// With no answer set, the server records a BILLING_NOT_SUPPORTED transaction; the
		// membership maps it to NOT_SUPPORTED_LOCKED and keeps the user not registered.
		assertState(USER_LOGGED_IN_NOT_REGISTERED, NOT_SUPPORTED_LOCKED, mMembership.purchasePlan(plan));
		assertState(USER_LOGGED_IN_NOT_REGISTERED, NOT_SUPPORTED_LOCKED, mMembership.getMembershipState());
		Map<String, Object> account = mServer.getAccounts().get(0);
		assertEquals("310410123456789", account.get("subscriberId"));
		assertEquals("15551234567", account.get("billingId"));
		// The expected secured network id equals the subscriber id's last five digits.
		assertEquals("56789", account.get("securedNetworkId"));
		assertEquals("BILLING_NOT_SUPPORTED", mServer.getTransactions().get(0).get("state"));
	}

	@Test
	public void billingStatesTheServerAnswersAreStored() {
		mMembership.loginUser();
		// This answer gives a channel and a text; the membership sends the text by SMS and reports
		// PENDING.
		mServer.setPurchaseAnswer("UO_AUTH_REQUIRED", "Shortcode", "5555", "Secret", "JOIN 42");
		assertState(USER_LOGGED_IN_REGISTERED, PENDING, mMembership.purchasePlan(1));
		// The SmsManager shadow keeps the last text sent, which must be the one the server gave.
		assertEquals("JOIN 42", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

		mServer.setPurchaseAnswer("COMPLETED");
		assertState(USER_LOGGED_IN_REGISTERED, SUCCESS, mMembership.purchasePlan(1));
		// An answer the membership does not expect leaves the default state, not the last one.
		assertState(USER_OFFLINE, ERROR, mMembership.purchasePlan(99));
		assertState(USER_OFFLINE, ERROR, mMembership.getMembershipState());
	}

	@Test
	public void aLoginWithSavedCredentialsLogsNoPassword() {
		// Saved credentials in the "membership" preferences send login down the saved-credentials
		// path; the password value is a marker searched for in the logs.
		RuntimeEnvironment.getApplication().getSharedPreferences("membership", 0).edit().putString("membership.username", "ann")
				.putString("membership.password", "pass-4711").putInt("membership.channel_id", 0).commit();
		int level = Ln.getConfig().getLoggingLevel();
		// Raised to DEBUG so that debug lines are written too and can be searched.
		Ln.getConfig().setLoggingLevel(Log.DEBUG);
		try {
			mMembership.loginUser();
		} finally {
			// Restored in finally, so the level goes back even if login throws and later tests are
			// not affected.
			Ln.getConfig().setLoggingLevel(level);
		}
		// ShadowLog captures each Log call, so any message holding the password would be found
		// here.
		assertFalse(ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains("pass-4711")));
	}

	@Test
	public void withoutNetworkLoginIsOfflineAndAPaidLoginKeepsAccess() {
		ConsoleJobs.goOffline();
		assertEquals(USER_OFFLINE, mMembership.loginUser().getMembershipStatus());

		ConsoleJobs.goOnline();
		mServer.setPurchaseAnswer("COMPLETED");
		mMembership.loginUser();
		mMembership.purchasePlan(1);
		ConsoleJobs.goOffline();
		// After a completed purchase, going offline gives USER_OFFLINE_REGISTERED rather than the
		// plain USER_OFFLINE of the first login.
		assertEquals(USER_OFFLINE_REGISTERED, mMembership.loginUser().getMembershipStatus());
	}

	@Test
	public void obbeliaMembershipKeepsThePurchaseOnTheDevice() {
		IUserMembership obbelia = ConsoleJobs.injector().getInstance(ObbeliaUserMembership.class);
		assertEquals(USER_LOGGED_IN_NOT_REGISTERED, obbelia.loginUser().getMembershipStatus());
		obbelia.purchasePlan(1);
		assertEquals(USER_LOGGED_IN_REGISTERED, obbelia.loginUser().getMembershipStatus());
		// The purchase stays on the device: the server has no plan for this user.
		assertEquals(false, mServer.isInPlan(obbelia.getUserId()));
		obbelia.unregister();
		// unregister suspends the membership, and the next login reports not registered again.
		assertEquals(USER_MEMBERSHIP_SUSPENDED, obbelia.getMembershipState().getMembershipStatus());
		assertEquals(USER_LOGGED_IN_NOT_REGISTERED, obbelia.loginUser().getMembershipStatus());
	}
}
