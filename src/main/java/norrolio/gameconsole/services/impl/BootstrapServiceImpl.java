package norrolio.gameconsole.services.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import norrolio.gameconsole.bootstrap.AbstractBootstrapper;
import norrolio.gameconsole.services.BootstrapService;

import roboguice.util.Ln;

/**
 * Runs the added steps in their order, each once: a step's mark stays in the "bootstrap"
 * preferences. A step that fails stops the run; the next run starts again from it.
 */
public class BootstrapServiceImpl implements BootstrapService
{
	private static final String PREFERENCES_BOOTSTRAP = "bootstrap";

	private final SharedPreferences mPreferences;
	private final List<AbstractBootstrapper> mBootstrappers = new ArrayList<AbstractBootstrapper>();

	@Inject
	public BootstrapServiceImpl(Context context)
	{
		mPreferences = context.getSharedPreferences(PREFERENCES_BOOTSTRAP, Context.MODE_PRIVATE);
	}

	@Override
	public synchronized void addBootstrapper(AbstractBootstrapper bootstrapper)
	{
		mBootstrappers.add(bootstrapper);
	}

	@Override
	public synchronized void bootstrap() throws IOException
	{
		for (AbstractBootstrapper bootstrapper : mBootstrappers) {
			if (!bootstrapper.isBootstrapped(mPreferences)) {
				Ln.v("Bootstrapping %s", bootstrapper.getClass().getSimpleName());
				bootstrapper.bootstrap(mPreferences);
			}
		}
	}

	@Override
	public synchronized boolean isBootstrapped()
	{
		for (AbstractBootstrapper bootstrapper : mBootstrappers) {
			if (!bootstrapper.isBootstrapped(mPreferences)) {
				return false;
			}
		}
		return true;
	}
}
