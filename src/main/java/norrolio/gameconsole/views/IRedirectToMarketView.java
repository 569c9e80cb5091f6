/*
 * View of the market dialog: it takes one typeface for its texts and tells every registered
 * listener of OK and Cancel clicks.
 */
package norrolio.gameconsole.views;

import android.graphics.Typeface;

import norrolio.common.mvc.IView;

public interface IRedirectToMarketView extends IView
{
	public interface Listener
	{
		void onOkClicked();

		void onCancelClicked();
	}

	void setSpecialTypeface(Typeface typeface);

	void addListener(Listener listener);

	void removeListener(Listener listener);
}
