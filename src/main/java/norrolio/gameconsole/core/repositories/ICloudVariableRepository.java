package norrolio.gameconsole.core.repositories;

import java.util.Map;

import norrolio.gameconsole.core.models.Application;

/**
 * The values games keep in the console, by game and key.
 */
public interface ICloudVariableRepository
{
	/**
	 * @throws IllegalArgumentException when the game holds no value under key
	 */
	float queryCloudValue(Application app, String key);

	/**
	 * Stores the value, replacing the one held under the key.
	 */
	void storeCloudValue(Application app, String key, float value);

	/**
	 * Stores all values at once.
	 * @return the number of values stored
	 */
	int bulkUpdate(Application app, Map<String, Float> values);
}
