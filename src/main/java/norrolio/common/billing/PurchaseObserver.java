package norrolio.common.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import java.lang.reflect.Method;
import java.util.ArrayList;

import norrolio.common.logger.L;

/**
 * Base for the UI side of in-app billing. It launches the buy page from the activity and delivers
 * purchase changes on the handler's thread.
 */
public abstract class PurchaseObserver {
    /**
     * The activity used to launch the buy page.
     */
    private final Activity mActivity;
    /**
     * The Handler used to post Runnables to the UI thread.
     */
    private final Handler mHandler;

    /**
     * A private compatibility layer to call startIntentSender. If the activity exposes
     * startIntentSender it is called through reflection; otherwise the
     * PendingIntent.send() method is used.
     */
    private Method mStartIntentSender;
    /**
     * Arguments passed to the reflective startIntentSender call. When using invoke,
     * this object must be an array of Objects.
     */
    private Object[] mStartIntentSenderArgs;
    /**
     * This is the array of parameter types for Activity.startIntentSender. It is needed to get
     * the method using reflection.
     */
    private static final Class[] START_INTENT_SENDER_SIG = new Class[] {
        IntentSender.class, Intent.class, int.class, int.class, int.class
    };

    /**
     * The constructor saves the activity and handler parameters in final fields.
     * @param activity the activity
     * @param handler the Handler that is used in posting changes to the UI
     * thread
     */
    public PurchaseObserver(Activity activity, Handler handler) {
        mStartIntentSenderArgs = new Object[5];
        mActivity = activity;
        mHandler = handler;
        // This runs last because it reads mActivity, which must already be assigned.
        initCompatibilityLayer();
    }

    /**
     * Initializes the compatibility layer for launching an IntentSender.
     */
    private void initCompatibilityLayer() {
        try {
            // getMethod finds only public methods, including inherited ones. If startIntentSender
            // is absent or the lookup is refused, the field stays null and startBuyPageActivity
            // uses PendingIntent.send instead.
            mStartIntentSender = mActivity.getClass().getMethod("startIntentSender",
                    START_INTENT_SENDER_SIG);
        } catch (SecurityException e) {
            mStartIntentSender = null;
        } catch (NoSuchMethodException e) {
            mStartIntentSender = null;
        }
    }

    /**
     * This is called when a response code for a purchase request has been received.
     *
     * @param request the request we made to Android Market
     * @param responseCode the request was successful, unsuccessful, or has been sent to Android
     * Market for processing
     */
    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            BillingConsts.ResponseCode responseCode);

    /**
     * This is called when a response code for a
     * {@link BillingService.RestoreTransactions} request has been received.
     *
     * @param request the initial request to restore
     *  transactions
     * @param responseCode the code describing success or failure
     */
    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            BillingConsts.ResponseCode responseCode);

    /**
     * This is called on the handler's thread when the state of purchases has changed.
     *
     * @param purchases the array of verified purchase information
     * @param developerPayload the developer payload
     */
    public abstract void onPurchaseStateChange(ArrayList<Security.VerifiedPurchase> purchases, String developerPayload);

    /**
     * This is called when a buy page intent has been received. It starts
     * the provided pending intent.
     *
     * @param pendingIntent the pending intent
     * @param intent the intent
     */
    void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        if (mStartIntentSender != null) {
            // The in-app checkout page activity will be on the activity stack
            // of the application.
            try {
                // Reflective call of Activity.startIntentSender
                mStartIntentSenderArgs[0] = pendingIntent.getIntentSender();
                // The shared argument array is overwritten on each call, so it only ever holds the
                // latest request.
                mStartIntentSenderArgs[1] = intent;
                // A zero flag mask, zero flag values and zero extra flags leave the intent's flags
                // unchanged.
                mStartIntentSenderArgs[2] = Integer.valueOf(0);
                mStartIntentSenderArgs[3] = Integer.valueOf(0);
                mStartIntentSenderArgs[4] = Integer.valueOf(0);
                // A failure of the reflective call is only logged. The PendingIntent.send path is
                // not tried afterwards.
                mStartIntentSender.invoke(mActivity, mStartIntentSenderArgs);
            } catch (Exception e) {
            	L.e(e, "error starting activity");
            }
        } else {
            // Fall back to sending the pending intent directly.
            try {
                // The intent is merged into the pending intent. A cancelled pending intent throws
                // CanceledException, which is only logged, and nothing is started.
                pendingIntent.send(mActivity, 0 /* code */, intent);
            } catch (PendingIntent.CanceledException e) {
            	L.e(e, "error starting activity");
            }
        }
    }

    /**
     * This can be called from any thread, because the callback runs later on mHandler's thread.
     * The list is passed by reference, not copied, so callers should not change it afterwards.
     */
    public void postPurchaseStateChange(final ArrayList<Security.VerifiedPurchase> purchases, final String developerPayload) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onPurchaseStateChange(purchases, developerPayload);
            }
        });
    }
}
