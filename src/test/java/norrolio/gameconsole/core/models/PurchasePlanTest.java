package norrolio.gameconsole.core.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

public class PurchasePlanTest {

	private static Hashtable<String, Object> plan() {
		Hashtable<String, Object> price = new Hashtable<String, Object>();
		price.put("Value", 5);
		price.put("CurrencyCode", "EUR");
		price.put("Symbol", "\u20ac");
		Hashtable<String, Object> plan = new Hashtable<String, Object>();
		plan.put("Id", 3);
		plan.put("PlanPrice", price);
		plan.put("PlanNotes", new ArrayList<Object>(Arrays.asList("monthly", "cancel any time")));
		return plan;
	}

	@Test
	public void readsIdPriceAndNotes() {
		PurchasePlan plan = PurchasePlan.fromKeyValue(plan());
		assertEquals(3L, plan.Id);
		assertEquals(5.0, plan.PlanPrice.Value, 0);
		assertEquals("EUR", plan.PlanPrice.CurrencyCode);
		assertEquals("\u20ac", plan.PlanPrice.Symbol);
		assertEquals(Arrays.asList("monthly", "cancel any time"), plan.PlanNotes);
	}

	@Test
	public void missingPlanOrPriceKeyIsRefused() {
		for (String key : new String[] { "Id", "PlanPrice", "PlanNotes" }) {
			Hashtable<String, Object> input = plan();
			input.remove(key);
			assertThrows(key, JsonParseException.class, () -> PurchasePlan.fromKeyValue(input));
		}
		Hashtable<String, Object> noValue = plan();
		((Hashtable<?, ?>) noValue.get("PlanPrice")).remove("Value");
		assertThrows(JsonParseException.class, () -> PurchasePlan.fromKeyValue(noValue));
	}
}
