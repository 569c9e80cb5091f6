package norrolio.gameconsole.core.models;

import com.google.gson.annotations.SerializedName;

/**
 * The language the server answers in, e.g. "en".
 */
public class LocaleInfo
{
	@SerializedName("Locale")
	public String Locale;

	@Override
	public String toString() {
		return String.format("LocaleInfo - Locale = %s", Locale);
	}
}
