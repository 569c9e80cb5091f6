package norrolio.gameconsole.views.impl;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import norrolio.common.mvc.BaseView;
import norrolio.gameconsole.services.R;
import norrolio.gameconsole.views.IRedirectToMarketView;

/**
 * The market dialog (redirect for download, or rate us) over its layout's OK and Cancel buttons.
 */
public class RedirectToMarketViewImpl extends BaseView implements IRedirectToMarketView, View.OnClickListener
{
	private final List<Listener> mListeners = new ArrayList<Listener>();

	private Typeface mTypeface;

	@Override
	public void setRootLayout(View rootLayout)
	{
		super.setRootLayout(rootLayout);
		rootLayout.findViewById(R.id.market_dialog_ok).setOnClickListener(this);
		rootLayout.findViewById(R.id.market_dialog_cancel).setOnClickListener(this);
		applyTypeface();
	}

	/**
	 * The activity sets the typeface before the layout; it is applied to the layout's texts when both are there.
	 */
	@Override
	public void setSpecialTypeface(Typeface typeface)
	{
		mTypeface = typeface;
		applyTypeface();
	}

	private void applyTypeface()
	{
		if (mTypeface == null || getRootLayout() == null) {
			return;
		}
		int[] ids = { R.id.market_dialog_title, R.id.market_dialog_text, R.id.market_dialog_ok, R.id.market_dialog_cancel };
		for (int id : ids) {
			((TextView) getRootLayout().findViewById(id)).setTypeface(mTypeface);
		}
	}

	@Override
	public void addListener(Listener listener)
	{
		mListeners.add(listener);
	}

	@Override
	public void removeListener(Listener listener)
	{
		mListeners.remove(listener);
	}

	@Override
	public void onClick(View v)
	{
		for (Listener listener : new ArrayList<Listener>(mListeners)) {
			if (v.getId() == R.id.market_dialog_ok) {
				listener.onOkClicked();
			}
			else {
				listener.onCancelClicked();
			}
		}
	}
}
