/*
 * Fills the purchase screen from its launch data. For the monthly payment type it shows the price
 * and notes of the chosen plan. For any other type it shows the EULA text that was passed in and
 * records that the EULA was viewed. setView must be called before init.
 */
package norrolio.gameconsole.controllers;

import android.os.Bundle;

import com.google.inject.Inject;

import java.util.List;

import norrolio.common.mvc.BaseController;
import norrolio.common.mvc.INavigationManager;
import norrolio.gameconsole.core.models.Price;
import norrolio.gameconsole.core.models.PurchasePlan;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IUserMembership;
import norrolio.gameconsole.views.IPurchaseView;

import roboguice.util.Ln;

public class PurchaseController extends BaseController {

    @Inject
    public PurchaseController(INavigationManager navMgr, IAnalyticsManager am, 
                              IUserMembership userMembership) 
    {
        super(navMgr);
        mUserMembership = userMembership;
        mAnalyticsMgr = am;
    }

    public void setView(IPurchaseView view) {
        mView = view;
    }

    public void init(IPurchaseView.PurchaseViewType type) {
        Bundle b;

        // The bundle is used without a null check, so this screen must be opened with launch data.
        // PurchaseManager supplies a bundle to both the monthly and EULA screens.
        b = getNavigation().getLaunchData(mView);

        if (type.equals(IPurchaseView.PurchaseViewType.MONTHLY_PAYMENT_PURCHASE_PAGE)) {
            Ln.i("Initializing monthly payment purchase page");
            // The plan id is an index into the available plans. PurchaseManager passes 0, which
            // picks the first plan, and an id at or past the list size makes get throw.
            final int planID = b.getInt(IPurchaseManager.PURCHASE_PLAN_ID_KEY);
            
            final List<PurchasePlan> purchasePlans = mUserMembership.getAvailablePlans();
            final PurchasePlan activePlan = purchasePlans.get(planID);
    
            final Price price = activePlan.PlanPrice;
    
            mView.setPrice(price.Symbol, price.Value, price.CurrencyCode);
            mView.setNotes(activePlan.PlanNotes);
        } else {
            Ln.d("Initializing EULA purchase page");
            final String eula = b.getString(IPurchaseManager.EULA_TEXT_KEY);
            mView.setEULA(eula);
            mAnalyticsMgr.EULAViewed(IAnalyticsManager.EULAs.EULA_PURCHASE);
        }

        Ln.d("initialized successfully");
    } 

    private IUserMembership mUserMembership;

    private IPurchaseView mView;
    private IAnalyticsManager mAnalyticsMgr;
}
