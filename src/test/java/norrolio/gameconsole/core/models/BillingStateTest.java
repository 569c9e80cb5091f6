package norrolio.gameconsole.core.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.Test;

public class BillingStateTest {

	private static Hashtable<String, Object> param(String key, String value) {
		Hashtable<String, Object> p = new Hashtable<String, Object>();
		p.put("Key", key);
		p.put("Value", value);
		return p;
	}

	@Test
	public void readsStateTransactionAndParams() {
		Hashtable<String, Object> input = new Hashtable<String, Object>();
		input.put("State", "UO_AUTH_REQUIRED");
		input.put("TransactionID", 42);
		ArrayList<Hashtable<String, Object>> params = new ArrayList<Hashtable<String, Object>>();
		params.add(param(BillingState.KEY_BILLING_STATE_SHORT_CODE, "1234"));
		params.add(param(BillingState.KEY_BILLING_STATE_SECRET, "s"));
		input.put("Params", params);

		BillingState state = BillingState.fromKeyValue(input);

		assertEquals(BillingState.BillingCode.UO_AUTH_REQUIRED, state.State);
		assertEquals(42, state.TransactionID);
		assertEquals("1234", state.Params.get("Shortcode"));
		assertEquals("s", state.Params.get("Secret"));
	}

	@Test
	public void missingStateOrParamsOrParamKeyIsRefused() {
		Hashtable<String, Object> noState = new Hashtable<String, Object>();
		noState.put("Params", new ArrayList<Object>());
		assertThrows(JsonParseException.class, () -> BillingState.fromKeyValue(noState));

		Hashtable<String, Object> noParams = new Hashtable<String, Object>();
		noParams.put("State", "COMPLETED");
		assertThrows(JsonParseException.class, () -> BillingState.fromKeyValue(noParams));

		Hashtable<String, Object> noKey = new Hashtable<String, Object>();
		noKey.put("State", "COMPLETED");
		ArrayList<Hashtable<String, Object>> params = new ArrayList<Hashtable<String, Object>>();
		Hashtable<String, Object> p = new Hashtable<String, Object>();
		p.put("Value", "v");
		params.add(p);
		noKey.put("Params", params);
		assertThrows(JsonParseException.class, () -> BillingState.fromKeyValue(noKey));
	}
}
