/*
 * Opens a purchase view and returns the page type it chose. The keys name the entries in the
 * launch data.
 */
package norrolio.gameconsole.controllers;

import norrolio.common.mvc.IView;
import norrolio.gameconsole.views.IPurchaseView;

public interface IPurchaseManager {
    String PURCHASE_PLAN_ID_KEY = "PURCHASE_PLAN_ID";
    String EULA_TEXT_KEY ="EULA_KEY";

    IPurchaseView.PurchaseViewType showPurchase(IView purchaseView);
}
