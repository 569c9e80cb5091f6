package norrolio.gameconsole.services;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import norrolio.common.logger.L;

/**
 * this singleton service provides access to the telephony manager. it mainly
 * exists in order to support simulations of sim and phone number. Use
 * "simulatedPhoneNumber" resource for simulating phone number and
 * "simulatedIMSI" for simulating IMSI
 * 
 */
public class TelephonyService {

	/**
	 * Created eagerly at class load, so getInstance needs no locking.
	 */
	private static TelephonyService sInstance = new TelephonyService(); 
	private static final String SIM_UNINITIALIZED_PREFIX = "000";
	/**
	 * An IMSI must be longer than this, so 12 characters or fewer count as invalid.
	 */
	private static final int MINIMAL_IMSI_LENGTH = 12;
	private static final int SECURED_IMSI_LENGTH = 5;

	// singleton
	private TelephonyService() {
	}

	/**
	 * get the instance of this service
	 * 
	 * @return the singleton instance
	 */
	public static TelephonyService getInstance() {
		return sInstance;
	}

	/**
	 * accesses the sim card (IMSI may be simulated) and
	 * return it's serial.
	 * 
	 * @param context
	 * @return IMSI of the SIM card, or null if unavailable or the SIM is
	 *         uninitialized
	 */
	public String getSubscriberId(Context context) {
		// getIdentifier returns 0 when no such resource exists, leaving res null and using the
		// real SIM.
		int resourceId = context.getResources().getIdentifier(
				"simulatedIMSI", "string", context.getPackageName());
		String res = null;
		if (resourceId != 0x0) {
			res = context.getString(resourceId);
		} 
		// An empty simulated value falls through to the real SIM.
		if (res != null && res.length() > 0) {
			L.i("IMSI is simulated");
		} else {
			TelephonyManager manager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			res = manager.getSubscriberId();
			if (!isSubscriberIdValid(res)) {
				L.w("an invalid (short or null) IMSI number was extracted. resolving to sim extraction alternative using the runtime " + res);
				try {
					// Fallback reads the ril.IMSI system property; its first line replaces the
					// IMSI only when longer than the TelephonyManager value.
					Process process = Runtime.getRuntime().exec("getprop ril.IMSI");					
					BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
					String line = reader.readLine();
					if(line != null && (res == null || res.length() < line.length())){
						res = line;
					}
				} catch (IOException e) {
					L.e("Error resolving IMSI using runtime, forgetting that");
				}
			}
		}
		/* An IMSI starting with the uninitialized SIM prefix is discarded,
		 * so no login is performed with it.
		 */
		if (res != null && res.startsWith(SIM_UNINITIALIZED_PREFIX)) {
			res = null;
		}

		return res;
	}

	/**
	 * get last 5 digits of IMSI if applicable. it may also be simulated ;]
	 * 
	 * @param context
	 * @return last digits of the IMSI, or null if there is no IMSI
	 */
	public String getSecuredSubscriberId(Context context) {
		String subId = getSubscriberId(context);
		String securedSubId = null;
		if (subId != null) {
			// Keeps the last five characters, e.g. "123456789012345" gives "12345"; a value
			// shorter than five throws StringIndexOutOfBoundsException.
			securedSubId = subId.substring(subId.length() - SECURED_IMSI_LENGTH, subId.length());
		}
		return securedSubId;
	}

	/***
	 * Get the phone number from the SIM information (may be simulated).
	 * 
	 * @return Users phone number as reported by the telephony manager
	 */
	public String getPhoneNumber(Context context) {

		String res = null;
		int resourceId = context.getResources().getIdentifier(
				"simulatedPhoneNumber", "string",
				context.getPackageName());
		if (resourceId != 0x0) {
			res = context.getString(resourceId);
		} 
		// A simulated value equal to "null" in any case disables simulation; unlike the IMSI
		// check, an empty string counts as simulated.
		if (res != null && ! res.toLowerCase().equals("null")) {
			L.i("Phone number is simulated");
		} else {

			TelephonyManager mTelephonyMgr;
			mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// getLine1Number may return null or an empty string when the SIM does not store the
			// number.
			res = mTelephonyMgr.getLine1Number();
		}

		return res;
	}
	
	public boolean isSubscriberIdValid( String id ){
		return id != null && id.length() > MINIMAL_IMSI_LENGTH;
	}

}
