package norrolio.common.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import norrolio.common.logger.L;

/**
 * Routes billing-service results to a single static PurchaseObserver. When none is registered,
 * results are dropped.
 */
public class ResponseHandler {
    /** The observer used to notify the UI for purchase status update */
    private static PurchaseObserver sPurchaseObserver;

    /**
     * Registers the purchase observer used for reporting purchase state
     * @param observer The UI purchase observer
     */
    public synchronized static void register(PurchaseObserver observer) {
        // This replaces any previously registered observer.
        sPurchaseObserver = observer;
    }

    /**
     * Unregisters the purchase observer
     * @param observer The purchase observer
     */
    public synchronized static void unregister(PurchaseObserver observer) {
        // This clears the current observer whatever the argument is.
        sPurchaseObserver = null;
    }

    /**
     * This is called when a buy page intent has been received. It sends the
     * intent to the activity via the activity object.
     *
     * @param pendingIntent the pending intent
     * @param intent the intent
     */
    public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
        // With no observer there is no activity to launch the buy page from, so the intent is
        // dropped.
        if (sPurchaseObserver == null) {
            if(L.isEnabled())
                L.d("UI is not running");
            return;
        }

        sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
    }

    /**
     * This is called when purchase information for a single product is received.
     * It does nothing.
     *
     * @param context the activity context
     * @param purchaseState the purchase state of a in-app product
     * @param productId the ID of a in-app product
     * @param orderId the order ID of a in-app product
     * @param purchaseTime the purchase time of a in-app product
     * @param developerPayload the developer payload
     */
    public static void purchaseResponse(final Context context, BillingConsts.PurchaseState purchaseState,
            String productId, String orderId, long purchaseTime, String developerPayload) {
    }

    /**
     * This is called when a response code has been received. It notifies the UI
     * to update the purchase state.
     *
     * @param context the activity context
     * @param request the request we made to Android Market
     * @param responseCode the request was successful, unsuccessful, or has been sent to Android
     * Market for processing
     */
    public static void responseCodeReceived(final Context context, BillingService.RequestPurchase request,
            BillingConsts.ResponseCode responseCode) {

        // Nothing happens when no observer is registered; the overload below behaves the same way.
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
        }
    }

    /**
     * This is called when a response code has been received. It notifies the UI
     * to update the purchase state.
     *
     * @param context the activity context
     * @param request the request we made to Android Market
     * @param responseCode the request was successful, unsuccessful, or has been sent to Android
     * Market for processing
     */
    public static void responseCodeReceived(final Context context, BillingService.RestoreTransactions request,
            BillingConsts.ResponseCode responseCode) {

        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
        }
    }

    /**
     * This is called when purchase information is received. It notifies the UI
     * to update the purchase state.
     *
     * @param context the activity context
     * @param purchases an ArrayList of the purchase information
     * @param developerPayload the developer payload
     */
    public static void purchaseResponse(final Context context, final ArrayList<Security.VerifiedPurchase> purchases, final String developerPayload) {
        // Post purchase information to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Update the UI using the handler

                // Synchronize the access to sPurchaseObserver so that only one
                // thread can try to access it at a time.
                synchronized (ResponseHandler.class) {
                    // The lock is taken on a new thread, so the caller never waits on register or
                    // unregister. If the observer is gone by then, the purchases are dropped.
                    // Otherwise the observer posts to its handler, so onPurchaseStateChange runs
                    // on that handler's thread, not here.
                    if (sPurchaseObserver != null) {
                        sPurchaseObserver.postPurchaseStateChange(purchases, developerPayload);
                    }
                }
            }
        }).start();
    }
}
