/*
 * Applies a SharedPreferences editor's pending changes by calling apply on it.
 */
package norrolio.common.utils;

import android.content.SharedPreferences;

public class SharedPreferencesHelper implements ISharedPreferencesHelper {
	@Override
	public void apply(SharedPreferences.Editor editor) {
		editor.apply();
	}
}
