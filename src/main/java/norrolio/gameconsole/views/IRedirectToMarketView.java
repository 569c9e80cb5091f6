package norrolio.gameconsole.views;

import android.graphics.Typeface;

import norrolio.common.mvc.IView;

public interface IRedirectToMarketView extends IView
{
	void setSpecialTypeface(Typeface typeface);
}
