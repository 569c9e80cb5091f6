/*
 * Purchase screen contract: a price as formatted text with its numeric value and currency symbol,
 * a EULA, notes, and status text given as a string resource id or as raw text.
 */
package norrolio.gameconsole.views;

import java.util.ArrayList;

import norrolio.common.mvc.IView;

public interface IPurchaseView extends IView {
	public enum PurchaseViewType {
		MONTHLY_PAYMENT_PURCHASE_PAGE, 
		EULA_PURCHASE_PAGE,
		OBBELIA_PURCHASE_PAGE;
	}

	void setPrice(String formattedPrice, double priceInNumbers, String currencySymbol);
	
	void setEULA(String eula);
	
	void setNotes(ArrayList<String> notes);
	
	void setStatusText(int resourceId);
	
	void setStatusText(String text);
}
