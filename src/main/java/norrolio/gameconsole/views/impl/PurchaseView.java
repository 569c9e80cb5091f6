/*
 * An activity that is its own IPurchaseView: it hands itself to PurchaseController, which fills in
 * price, notes, EULA and status through the setters. Subscribe closes the page with 901 and Back
 * with 902.
 */
package norrolio.gameconsole.views.impl;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;

import java.util.ArrayList;

import norrolio.gameconsole.activities.BaseActivity;
import norrolio.gameconsole.controllers.PurchaseController;
import norrolio.gameconsole.services.R;
import norrolio.gameconsole.views.IPurchaseView;

import roboguice.inject.InjectView;

/**
 * The monthly payment purchase page ("PurchaseScreen"): the plan's price and notes; Subscribe
 * closes it with 901, Back with 902, as the EULA purchase page does.
 */
public class PurchaseView extends BaseActivity implements IPurchaseView, View.OnClickListener
{
	@InjectView(R.id.txtPurchasePrice)
	private TextView txtPrice;

	@InjectView(R.id.txtPurchaseNotes)
	private TextView txtNotes;

	@InjectView(R.id.txtPurchaseEula)
	private TextView txtEula;

	@InjectView(R.id.txtPurchaseStatus)
	private TextView txtStatus;

	@InjectView(R.id.btnSubscribe)
	private Button btnSubscribe;

	@Inject
	private PurchaseController mController;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchase);
		// Subscribe is the only button given this listener, so every onClick means subscribe.
		btnSubscribe.setOnClickListener(this);

		mController.setView(this);
		mController.init(PurchaseViewType.MONTHLY_PAYMENT_PURCHASE_PAGE);
	}

	@Override
	public void onBackPressed()
	{
		closeWithResult(902);
	}

	@Override
	public void onClick(View v)
	{
		closeWithResult(901);
	}

	@Override
	public void setPrice(String formattedPrice, double priceInNumbers, String currencySymbol)
	{
		// For example, "$", 4.5 and "USD" show "$4.50 USD"; %.2f rounds to two decimals in the
		// default locale's format.
		txtPrice.setText(String.format("%s%.2f %s", formattedPrice, priceInNumbers, currencySymbol));
	}

	@Override
	public void setEULA(String eula)
	{
		txtEula.setText(eula);
	}

	@Override
	public void setNotes(ArrayList<String> notes)
	{
		// Each note goes on a line of its own.
		txtNotes.setText(TextUtils.join("\n", notes));
	}

	@Override
	public void setStatusText(int resourceId)
	{
		txtStatus.setText(resourceId);
	}

	@Override
	public void setStatusText(String text)
	{
		txtStatus.setText(text);
	}
}
