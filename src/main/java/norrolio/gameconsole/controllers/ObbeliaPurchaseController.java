/*
 * Runs an in-app payment through the Obbelia library. When the membership state reports no SIM,
 * purchase fails at once; otherwise it builds a consumable payment request and hands it to the
 * view. The view reports the outcome through the four onPayment callbacks. Each callback maps the
 * outcome through handleResult to a result code and closes the view. handleResult records a plan
 * purchase for success and pending, and a configured outcome string can replace the reported
 * outcome. setView must run before purchase or any callback.
 */
package norrolio.gameconsole.controllers;

import android.content.Context;

import com.obbelia.android.Obbelia;
import com.obbelia.android.PaymentRequestBuilder;
import com.obbelia.android.PaymentResponse;
import com.google.inject.Inject;

import norrolio.common.mvc.BaseController;
import norrolio.common.mvc.INavigationManager;
import norrolio.gameconsole.core.models.UserMembershipState;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IUserMembership;
import norrolio.gameconsole.services.R;
import norrolio.gameconsole.views.impl.ObbeliaPurchase;

import roboguice.util.Ln;

public class ObbeliaPurchaseController extends BaseController {

    final private IUserMembership mObbeliaUserMembership;
    private final Context mContext;
    private final String mServiceId;
    private final String mAppSecret;
    /**
     * Read from the obbelia_outcome string resource. When it is non-empty, it names the outcome
     * that handleResult uses instead of the real one.
     */
    private final String mOverridenRes;

    @Inject
    public ObbeliaPurchaseController(INavigationManager navMgr, Context c,
            IUserMembership userMembership, IAnalyticsManager am) {
        super(navMgr);
        mAnalyticsMgr = am;
        mContext = c;

        mObbeliaUserMembership = userMembership;
        mOverridenRes = mContext.getResources().getString(R.string.obbelia_outcome);
        mServiceId = mContext.getResources().getString(R.string.obbelia_service_id);
        mAppSecret = mContext.getResources().getString(R.string.obbelia_app_secret);
    }

    public void setView(ObbeliaPurchase view) {
        mView = view;
    }

    public void onPaymentCanceled(PaymentResponse response) {
        Ln.i("Payment canceled by user");
        mView.closeWithResult(handleResult(ObbeliaOutcome.CANCELLED));
    }

    public void onPaymentFailed(PaymentResponse response) {
        Ln.i("Payment failed");
        mView.closeWithResult(handleResult(ObbeliaOutcome.FAILURE));
    }

    public void onPaymentPending(PaymentResponse response) {
        Ln.i("Payment not confirmed, defaulting to success");
        // Pending is sent to analytics as a pending billing state. handleResult then treats it
        // like success unless an override is set.
        mAnalyticsMgr.BillingStateAchieved(-99422947, UserMembershipState.BillingResult.PENDING);
        mView.closeWithResult(handleResult(ObbeliaOutcome.PENDING));
    }

    public void onPaymentSuccess(PaymentResponse response) {
        Ln.i("Payment received");
        mView.closeWithResult(handleResult(ObbeliaOutcome.SUCCESS));
    }

    public void purchase() {
        Ln.d("purchase enter");
        final PaymentRequestBuilder builder;

        Ln.d("building payment request");

        if (mObbeliaUserMembership.getMembershipState().getMembershipStatus()
                == UserMembershipState.UserMembershipStatus.USER_NO_SIM) {
            Ln.d("no sim found, toasting and quiting");
            mView.setStatusText(mContext.getString(R.string.purchase_failed_no_sim));
            // onPaymentFailed ignores its response, so the null reaches no code. The view closes
            // with 903 unless an override is set.
            onPaymentFailed(null);
        } else {
            Obbelia.setLoggingEnabled(true);
            Obbelia.setFlurryEnabled(true);
            builder = new PaymentRequestBuilder();
            // The request is built as consumable, and the service id, secret and display text all
            // come from string resources.
            builder.setConsumable(true);
            builder.setService(mServiceId,mAppSecret);
            builder.setDisplayString(mContext.getResources().getString(
                    R.string.obbelia_purchase_message));
            mView.showPurchaseRequest(builder.build());
        }

        Ln.d("purcahse leave");
    }

    private enum ObbeliaOutcome {
        SUCCESS,
        FAILURE,
        PENDING,
        CANCELLED
    }

    private int handleResult(ObbeliaOutcome outcome) {
        int res;
        ObbeliaOutcome changedOutcome = outcome;
        // valueOf needs the exact constant name. With "SUCCESS", every outcome becomes a purchase
        // with code 904; with "success", valueOf throws and the actual outcome is kept.
        if (mOverridenRes != null && mOverridenRes.length() > 0) {
            try {
                changedOutcome = ObbeliaOutcome.valueOf(mOverridenRes);
                Ln.i("overriding obbelia's return value with with the value set on configuration");
            } catch (IllegalArgumentException e) {
                Ln.e(e, "invalid configuration value for obbelia_outcome, defaulting to actual result");
            }
        } else {
            Ln.d("using obbelia's actual result");
        }

        // 904: completed, 903: failed, 902: canceled
        switch (changedOutcome) {
            // Success and pending both record the default plan as purchased before returning 904.
            case SUCCESS:
                mObbeliaUserMembership.purchasePlan(DEFAULT_PLAN_ID);
                res = 904;
                break;
            case FAILURE:
                res = 903;
                break;
            case PENDING:
                mObbeliaUserMembership.purchasePlan(DEFAULT_PLAN_ID);
                res = 904;
                break;
            case CANCELLED:
                res = 902;
                break;
            // Reached only if a constant is added to ObbeliaOutcome without a case of its own.
            default:
                Ln.e("unsupported value for ObbeliaOutcome, setting to default actual result");
                res = 903;
                break;
        }

        return res;
    }
    /**
     * The plan id passed to purchasePlan for both success and pending.
     */
    private static final int DEFAULT_PLAN_ID = 0;
    private ObbeliaPurchase mView;
    private IAnalyticsManager mAnalyticsMgr;



}
