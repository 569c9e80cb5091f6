package com.obbelia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Obbelia payment SDK (a billing service, not served and not rebuilt): the payment
 * dialog. It never charges: it tells the user that paying is not possible here and answers the
 * request as a failed payment (billing status 3), with the product and service it was given.
 */
public class ObbeliaActivity extends Activity {
	private static final int DIALOG_PAYMENT = 1;
	private static final int BILLING_STATUS_FAILED = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showDialog(DIALOG_PAYMENT);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		String display = getIntent().getStringExtra("com.obbelia.android.extra.DISPLAY_STRING");
		return new AlertDialog.Builder(this)
				.setTitle(display)
				.setMessage("Payment is not available.")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent result = new Intent();
						result.putExtra("com.obbelia.android.result.BILLINGSTATUS", BILLING_STATUS_FAILED);
						result.putExtra("com.obbelia.android.result.PRODUCT_NAME",
								getIntent().getStringExtra("com.obbelia.android.extra.PRODUCT_NAME"));
						result.putExtra("com.obbelia.android.result.SERVICE_ID",
								getIntent().getStringExtra("com.obbelia.android.extra.SERVICE_ID"));
						setResult(RESULT_OK, result);
						finish();
					}
				})
				.create();
	}
}
