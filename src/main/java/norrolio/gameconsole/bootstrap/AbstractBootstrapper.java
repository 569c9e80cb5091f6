package norrolio.gameconsole.bootstrap;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * A first-start step of the console. Each step is known by its UUID; once it has run it marks
 * itself bootstrapped in the preferences it was given, and it is not run again.
 */
public abstract class AbstractBootstrapper {
	private final UUID mId;

	protected AbstractBootstrapper(UUID id) {
		mId = id;
	}

	public UUID getId() {
		return mId;
	}

	/**
	 * Runs the step; it calls markBootstrapped(preferences) when done.
	 */
	public abstract void bootstrap(SharedPreferences preferences) throws IOException;

	public boolean isBootstrapped(SharedPreferences preferences) {
		return preferences.getBoolean(mId.toString(), false);
	}

	protected void markBootstrapped(SharedPreferences preferences) {
		preferences.edit().putBoolean(mId.toString(), true).commit();
	}
}
