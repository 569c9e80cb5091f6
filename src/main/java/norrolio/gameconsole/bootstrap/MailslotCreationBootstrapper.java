/*
 * A first-start step that creates the mailslot through MailslotService. It then records under its
 * fixed UUID, in the given preferences, that it has run.
 */
package norrolio.gameconsole.bootstrap;

import android.content.SharedPreferences;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.UUID;

import norrolio.common.components.mailslot.MailslotService;

/**
 * Makes the mailslot the award messages are left in.
 */
public class MailslotCreationBootstrapper extends AbstractBootstrapper {
	private final MailslotService mMailslotService;

	@Inject
	public MailslotCreationBootstrapper(MailslotService mailslotService) {
		super(UUID.fromString("0b7c6f4e-3d2a-4f51-9a8e-5c1d2e3f4a01"));
		mMailslotService = mailslotService;
	}

	@Override
	public void bootstrap(SharedPreferences preferences) throws IOException {
		mMailslotService.create();
		// If create throws, the step is never marked, so isBootstrapped stays false for this UUID.
		markBootstrapped(preferences);
	}
}
