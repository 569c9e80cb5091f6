/*
 * Activity that shows license text inside the purchase flow and closes with a result code for the
 * user's choice. onCreate inflates the layout, wires both buttons to onClick and registers itself
 * with the injected PurchaseController, initialised for the license purchase page. The controller
 * supplies the text through setEULA, and its price and notes updates are ignored.
 */
package norrolio.gameconsole.views.impl;

import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;

import java.util.ArrayList;

import norrolio.gameconsole.activities.BaseActivity;
import norrolio.gameconsole.controllers.PurchaseController;
import norrolio.gameconsole.services.R;
import norrolio.gameconsole.views.IPurchaseView;

import roboguice.inject.InjectView;

public class EulaPurchase extends BaseActivity implements IPurchaseView, View.OnClickListener
{

	@InjectView(R.id.btnEULASubscribe)
	private Button btnSubscribe;

	@InjectView(R.id.txtPurchaseEula)
	private TextView txtPurchaseEula;

	@Inject
	private PurchaseController mController;

	@InjectView(R.id.purchase_page_eula_close)
	private ImageView btnClose;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eula_purchase);
		btnClose.setOnClickListener(this);
		btnSubscribe.setOnClickListener(this);

		mController.setView(this);
		mController.init(PurchaseViewType.EULA_PURCHASE_PAGE);
	}

	@Override
	public void setPrice(String currencySign, double price, String profileCurrency)
	{
		// no op
	}

	@Override
	public void setNotes(ArrayList<String> notes)
	{
		// no op
	}

	@Override
	public void onClick(View v)
	{
		// Close finishes with code 902, subscribe with 901.
		if (v == btnClose)
		{
			closeWithResult(902);
		}
		else if (v == btnSubscribe)
		{
			closeWithResult(901);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event)
	{
		// Back is swallowed, so the screen can be left only through the two buttons.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// nop
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void setEULA(String text)
	{
		txtPurchaseEula.setGravity(Gravity.RIGHT);
		txtPurchaseEula.setText(Html.fromHtml(text));
	}
}
