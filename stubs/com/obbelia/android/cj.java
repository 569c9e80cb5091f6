package com.obbelia.android;

import android.util.Log;

/**
 * Stand-in for the Obbelia payment SDK (a billing service, not served and not rebuilt): its error
 * reporter, which here only logs.
 */
public class cj {
	public static void a(Exception e) {
		Log.e("Obbelia", "payment error", e);
	}
}
