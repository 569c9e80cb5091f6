package com.obbelia.android;

/**
 * Stand-in for the Obbelia payment SDK (a billing service, not served and not rebuilt): builds a PaymentRequest.
 */
public class PaymentRequestBuilder {
	private final PaymentRequest mRequest = new PaymentRequest();

	public PaymentRequestBuilder setConsumable(boolean consumable) {
		mRequest.a = consumable;
		return this;
	}

	public PaymentRequestBuilder setService(String serviceId, String appSecret) {
		mRequest.d = serviceId;
		mRequest.e = appSecret;
		return this;
	}

	public PaymentRequestBuilder setDisplayString(String displayString) {
		mRequest.b = displayString;
		return this;
	}

	public PaymentRequest build() {
		return mRequest;
	}
}
