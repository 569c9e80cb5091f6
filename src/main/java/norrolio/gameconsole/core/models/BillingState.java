/*
 * Describes a billing transaction outcome: a BillingCode state, a transaction id and string
 * parameters. It is either mapped by Gson through the SerializedName fields or built by
 * fromKeyValue from a generic map. fromKeyValue checks the required keys in order, State then
 * Params, and throws JsonParseException on the first one missing, so it never returns a partly
 * filled object.
 */
package norrolio.gameconsole.core.models;

import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * model used in webapi for billing current state
 */
public class BillingState {

	/**
	 * Keys of the generic map read by fromKeyValue; Key and Value are looked up inside each entry
	 * of the Params list, not at the top level.
	 */
	private static final String KEY_PARAMS = "Params";
	private static final String KEY_STATE = "State";
	private static final String KEY_TRANSACTION_ID = "TransactionID";
	private static final String KEY_PARAMS_VALUE = "Value";
	private static final String KEY_PARAMS_KEY = "Key";

	/**
	 * shortcode billing code param
	 */
	public static final String KEY_BILLING_STATE_SHORT_CODE = "Shortcode";

	/**
	 * shortcode secret param
	 */
	public static final String KEY_BILLING_STATE_SECRET = "Secret";

	/**
	 * states of billing
	 */
	public static enum BillingCode {
		UO_AUTH_REQUIRED, BILLING_NOT_SUPPORTED, COMPLETED, USER_ALREADY_PAID, MUST_PURCHASE_VIA_3G, INVALID_REQUEST
	};

	@SerializedName("State")
	public BillingCode State;

	@SerializedName("TransactionID")
	public int TransactionID;

	@SerializedName("Params")
	public Hashtable<String, Object> Params = new Hashtable<String, Object>();

	/**
	 * create instance from a key/value representation of the transaction state
	 * 
	 * @param input key/value representation of the state
	 * @return the parsed billing state
	 */
	public static BillingState fromKeyValue(Hashtable<String, Object> input) {
		BillingState ret = new BillingState();

		if (!input.containsKey(KEY_STATE)) {
			throw new JsonParseException(String.format("%s not found",
					KEY_STATE));
		}

		// valueOf needs the exact constant name, so "COMPLETED" maps to COMPLETED while
		// "completed" throws IllegalArgumentException.
		ret.State = BillingCode.valueOf((String) input.get(KEY_STATE));

		// TransactionID is optional; without it the field stays 0.
		if (input.containsKey(KEY_TRANSACTION_ID)) {
			ret.TransactionID = (Integer) input.get(KEY_TRANSACTION_ID);
		}

		if (!input.containsKey(KEY_PARAMS)) {
			throw new JsonParseException(String.format("%s not found",
					KEY_PARAMS));
		}

		@SuppressWarnings("unchecked")
		ArrayList<Hashtable<String, Object>> params = (ArrayList<Hashtable<String, Object>>) input
				.get(KEY_PARAMS);

		// Example: Params [{Key: "Shortcode", Value: "a"}, {Key: "Shortcode", Value: "b"}] yields
		// one entry, Shortcode -> "b", because a later put replaces an earlier one; an empty list
		// leaves Params empty.
		for (int i = 0; i < params.size(); i++) {

			if (!params.get(i).containsKey(KEY_PARAMS_KEY)) {
				throw new JsonParseException(String.format(
						"key \"%s\" not found in params dictionary",
						KEY_PARAMS_KEY));
			}

			String key = (String) params.get(i).get(KEY_PARAMS_KEY);

			if (!params.get(i).containsKey(KEY_PARAMS_VALUE)) {
				throw new JsonParseException(String.format(
						"key \"%s\" not found in params dictionary",
						KEY_PARAMS_VALUE));
			}

			String value = (String) params.get(i).get(KEY_PARAMS_VALUE);

            ret.Params.put(key, value);
		}

		return ret;
	}

}
