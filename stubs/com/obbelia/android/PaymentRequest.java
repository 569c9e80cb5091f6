package com.obbelia.android;

/**
 * Stand-in for the Obbelia payment SDK (a billing service, not served and not rebuilt): a payment request
 * (a consumable flag, display string, product name, service id, app secret).
 */
public class PaymentRequest {
	boolean a;
	String b;
	String c;
	String d;
	String e;
}
