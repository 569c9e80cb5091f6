/*
 * Chooses and opens the purchase screen from a type set in the purchase_view_type string resource.
 * showPurchase opens one of three named screens under request code 102 and passes the launch data
 * that screen needs. It returns the type it opened, which matches the types
 * PurchaseController.init branches on.
 */
package norrolio.gameconsole.controllers;

import android.content.Context;
import android.os.Bundle;

import com.google.inject.Inject;

import norrolio.common.mvc.INavigationManager;
import norrolio.common.mvc.IView;
import norrolio.gameconsole.common.IResourceHelper;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.R;
import norrolio.gameconsole.views.IPurchaseView;
import norrolio.gameconsole.views.impl.Eula;

import roboguice.util.Ln;

public class PurchaseManager implements IPurchaseManager {


    @Inject
    public PurchaseManager(INavigationManager navMgr,
                           Context c,
                           IAnalyticsManager analyticsMgr,
                           IResourceHelper resHelper, Eula eula) {
        mContext = c;
        mNavigationManager = navMgr;
        mEula = eula;
        // The resource must hold an exact PurchaseViewType constant name; any other string makes
        // valueOf throw IllegalArgumentException, and construction fails.
        mPurchaseViewType = IPurchaseView.PurchaseViewType.valueOf(
                mContext.getString(R.string.purchase_view_type));
    }


    public IPurchaseView.PurchaseViewType showPurchase(IView purchaseView) {
        IPurchaseView.PurchaseViewType type = null;

        // 102 is the purchase view request code
        if (mPurchaseViewType.equals(IPurchaseView.PurchaseViewType.OBBELIA_PURCHASE_PAGE)) {
            mNavigationManager.showView(
                    purchaseView,
                    102,
                    "FortomoPurchaseScreen");
            type = IPurchaseView.PurchaseViewType.OBBELIA_PURCHASE_PAGE;
        } else {
            final Bundle b = new Bundle();
            if (mPurchaseViewType.equals(IPurchaseView.PurchaseViewType.MONTHLY_PAYMENT_PURCHASE_PAGE)) {
                // PurchaseController reads plan 0 back as an index into the available plans, so
                // the first plan is shown.
                b.putInt(PURCHASE_PLAN_ID_KEY, 0);
                mNavigationManager.showView(purchaseView,
                        102,
                        "PurchaseScreen",
                        b);
                type = IPurchaseView.PurchaseViewType.MONTHLY_PAYMENT_PURCHASE_PAGE;
            } else if (mPurchaseViewType.equals(IPurchaseView.PurchaseViewType.EULA_PURCHASE_PAGE)) {
                // The cached EULA text is passed whole in the bundle and read back by
                // PurchaseController under the same key.
                final String s = mEula.getCachedEula();
                Ln.v("got eula: " + s);
                b.putString(EULA_TEXT_KEY, s);
                mNavigationManager.showView(purchaseView,
                        102,
                        "PurchaseEulaScreen",
                        b);
                type = IPurchaseView.PurchaseViewType.EULA_PURCHASE_PAGE;
            }
        }

        // Null when the configured type matches none of the three branches, and in that case no
        // screen is opened.
        return type;
    }

    private IPurchaseView.PurchaseViewType mPurchaseViewType;
    private INavigationManager mNavigationManager;
    private Context mContext;
    private Eula mEula;
}
