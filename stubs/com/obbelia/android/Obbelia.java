package com.obbelia.android;

/**
 * Stand-in for the Obbelia payment SDK (a billing service, not served and not rebuilt): the SDK's
 * switches; the stand-in keeps them and sends nothing anywhere.
 */
public class Obbelia {
	static boolean sLoggingEnabled;
	static boolean sFlurryEnabled;

	public static void setLoggingEnabled(boolean enabled) {
		sLoggingEnabled = enabled;
	}

	public static void setFlurryEnabled(boolean enabled) {
		sFlurryEnabled = enabled;
	}
}
