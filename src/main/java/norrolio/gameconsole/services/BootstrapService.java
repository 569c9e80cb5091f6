package norrolio.gameconsole.services;

import java.io.IOException;

import norrolio.gameconsole.bootstrap.AbstractBootstrapper;

/**
 * Runs the console's first-start steps once.
 */
public interface BootstrapService
{
	void addBootstrapper(AbstractBootstrapper bootstrapper);

	/**
	 * Runs every added step that has not run yet.
	 */
	void bootstrap() throws IOException;

	/**
	 * True once every added step has run.
	 */
	boolean isBootstrapped();
}
