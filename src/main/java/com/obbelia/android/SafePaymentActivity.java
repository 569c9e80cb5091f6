/*
 * Base activity that launches SafeObbeliaActivity for a purchase and turns its result intent into
 * a PaymentResponse passed to one of four abstract callbacks. makePayment copies the request's
 * fields into intent extras and starts the activity with REQUEST_OBBELIA_PURCHASE.
 * onActivityResult reads the result extras back, then picks the callback from the result code and,
 * when the payment was processed, from the billing status. Subclasses implement the callbacks and
 * call makePayment.
 */
package com.obbelia.android;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import roboguice.util.Ln;

public abstract class SafePaymentActivity extends Activity {

	/**
	 * Adds named setters over PaymentResponse's single-letter methods so onActivityResult can fill
	 * a response from the result extras.
	 */
	private class MyPaymentResponse extends PaymentResponse {

		public MyPaymentResponse() {
		}

		public void setBillingStatus(int value) {
			a(value);
		}

		public void setCreditAmount(String value) {
			f(value);
		}

		public void setCreditName(String value) {
			e(value);
		}

		public void setMessageId(long id) {
			a(id);
		}

		public void setPaymentCode(String value) {
			b(value);
		}

		public void setPriceAmount(String value) {
			h(value);
		}

		public void setPriceCurrency(String value) {
			g(value);
		}

		public void setProductName(String value) {
			a(value);
		}

		public void setServiceId(String value) {
			d(value);
		}

		public void setUserId(String value) {
			c(value);
		}

	}

	/**
	 * Billing status values read from the BILLINGSTATUS extra; any other value, including the
	 * default 0 when the extra is missing, triggers no callback.
	 */
	private static final int BILLING_STATUS_PENDING = 1;
	private static final int BILLING_STATUS_SUCCESS = 2;
	private static final int BILLING_STATUS_FAILED = 3;

	private static final int REQUEST_OBBELIA_PURCHASE = 234567;
	/**
	 * These equal Activity.RESULT_CANCELED (0) and Activity.RESULT_OK (-1); any other result code
	 * goes to super.onActivityResult.
	 */
	private static final int RESULT_CANCELED = 0;
	private static final int RESULT_PROCESSED = -1;

	protected abstract void onPaymentCanceled(final PaymentResponse response);

	protected abstract void onPaymentFailed(final PaymentResponse response);

	protected abstract void onPaymentPending(final PaymentResponse response);

	protected abstract void onPaymentSuccess(final PaymentResponse response);

	protected final void makePayment(final PaymentRequest paymentRequest) {
		try {
			final boolean isConsumable = paymentRequest.a;
			final String displayString = paymentRequest.b;
			final String productName = paymentRequest.c;
			final String serviceId = paymentRequest.d;
			final String appSecret = paymentRequest.e;

			// A non-consumable purchase needs a product name; the exception is caught below, so it
			// is only logged and no activity is started.
			if (!isConsumable
					&& TextUtils.isEmpty(productName))
				throw new IllegalArgumentException("Payment is non-consumable but no valid product name was specified.");

			// -------------
			// Create intent for starting Obbelia SDK
			// -------------

			final Intent intent = new Intent(this, SafeObbeliaActivity.class);

			intent.putExtra("com.obbelia.android.extra.DISPLAY_STRING", displayString);
			intent.putExtra("com.obbelia.android.extra.PRODUCT_NAME", productName);
			// Consumable maps to product type 0, non-consumable to 1.
			intent.putExtra("com.obbelia.android.extra.PRODUCT_TYPE", isConsumable ? 0 : 1);

			// Service id and secret are sent only as a pair; if either is empty, neither extra is
			// added.
			if (!TextUtils.isEmpty(serviceId) && !TextUtils.isEmpty(appSecret)) {
				intent.putExtra("com.obbelia.android.extra.SERVICE_ID", serviceId);
				intent.putExtra("com.obbelia.android.extra.APP_SECRET", appSecret);
			}

			// -------------
			// Start Obbelia SDK
			// -------------

			startActivityForResult(intent, REQUEST_OBBELIA_PURCHASE);
		} catch (Exception e) {
			Ln.e(e, "could not activate obbelia's activity");
		}
	};

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// -------------
		// Get result from purchase dialog
		// -------------

		if (requestCode == REQUEST_OBBELIA_PURCHASE
				&& intent == null)
			// Purchase dialog returned no data
			return;

		try {
			final MyPaymentResponse res = new MyPaymentResponse();

			// Missing extras leave defaults: message id -1, billing status 0, and null for the
			// strings.
			res.setMessageId(intent.getLongExtra("com.obbelia.android.result.MESSAGEID", -1));
			res.setBillingStatus(intent.getIntExtra("com.obbelia.android.result.BILLINGSTATUS", 0));
			res.setProductName(intent.getStringExtra("com.obbelia.android.result.PRODUCT_NAME"));
			res.setPaymentCode(intent.getStringExtra("com.obbelia.android.result.PAYMENT_CODE"));
			res.setUserId(intent.getStringExtra("com.obbelia.android.result.USER_ID"));
			res.setServiceId(intent.getStringExtra("com.obbelia.android.result.SERVICE_ID"));
			res.setCreditAmount(intent.getStringExtra("com.obbelia.android.result.CREDIT_AMOUNT"));
			res.setCreditName(intent.getStringExtra("com.obbelia.android.result.CREDIT_NAME"));
			res.setPriceAmount(intent.getStringExtra("com.obbelia.android.result.PRICE_AMOUNT"));
			res.setPriceCurrency(intent.getStringExtra("com.obbelia.android.result.PRICE_CURRENCY"));

			// Result code 0 calls onPaymentCanceled whatever the billing status; -1 dispatches on
			// billing status, so status 2 calls onPaymentSuccess while status 0 matches no case
			// and calls nothing.
			if (resultCode == RESULT_CANCELED)
				onPaymentCanceled(res);
			else if (resultCode == RESULT_PROCESSED)
				switch (res.getBillingStatus()) {
				case BILLING_STATUS_PENDING:
					onPaymentPending(res);
					break;

				case BILLING_STATUS_SUCCESS:
					onPaymentSuccess(res);
					break;

				case BILLING_STATUS_FAILED:
					onPaymentFailed(res);
					break;

				default:
					break;

				}
			else
				super.onActivityResult(requestCode, resultCode, intent);
		} catch (Exception e) {
			cj.a(e);
		}

	};
}
