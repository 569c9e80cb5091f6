/*
 * Keeps the device user's session and plan membership with the game console server. loginUser
 * either rates access offline from the stored last-login time, or logs in online: it moves stored
 * username/password credentials onto the SIM subscriber id, or logs in by subscriber id and
 * registers if that fails, then saves the resulting UserMembershipState. purchasePlan may turn
 * Wi-Fi off and wait for mobile data, links the billing identity with retries, buys the plan, and
 * handleBillingState turns the server's BillingState into the saved membership state. Purchase
 * plans load on the caller's thread or on the Executor and are held in a list whose reference is
 * swapped under syncObj. State shared between calls is mCurrentUser, set only by a successful
 * online login, plus several keys in the "membership" preferences file; purchasing, isInPlan and
 * unregister only reach the server after loginUser has succeeded.
 */
package norrolio.gameconsole.services.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.wifi.WifiManager;
import android.telephony.SmsManager;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import norrolio.common.utils.ISharedPreferencesHelper;
import norrolio.gameconsole.common.IProcessListener;
import norrolio.gameconsole.common.RemoteAssetProgressEventArgs;
import norrolio.gameconsole.common.StringUtils;
import norrolio.gameconsole.core.models.AccountBillingDetails;
import norrolio.gameconsole.core.models.AccountOperationResult;
import norrolio.gameconsole.core.models.BaseUserIdentifier;
import norrolio.gameconsole.core.models.BillingState;
import norrolio.gameconsole.core.models.BillingState.BillingCode;
import norrolio.gameconsole.core.models.ClassicUserIdentifier;
import norrolio.gameconsole.core.models.LocaleInfo;
import norrolio.gameconsole.core.models.LoginRes;
import norrolio.gameconsole.core.models.NetworkUserIdentifier;
import norrolio.gameconsole.core.models.PurchasePlan;
import norrolio.gameconsole.core.models.UserMembershipState;
import norrolio.gameconsole.core.models.UserMembershipState.BillingResult;
import norrolio.gameconsole.core.models.UserMembershipState.UserMembershipStatus;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IConnectivityMonitor;
import norrolio.gameconsole.services.IGameConsoleServer;
import norrolio.gameconsole.services.IUserMembership;
import norrolio.gameconsole.services.R;
import norrolio.gameconsole.services.TelephonyService;
import norrolio.gameconsole.views.IPurchaseView;

import roboguice.util.Ln;

public class UserMembership
        implements IUserMembership {

    /**
     * Channel id used when no purchase view type is given; stored legacy credentials are accepted
     * only when their saved channel id equals this value.
     */
    protected static final int DEFAULT_CHANNEL_ID = 0;

    /**
     * Upper bound on AssociateBillingIdentity calls in purchasePlan; an interrupted sleep skips
     * the call and does not count toward it.
     */
    private static final int NUM_ASSOCIATE_RETRIES = 3;

    // Shared preferences - Username and Password
    private static final String PREFERENCES_MEMBERSHIP = "membership";
    /**
     * The credential keys share one preferences file with the membership state and last-login
     * keys, so deleting credentials must remove only these three.
     */
    private static final String PREFERENCES_MEMBERSHIP_USERNAME = PREFERENCES_MEMBERSHIP + ".username";
    private static final String PREFERENCES_MEMBERSHIP_PASSWORD = PREFERENCES_MEMBERSHIP + ".password";
    private static final String PREFERENCES_MEMBERSHIP_CHANNEL_ID = PREFERENCES_MEMBERSHIP + ".channel_id";

    /**
     * The last-login time and access flag are written by updateLastLoginTime and read by
     * loginOffline to decide how long offline access lasts.
     */
    private static final String PREFERENCES_MEMBERSHIP_LAST_LOGIN_TIME = PREFERENCES_MEMBERSHIP + ".last_login_time";
    private static final String PREFERENCES_MEMBERSHIP_HAS_ACCESS = PREFERENCES_MEMBERSHIP + ".is_registered";

    /**
     * Set only after a successful online login; isLoggedIn checks it for null, and its UserId is
     * sent with every plan, purchase and unregister call.
     */
    private BaseUserIdentifier mCurrentUser = null;

    // This structure should always be created and swapped
    private volatile List<PurchasePlan> mPurchasePlans = new ArrayList<PurchasePlan>();
    /**
     * Supplies connected, roaming, Wi-Fi and mobile-data state, which decide both online versus
     * offline login and the Wi-Fi switch during purchase.
     */
    private IConnectivityMonitor mConnectivityMonitor;

    // Specifies that the user already registered via an SMS message
    private boolean mRegisteredViaSms = false;

    private Context mContext;
    private TelephonyService mTelephonyService;
    private IGameConsoleServer mGameConsoleServer;
    /**
     * Inner-class repository, so it reads the same mContext and mPrefHelper; created in the
     * constructor because the field is final.
     */
    protected final MembershipRepo mMembershipRepo;
    private IAnalyticsManager mAnalyticsMgr;
    private Executor mExecutor;
    /**
     * 7 days = 604,800,000 ms, computed in int arithmetic, which still fits below
     * Integer.MAX_VALUE before widening to long.
     */
    private static final long OFFLINE_PERIOD_IN_MILLIS = 7 * 24 * 60 * 60 * 1000;
    /**
     * Pause in ms before each billing association attempt, applied only when this purchase turned
     * Wi-Fi off.
     */
    private static final long WIFI_TO_3G_WAIT_TIME = 300;
    /**
     * Longest time in ms that purchasePlan polls, every 50 ms, for mobile data after turning Wi-Fi
     * off.
     */
    private static final long MAX_3G_WAIT_TIME = 10 * 1000;

    /**
     * Lock for reading and replacing the mPurchasePlans reference; the list contents themselves
     * are never locked.
     */
    private Object syncObj = new Object();

    /**
     * Every preferences write in this class, including MembershipRepo.save, is committed through
     * this helper's apply.
     */
    private final ISharedPreferencesHelper mPrefHelper;

    /**
     * TelephonyService comes from its singleton rather than from injection, so only the other
     * collaborators can be swapped through the injector.
     */
    @Inject
    public UserMembership(final Context context, IGameConsoleServer gameConsoleServer,
                          IConnectivityMonitor connectivityMonitor, Executor executor,
                          IAnalyticsManager analyticsMgr, ISharedPreferencesHelper prefHelper) {
        mContext = context;
        this.mConnectivityMonitor = connectivityMonitor;
        mGameConsoleServer = gameConsoleServer;

        mMembershipRepo = new MembershipRepo();

        this.mTelephonyService = TelephonyService.getInstance();
        this.mAnalyticsMgr = analyticsMgr;
        this.mExecutor = executor;
        this.mPrefHelper = prefHelper;
    }

    @Override
    public boolean isLoggedIn() {
        return mCurrentUser != null;
    }

    /**
     * Blocks on server calls on the caller's thread; every outcome except the offline path that
     * returns early is saved through mMembershipRepo before returning, and the offline path saves
     * inside loginOffline.
     */
    @Override
    public UserMembershipState loginUser() {

        UserMembershipState result;
        // Roaming counts the same as no connection, so the status comes only from the stored
        // last-login data, without contacting the server.
        if (!mConnectivityMonitor.isConnected() ||
                mConnectivityMonitor.isRoaming()) {

            result = loginOffline();
            return result;
        }

        // Read before the SIM checks; when stored credentials are valid they take priority over a
        // plain subscriber-id login below.
        ClassicUserIdentifier oldUserIdentifier = getSavedUserIdentifier();

        // create the user identifier
        NetworkUserIdentifier userIdentifier = new NetworkUserIdentifier();
        // The purchase_view_type string resource must name an enum constant exactly, or valueOf
        // throws IllegalArgumentException; for example, ordinal 0 gives channel 1.
        userIdentifier.ChannelId = getChannelIdFromPurchaseType(IPurchaseView.PurchaseViewType.valueOf(mContext.getString(R.string.purchase_view_type)));
        userIdentifier.SusbriberId = mTelephonyService.getSubscriberId(mContext);

        // If we have no SIM - return that with no credentials
        if (userIdentifier.SusbriberId == null) {
            Ln.d("SusbriberId is null - no SIM detected. returning. IMSI = null");
            // The stored state is reused with only its status replaced, so billing result and
            // message flag from earlier runs are kept; mCurrentUser stays unset.
            result = getMembershipState();
            result.setMembershipStatus(UserMembershipStatus.USER_NO_SIM);

            mMembershipRepo.save(result);
            return result;
        }

        // A present but rejected subscriber id gives USER_INVALID_CREDENTIALS, again without
        // logging in.
        if (!mTelephonyService.isSubscriberIdValid(userIdentifier.SusbriberId)) {
            Ln.d("SusbriberId is invalid. returning. IMSI = %s", userIdentifier.SusbriberId);
            result = getMembershipState();
            result.setMembershipStatus(UserMembershipStatus.USER_INVALID_CREDENTIALS);

            mMembershipRepo.save(result);
            return result;
        }

        LoginRes loginRes;
        // Migration path: log in with the legacy credentials, attach the subscriber id to that
        // UserId, and delete the credentials only on SUCCESS, so a failed association leaves them
        // for the next loginUser to retry.
        if (oldUserIdentifier != null) {
            Ln.d("logining in using old identifier (username and password");

            // login with the old identifier
            loginRes = mGameConsoleServer.Login(oldUserIdentifier);

            // if we successfully logged in with old identifier,
            // associate this user with the new subscr-id
            // and remove the old creds
            if ((loginRes != null) &&
                    (loginRes.UserId != -1) &&
                    (loginRes.Token != null)) {
                Ln.d("log-in completed succesfully - associating user account with subscriber id");
                // associate subscr-id with existing userId
                userIdentifier.UserId = loginRes.UserId;
                AccountOperationResult operationRes = mGameConsoleServer.AssociateNetworkIdentity(userIdentifier);
                // if we succesfully associated the user with the new subid
                // remove the old credentials
                if (operationRes != null && operationRes.Code == AccountOperationResult.AccountCode.SUCCESS) {
                    Ln.d("user account associated with new identifier - deleting old identifier");
                    deleteClassicUserIdentifier();
                } else {
                    Ln.w("could not associate user account with new subscriber id");
                }
            } else {
                Ln.w("login with old cradentials failed");
            }
        } else {

            // Login counts as failed on a null result, a UserId of -1 or a null Token;
            // registration is then tried and its embedded LoginResult used instead.
            Ln.d("logining in using the normal identifier");
            // login with the new identifier
            loginRes = mGameConsoleServer.Login(userIdentifier);

            // if login failed...
            if ((loginRes == null) ||
                    (loginRes.UserId == -1) ||
                    (loginRes.Token == null)) {

                Ln.d("logining in failed - trying to register");

                // Try to register
                AccountOperationResult res = mGameConsoleServer.Register(userIdentifier);

                // A null registration response leaves loginRes null, which sends the flow to
                // offline evaluation below.
                if (res != null) {
                    loginRes = res.LoginResult;
                } else {
                    loginRes = null;
                }
            }
        }

        // if after register and/or login during register
        // we still don't have a loginRes
        // we must login offline.
        if (loginRes == null) {
            Ln.d("Login failed. Logging-in in offline mode");
            result = loginOffline();
            return result;
        }

        // The only place a user becomes logged in; isInPlan below checks isLoggedIn, so this
        // assignment must come first.
        mCurrentUser = userIdentifier;
        result = this.getMembershipState();

        // One more server round trip; its answer decides the status and is also the access flag
        // saved for later offline logins.
        boolean isRegisteredToPlan = this.isInPlan();
        Ln.d("isRegisteredToPlan = %s", Boolean.toString(isRegisteredToPlan));
        // Stamps the current time, so loginOffline measures its grace period from this successful
        // online login.
        updateLastLoginTime(isRegisteredToPlan);

        // mRegisteredViaSms, set when an SMS billing step started during this object's lifetime,
        // also counts as registered even if isInPlan returned false.
        if (isRegisteredToPlan || mRegisteredViaSms) {
            result.setMembershipStatus(UserMembershipStatus.USER_LOGGED_IN_REGISTERED);
        } else {
            result.setMembershipStatus(UserMembershipStatus.USER_LOGGED_IN_NOT_REGISTERED);
        }

        mMembershipRepo.save(result);
        return result;
    }

    @Override
    public UserMembershipState getMembershipState() {
        // Each call builds a new object from preferences, so a caller's changes are lost unless
        // passed back to save.
        return mMembershipRepo.load();
    }

    @Override
    public boolean areAvailablePlansLoaded() {
        // Null or empty both count as not loaded, so asyncLoadAvailablePlans will fetch again in
        // either case.
        synchronized (syncObj) {
            return (mPurchasePlans != null && mPurchasePlans.size() > 0);
        }
    }

    /**
     * Set the purchase plans received from the server
     */
    protected void setAvailablePlans(List<PurchasePlan> l) {
        // The list is stored as given, not copied; a null list makes areAvailablePlansLoaded
        // return false.
        synchronized (syncObj) {
            mPurchasePlans = l;
        }
    }

    @Override
    public List<PurchasePlan> getAvailablePlans() {
        synchronized (syncObj) {
            // Returns the live reference; a later setAvailablePlans swaps in a new list rather
            // than changing this one.
            return mPurchasePlans;
        }
    }

    @Override
    public void loadAvailablePlans(int channelId, LocaleInfo localeInfo) {
        Ln.d("loadAvailablePlans");

        // Blocking server call on the caller's thread; asyncLoadAvailablePlans runs this same
        // method on mExecutor.
        List<PurchasePlan> result = mGameConsoleServer.getPurchasePlans(channelId, localeInfo);
        setAvailablePlans(result);
    }

    @Override
    public int getChannelIdFromPurchaseType(IPurchaseView.PurchaseViewType purchaseType) {
        // Create channel ID based on purchase view type
        int channelId = DEFAULT_CHANNEL_ID;
        if (purchaseType != null) {
            // Ids start at 1 so that 0 stays DEFAULT_CHANNEL_ID for null; for example, ordinal 2
            // gives channel 3.
            channelId = purchaseType.ordinal() + 1;
        }
        return channelId;
    }

    @Override
    public void asyncLoadAvailablePlans(final int channelId, final LocaleInfo localeInfo,
                                        final IProcessListener<RemoteAssetProgressEventArgs> listener) {
        Ln.d("asyncLoadAvailablePlans");

        // When plans are already loaded nothing is scheduled and the listener is never called; two
        // calls made before the first load ends both schedule a load.
        if (!areAvailablePlansLoaded()) {
            try {
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        loadAvailablePlans(channelId, localeInfo);
                        if (listener != null) {
                            // Called on the executor's thread with the Runnable as sender and null
                            // arguments, after setAvailablePlans has swapped the list.
                            listener.onEnd(this, null);
                        }
                    }
                });
            } catch (RejectedExecutionException rex) {
                // A rejected task is only logged; the listener gets no callback in this case.
                Ln.e(rex, "rejected async load of plans");
            }
        }
    }

    /**
     * Returns false without a server call when nobody is logged in; otherwise asks the server
     * whether the current user holds the ALL_YOU_CAN_EAT plan type.
     */
    protected boolean isInPlan() {
        boolean result = false;

        if (!isLoggedIn()) {
            Ln.e("isInPlan called before the user has logged in. returning");
            return result;
        }

        boolean inPlan = mGameConsoleServer.isInPlan(mCurrentUser.UserId, PurchasePlan.PlanTypes.ALL_YOU_CAN_EAT);

        result = inPlan;

        return result;
    }

    @Override
    public void unregister() {
        if (!isLoggedIn()) {
            Ln.e("unregister called before the user has logged in. returning");
            return;
        }

        // Only the server call happens here; mCurrentUser and the saved membership state are left
        // unchanged.
        mGameConsoleServer.unregister(mCurrentUser.UserId);
    }

    /**
     * Blocking; it may turn Wi-Fi off and wait up to 10 seconds plus retry pauses. When not logged
     * in it tries loginUser, but returns the state loaded before that login and makes no purchase.
     */
    @Override
    public UserMembershipState purchasePlan(int planId) {
        UserMembershipState membershipState = this.getMembershipState();

        if (!isLoggedIn()) {
            Ln.w("PurchasePlan called before the user has logged in. trying to log in");
            UserMembershipState loginResult = loginUser();
            if (!isLoggedIn()) {
                Ln.e(loginResult != null ? String.format("Login retry failed. MembershipState = %s. returning", loginResult.getMembershipStatus()) : "UserMembershipState is null");
            }
        } else {

            String phoneNumber = mTelephonyService.getPhoneNumber(mContext);
            Ln.v("PhoneNumber = %s", phoneNumber);
            if (phoneNumber == null) {
                // An empty string stands in for an unknown number, so BillingId is never null when
                // sent.
                phoneNumber = "";
            }

            AccountBillingDetails _AccountBillingDetails = new AccountBillingDetails();

            _AccountBillingDetails.UserId = mCurrentUser.UserId;
            _AccountBillingDetails.BillingId = phoneNumber;
            _AccountBillingDetails.SecuredNetworkId = mTelephonyService.getSecuredSubscriberId(mContext);

            WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

            BillingState state = null;
            // Decided once, before Wi-Fi is turned off, and reused for the wait, the retry pauses
            // and the finally block, so Wi-Fi is turned back on only if this call turned it off.
            boolean disableWifi = isWifiDisabledOnPurchase();
            try {
                if (disableWifi) {
                    wm.setWifiEnabled(false);

                    long start = System.currentTimeMillis();
                    long currentTime = 0;
                    // Polls until mobile data is up or 10,000 ms have passed; for example, data
                    // arriving after 1.2 s ends the loop after about 24 sleeps. An interrupted
                    // sleep does not update the elapsed time and polling continues.
                    while (!mConnectivityMonitor.isMobileInternetConnected()) {
                        if (currentTime < MAX_3G_WAIT_TIME) {

                            try {
                                Thread.sleep(50);
                                currentTime = System.currentTimeMillis() - start;
                            } catch (InterruptedException ie) {
                                // sleep was interrupted - scheduling next one
                            }

                            continue;
                        }

                        break;
                    }
                }

                // did we find the security encrypted sub id?
                if (_AccountBillingDetails.SecuredNetworkId == null) {

                    state = new BillingState();

                    Ln.d("Could not find sufficieant data of user, invalidating billing state");
                    state.State = BillingCode.INVALID_REQUEST;
                }
                // link the phone number with the existing account
                // make sure the 3G connection is tuned on IF we were supposed to tune off WiFi
                else if (!disableWifi || mConnectivityMonitor.isMobileInternetConnected()) {
                    Ln.d("3G is connected or wasn't required - associating billing identity");
                    int counter = 0;
                    AccountOperationResult res = null;
                    // Repeats while the result is null and fewer than 3 calls have completed; for
                    // example, null, null, then SUCCESS ends with counter at 3 and a purchase.
                    do {
                        try {
                            // The pause comes before every attempt, including the first, whenever
                            // this purchase turned Wi-Fi off.
                            if (disableWifi) {
                                Ln.i("wifi was disabled - sleeping for %d miliseconds", WIFI_TO_3G_WAIT_TIME);
                                Thread.sleep(WIFI_TO_3G_WAIT_TIME);
                            }
                            res = mGameConsoleServer.AssociateBillingIdentity(_AccountBillingDetails);
                            ++counter;
                        } catch (InterruptedException ex) {
                            Ln.e("error while sleeping between WiFi and 3G switching");
                            // do nothing - keep trying
                        }
                    } while (res == null && counter < NUM_ASSOCIATE_RETRIES);

                    // We found our phone number for this user
                    if (res != null && res.Code == AccountOperationResult.AccountCode.SUCCESS) {
                        Ln.i("AssociateBillingIdentity returned with success - purchains the plan");
                        state = mGameConsoleServer.Purchase(mCurrentUser.UserId, planId);
                    } else if (res != null && res.Code == AccountOperationResult.AccountCode.BILLING_NOT_SUPPORTED) {
                        Ln.i("Billing in this region is not supported - Purchase aborted");
                        state = new BillingState();
                        state.State = BillingCode.BILLING_NOT_SUPPORTED;
                    } else if (res != null && res.Code == AccountOperationResult.AccountCode.INVALID_IDENTIFIER) {
                        // If we couldn't find a phone number from the subscriber id
                        // we still have to perform a purchase with the secured sub-id
                        // without a phone number
                        Ln.i("AssociateBillingIdentity returned with invalid identifier ");
                        state = mGameConsoleServer.Purchase(mCurrentUser.UserId, planId);
                    } else {
                        // Covers a result still null after the retries and any code not handled
                        // above.
                        Ln.e(String.format("A generic error occured - Purchase aborted - code = %s", (res != null) ? res.Code.toString() : "null"));
                        state = new BillingState();
                        state.State = BillingCode.INVALID_REQUEST;
                    }
                } else {
                    Ln.e("Waiting for 3G timed out");
                    state = new BillingState();
                    Ln.i("Could not switch to 3G - Purchase aborted");
                    state.State = BillingCode.MUST_PURCHASE_VIA_3G;
                }
            } finally {
                // remember to switch back on Wifi...
                if (disableWifi) {
                    // Runs even when a server call throws, so Wi-Fi is restored on every exit from
                    // the try block.
                    wm.setWifiEnabled(true);
                }
            }

            // A null state, for example from a null Purchase response, skips handleBillingState
            // and leaves the loaded status and billing fields as they were.
            if (state != null) {

                handleBillingState(planId, membershipState, state);
            }

            // if there has been a change in the membershipState regarding access
            // make sure to save it to preferences
            updateLastLoginTime(membershipState.hasAccess());
            // Persist the changes we have made
            mMembershipRepo.save(membershipState);
        }
        return membershipState;
    }

    /**
     * Changes membershipState in place and leaves saving it to the caller; each handled code sets
     * a status and billing result and reports that result to analytics with the transaction id.
     */
    private void handleBillingState(int planId, UserMembershipState membershipState, BillingState state) {
        switch (state.State) {

            case COMPLETED:

                Ln.i("billing completed");
                membershipState.setMembershipStatus(UserMembershipStatus.USER_LOGGED_IN_REGISTERED);
                membershipState.setBillingState(BillingResult.SUCCESS);
                mAnalyticsMgr.BillingStateAchieved(state.TransactionID, BillingResult.SUCCESS);
                break;

            case UO_AUTH_REQUIRED:

                Ln.i("user authentication required - sending an SMS messaage");
                // Shortcode and Secret are read from the state's Params map as Strings;
                // sendTextMessage skips sending when the shortcode is null or empty, and the
                // states below are set either way.
                this.sendTextMessage(mContext, (String) state.Params.get("Shortcode"), (String) state.Params.get("Secret"));

                // We assume the user will actually send the SMS
                // and we will not restart the app until he does send the SMS
                // so we will mark all variables...
                membershipState.setMembershipStatus(UserMembershipStatus.USER_LOGGED_IN_REGISTERED);
                // Kept only in memory, never saved, so loginUser counts it only for as long as
                // this instance lives.
                mRegisteredViaSms = true;
                membershipState.setBillingState(BillingResult.PENDING);
                mAnalyticsMgr.BillingStateAchieved(state.TransactionID, BillingResult.PENDING);
                break;

            case USER_ALREADY_PAID:

                membershipState.setMembershipStatus(UserMembershipStatus.USER_LOGGED_IN_REGISTERED);
                membershipState.setBillingState(BillingResult.ALREADY_REGISTERED);
                mAnalyticsMgr.BillingStateAchieved(state.TransactionID, BillingResult.ALREADY_REGISTERED);
                break;

            case BILLING_NOT_SUPPORTED:
                Ln.i("billing not supported - calling completeWithoutPayment");
                // The server decides whether this transaction may finish without payment: true
                // unlocks the user, otherwise the user stays not registered.
                Boolean completeWithoutPaymentResult = mGameConsoleServer.completeWithoutPayment(state.TransactionID);
                if (completeWithoutPaymentResult) {
                    Ln.i("Complete without payment completed succesfully");
                    membershipState.setMembershipStatus(UserMembershipStatus.USER_LOGGED_IN_REGISTERED);
                    membershipState.setBillingState(BillingResult.NOT_SUPPORTED_UNLOCKED);
                    mAnalyticsMgr.BillingStateAchieved(state.TransactionID, BillingResult.NOT_SUPPORTED_UNLOCKED);
                } else {
                    membershipState.setMembershipStatus(UserMembershipStatus.USER_LOGGED_IN_NOT_REGISTERED);
                    membershipState.setBillingState(BillingResult.NOT_SUPPORTED_LOCKED);
                    mAnalyticsMgr.BillingStateAchieved(state.TransactionID, BillingResult.NOT_SUPPORTED_LOCKED);
                }

                break;
            case MUST_PURCHASE_VIA_3G:

                Ln.i("billing failed since 3g connection was required");

                membershipState.setMembershipStatus(UserMembershipStatus.USER_LOGGED_IN_NOT_REGISTERED);

                membershipState.setBillingState(BillingResult.BILLING_SUPPORTED_IN_3G_ONLY);
                mAnalyticsMgr.BillingStateAchieved(state.TransactionID, BillingResult.BILLING_SUPPORTED_IN_3G_ONLY);
                break;

            // Covers codes not handled above, including INVALID_REQUEST built by purchasePlan
            // itself; all three fields are reset to UserMembershipState.DEFAULT.
            default:

                Ln.e("unexpected billing state received. state = %s", state.State.toString());
                membershipState.setMembershipStatus(UserMembershipState.DEFAULT.getMembershipStatus());
                membershipState.setBillingState(UserMembershipState.DEFAULT.getBillingState());
                membershipState.setBillingMessageDisplayed(UserMembershipState.DEFAULT.isBillingMessageDisplayed());
                break;

        }
    }

    /**
     * Rates access from the stored last login alone. For example, a login with access 6.5 days ago
     * gives 561,600,000 ms, which is at least 518,400,000 (7 days minus 1 day), so the status is
     * USER_OFFLINE_IN_REGISTERED_BEFORE_SUSPENSION. After 3 days the status is
     * USER_OFFLINE_REGISTERED, after 8 days USER_MEMBERSHIP_SUSPENDED.
     */
    private UserMembershipState loginOffline() {
        Ln.d("logging in in offline mode");

        UserMembershipState membershipState = getMembershipState();

        long lastLoginTime = getLastUserLoginTime();
        boolean hadAccess = getLastHasAccess();
        long now = System.currentTimeMillis();

        long timeElapsed = now - lastLoginTime;

        // No access flag, or a time of 0 meaning no online login was ever stored, gives
        // USER_OFFLINE however much time has passed.
        if (hadAccess == false || lastLoginTime == 0) {
            membershipState.setMembershipStatus(UserMembershipStatus.USER_OFFLINE);
        } else {
            // A clock set back before the stored time gives a negative elapsed time, which falls
            // through to USER_OFFLINE_REGISTERED.
            if (timeElapsed > OFFLINE_PERIOD_IN_MILLIS) {
                membershipState.setMembershipStatus(UserMembershipStatus.USER_MEMBERSHIP_SUSPENDED);
            } else if (timeElapsed >= (OFFLINE_PERIOD_IN_MILLIS - MILLIS_IN_DAY)) {
                membershipState.setMembershipStatus(UserMembershipStatus.USER_OFFLINE_IN_REGISTERED_BEFORE_SUSPENSION);
            } else {
                membershipState.setMembershipStatus(UserMembershipStatus.USER_OFFLINE_REGISTERED);
            }
        }

        Ln.d("logging in in offline mode completed with status %s", membershipState.getMembershipStatus().toString());

        mMembershipRepo.save(membershipState);
        return membershipState;
    }

    /**
     * 86,400,000 ms; the last day of the seven-day grace period is the warning window before
     * suspension.
     */
    private static final long MILLIS_IN_DAY = 24 * 60 * 60 * 1000;

    /**
     * Read the time of the last successfull correct user login from preferences
     *
     * @return the milliseconds time of the last login. returns 0 if there hasn't been a login yet.
     */
    private long getLastUserLoginTime() {
        // Mode 0 is Context.MODE_PRIVATE, the same file and mode used by every preferences access
        // in this class.
        SharedPreferences shPref = mContext.getSharedPreferences(PREFERENCES_MEMBERSHIP, 0);
        long lastLoginTime = shPref.getLong(PREFERENCES_MEMBERSHIP_LAST_LOGIN_TIME, 0);
        return lastLoginTime;
    }

    /**
     * Defaults to false when the key was never written, which loginOffline treats as having no
     * access.
     */
    private boolean getLastHasAccess() {
        SharedPreferences shPref = mContext.getSharedPreferences(PREFERENCES_MEMBERSHIP, 0);
        boolean lastHasAccess = shPref.getBoolean(PREFERENCES_MEMBERSHIP_HAS_ACCESS, false);
        return lastHasAccess;
    }

    /**
     * Called after each successful online login and each logged-in purchase attempt; both values
     * are written in one editor so they stay paired.
     */
    private void updateLastLoginTime(boolean hasAccess) {
        SharedPreferences shPref = mContext.getSharedPreferences(PREFERENCES_MEMBERSHIP, 0);

        Editor edit = shPref.edit();
        edit.putLong(PREFERENCES_MEMBERSHIP_LAST_LOGIN_TIME, System.currentTimeMillis());
        edit.putBoolean(PREFERENCES_MEMBERSHIP_HAS_ACCESS, hasAccess);

        mPrefHelper.apply(edit);
    }

    /**
     * Returns null unless username and password are both stored and the stored channel id equals
     * DEFAULT_CHANNEL_ID; a missing channel reads as -1 and is therefore rejected.
     */
    private ClassicUserIdentifier getSavedUserIdentifier() {
        SharedPreferences shPref = mContext.getSharedPreferences(PREFERENCES_MEMBERSHIP, 0);

        ClassicUserIdentifier iden = new ClassicUserIdentifier();
        iden.Username = shPref.getString(PREFERENCES_MEMBERSHIP_USERNAME, null);
        iden.Password = shPref.getString(PREFERENCES_MEMBERSHIP_PASSWORD, null);
        iden.ChannelId = shPref.getInt(PREFERENCES_MEMBERSHIP_CHANNEL_ID, -1);

        if (iden.Username == null || iden.Password == null || iden.ChannelId != DEFAULT_CHANNEL_ID) {
            iden = null;
        }
        return iden;
    }

    /**
     * Removes only the credential keys; the last-login and membership keys in the same file stay.
     */
    private void deleteClassicUserIdentifier() {
        SharedPreferences shPref = mContext.getSharedPreferences(PREFERENCES_MEMBERSHIP, 0);

        Editor edit = shPref.edit();
        edit.remove(PREFERENCES_MEMBERSHIP_USERNAME);
        edit.remove(PREFERENCES_MEMBERSHIP_PASSWORD);
        edit.remove(PREFERENCES_MEMBERSHIP_CHANNEL_ID);

        mPrefHelper.apply(edit);
    }

    /**
     * Uses the default SmsManager with no sent or delivery intents, so whether the message
     * actually went out is never reported back.
     */
    private void sendTextMessage(Context m_context, String phoneNumber, String text) {
        // first - check if phonenumber is present
        if (StringUtils.isNotEmpty(phoneNumber)) {
            Ln.i("Sending billing SMS message to: %s", phoneNumber);
            SmsManager m = android.telephony.SmsManager.getDefault();
            m.sendTextMessage(phoneNumber, null, text, null, null);
        } else {
            Ln.i("Sending billing SMS attempt faild as number was null or empty: %s", phoneNumber);
        }
    }

    @Override
    public boolean isWifiDisabledOnPurchase() {
        // True only while Wi-Fi is connected and the disable_wifi_on_purchase resource is set;
        // without Wi-Fi there is nothing to turn off.
        return mConnectivityMonitor.isWiFiConnected() && mContext.getResources().getBoolean(R.Boolean.disable_wifi_on_purchase);
    }

    @Override
    public long getUserId() {
        // Returns -1 when not logged in, the same value loginUser treats as a failed login.
        return mCurrentUser != null ? mCurrentUser.UserId : -1;
    }

    /* Membership state repository
       Uses SharedPreferncesHelper for persisting
     */
    protected class MembershipRepo {
        /**
         * These keys live in the same "membership" file as the credential and last-login keys;
         * enum fields are stored as their toString text.
         */
        private final static String UserMembershipStatusRecordName = "membership.membershupState";
        private final static String BillingStateRecordName = "membership.billingState";
        private final static String BillingMessageDisplayedRecordName = "membership.billingMessageDisplayed";

        /**
         * Missing keys fall back to UserMembershipState.DEFAULT; a stored string that names no
         * enum constant makes valueOf throw IllegalArgumentException.
         */
        public UserMembershipState load() {
            SharedPreferences shPref = mContext.getSharedPreferences(PREFERENCES_MEMBERSHIP, 0);
            UserMembershipState rv = new UserMembershipState();

            rv.setBillingState(
                    BillingResult.valueOf(shPref.getString(
                            BillingStateRecordName,
                            UserMembershipState.DEFAULT.getBillingState().toString())));

            rv.setMembershipStatus(
                    UserMembershipStatus.valueOf(shPref.getString(
                            UserMembershipStatusRecordName,
                            UserMembershipState.DEFAULT.getMembershipStatus().toString())));

            rv.setBillingMessageDisplayed(shPref.getBoolean(
                    BillingMessageDisplayedRecordName,
                    UserMembershipState.DEFAULT.isBillingMessageDisplayed()));

            return rv;
        }

        /**
         * Just save members - doesn't resolve conflicting with others
         */
        public void save(final UserMembershipState state) {

            // Both enum fields must be non-null because toString is called on them; load parses
            // that text back with valueOf.
            SharedPreferences shPref = mContext.getSharedPreferences(PREFERENCES_MEMBERSHIP, 0);
            SharedPreferences.Editor edit = shPref.edit();
            edit.putString(UserMembershipStatusRecordName, state.getMembershipStatus().toString());
            edit.putString(BillingStateRecordName, state.getBillingState().toString());
            edit.putBoolean(BillingMessageDisplayedRecordName, state.isBillingMessageDisplayed());
            mPrefHelper.apply(edit);
        }
    }
}
