package norrolio.gameconsole.core.models;

import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * model used in webapi for a plan the user can buy
 */
public class PurchasePlan {

	private static final String KEY_ID = "Id";
	private static final String KEY_PLAN_PRICE = "PlanPrice";
	private static final String KEY_PLAN_NOTES = "PlanNotes";
	private static final String KEY_PRICE_VALUE = "Value";
	private static final String KEY_PRICE_CURRENCY_CODE = "CurrencyCode";
	private static final String KEY_PRICE_SYMBOL = "Symbol";

	/**
	 * kinds of plans
	 */
	public static enum PlanTypes {
		ALL_YOU_CAN_EAT
	};

	@SerializedName("Id")
	public long Id;

	@SerializedName("PlanPrice")
	public Price PlanPrice;

	@SerializedName("PlanNotes")
	public ArrayList<String> PlanNotes = new ArrayList<String>();

	/**
	 * create instance from a key/value representation of the plan
	 * 
	 * @param input key/value representation of the plan: Id, PlanPrice (Value, CurrencyCode,
	 *            Symbol) and PlanNotes, a list of strings
	 * @return the parsed plan
	 */
	public static PurchasePlan fromKeyValue(Hashtable<String, Object> input) {
		PurchasePlan ret = new PurchasePlan();

		// Every key is required; a missing one throws JsonParseException. Numbers may arrive as
		// any Number, since the JSON decoder gives Integer, Long or Double.
		ret.Id = ((Number) require(input, KEY_ID)).longValue();

		@SuppressWarnings("unchecked")
		Hashtable<String, Object> price = (Hashtable<String, Object>) require(input, KEY_PLAN_PRICE);
		ret.PlanPrice = new Price();
		ret.PlanPrice.Value = ((Number) require(price, KEY_PRICE_VALUE)).doubleValue();
		ret.PlanPrice.CurrencyCode = (String) require(price, KEY_PRICE_CURRENCY_CODE);
		ret.PlanPrice.Symbol = (String) require(price, KEY_PRICE_SYMBOL);

		ArrayList<?> notes = (ArrayList<?>) require(input, KEY_PLAN_NOTES);
		for (int i = 0; i < notes.size(); i++) {
			ret.PlanNotes.add((String) notes.get(i));
		}

		return ret;
	}

	private static Object require(Hashtable<String, Object> input, String key) {
		if (!input.containsKey(key)) {
			throw new JsonParseException(String.format("%s not found", key));
		}
		return input.get(key);
	}

}
