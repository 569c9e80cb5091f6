package norrolio.common.utils;

import android.content.SharedPreferences;

public interface ISharedPreferencesHelper {
	/**
	 * Stores the editor's changes without waiting for the disk write.
	 */
	void apply(SharedPreferences.Editor editor);
}
