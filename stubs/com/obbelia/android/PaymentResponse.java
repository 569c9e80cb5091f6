package com.obbelia.android;

/**
 * Stand-in for the Obbelia payment SDK (a billing service, not served and not rebuilt): a payment's
 * outcome as the payment activity hands it back.
 */
public class PaymentResponse {
	private int mBillingStatus;
	private long mMessageId;
	private String mProductName, mPaymentCode, mUserId, mServiceId, mCreditName, mCreditAmount, mPriceCurrency,
			mPriceAmount;

	public PaymentResponse() {
	}

	void a(int billingStatus) {
		mBillingStatus = billingStatus;
	}

	void a(long messageId) {
		mMessageId = messageId;
	}

	void a(String productName) {
		mProductName = productName;
	}

	void b(String paymentCode) {
		mPaymentCode = paymentCode;
	}

	void c(String userId) {
		mUserId = userId;
	}

	void d(String serviceId) {
		mServiceId = serviceId;
	}

	void e(String creditName) {
		mCreditName = creditName;
	}

	void f(String creditAmount) {
		mCreditAmount = creditAmount;
	}

	void g(String priceCurrency) {
		mPriceCurrency = priceCurrency;
	}

	void h(String priceAmount) {
		mPriceAmount = priceAmount;
	}

	public int getBillingStatus() {
		return mBillingStatus;
	}
}
