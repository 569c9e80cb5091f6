/*
 * Activity that runs a payment on the SDK's SafePaymentActivity base, with
 * ObbeliaPurchaseController doing the work. onCreate gets the controller from the application's
 * injector, registers this activity as its view and starts the purchase. The controller can then
 * call showPurchaseRequest to launch the payment, and the four outcome callbacks go straight back
 * to it. Status text shows as short toasts, and closeWithResult sets the result code and finishes.
 */
package norrolio.gameconsole.views.impl;

import android.os.Bundle;
import android.widget.Toast;

import com.obbelia.android.PaymentRequest;
import com.obbelia.android.PaymentResponse;
import com.obbelia.android.SafePaymentActivity;
import com.google.inject.Injector;

import norrolio.common.mvc.IActivityView;
import norrolio.gameconsole.controllers.ObbeliaPurchaseController;

import roboguice.application.RoboApplication;

/**
 * Forwards Obbelia payment callbacks to ObbeliaPurchaseController. This activity holds no payment
 * logic of its own.
 */
public class ObbeliaPurchase extends SafePaymentActivity implements IActivityView
{
	/**
	 * Set in onCreate; every callback below relies on onCreate having run.
	 */
	private ObbeliaPurchaseController mController;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Comes from the application's injector rather than field injection, which requires the
		// Application to be a RoboApplication.
		mController = getInjector().getInstance(ObbeliaPurchaseController.class);

		mController.setView(this);

		// Called after setView, so the controller already holds this view when the purchase
		// starts.
		mController.purchase();
	}

	/**
	 * The outcome callbacks are final, so subclasses cannot change the forwarding.
	 */
	@Override
	protected final void onPaymentCanceled(PaymentResponse paymentResponse)
	{
		mController.onPaymentCanceled(paymentResponse);
	}

	@Override
	protected final void onPaymentFailed(PaymentResponse paymentResponse)
	{
		mController.onPaymentFailed(paymentResponse);
	}

	@Override
	protected final void onPaymentPending(PaymentResponse paymentResponse)
	{
		mController.onPaymentPending(paymentResponse);
	}

	@Override
	protected final void onPaymentSuccess(PaymentResponse paymentResponse)
	{
		mController.onPaymentSuccess(paymentResponse);
	}

	@Override
	public void closeWithResult(int result)
	{
		setResult(result);
		finish();
	}

	public void showPurchaseRequest(PaymentRequest pr)
	{
		makePayment(pr);
	}

	private Injector getInjector()
	{
		return ((RoboApplication) getApplication()).getInjector();
	}

	@Override
	public void setStatusText(int resId)
	{
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();		
	}

	@Override
	public void setStatusText(String text)
	{
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();		
	}
}
