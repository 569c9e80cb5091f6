/*
 * Builds a working console inside the game's Robolectric run. Tests call install first, which
 * registers the console package, attaches and creates its application and two providers, and wires
 * the game's bind to an in-process SocialService. bootstrapped is then polled through the
 * console's injector until its first-start work finishes.
 */
package platforms.Android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.Process;

import java.lang.reflect.Method;

import norrolio.common.utils.MoDi;
import norrolio.gameconsole.com.GameConsoleApplication;
import norrolio.gameconsole.services.BootstrapService;
import norrolio.gameconsole.services.SocialServiceFactory;
import norrolio.gameconsole.services.contentprovider.BootstrapContentProvider;
import norrolio.gameconsole.services.contentprovider.PersistentDataContentProvider;
import norrolio.gameconsole.services.impl.SocialService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Installs the Game Console beside the game in the game's run, as a phone holds both: its package
 * (version 8), its application created over a context of its own, its two content providers and
 * the SocialService the game binds.
 */
final class InstalledConsole {
	static final String PERSISTENT = "norrolio.gameconsole.services.contentprovider.persistent";

	private InstalledConsole() {
	}

	static GameConsoleApplication install() throws Exception {
		Application game = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = SocialServiceFactory.CONSOLE_PACKAGE;
		info.versionCode = 8;
		// Registering the package lets the game's package queries find the console, which is how
		// it chooses the console's service over its own.
		shadowOf(game.getPackageManager()).installPackage(info);
		// the console's service asks which packages the calling process runs
		shadowOf(game.getPackageManager()).setPackagesForUid(Process.myUid(), game.getPackageName());

		final GameConsoleApplication console = new GameConsoleApplication();
		// attachBaseContext is protected, so reflection is the only way to give the console and
		// later the service a base context; the same Method is reused for the service.
		Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
		attach.setAccessible(true);
		// The wrapper routes getApplicationContext back to the console, so console code asking for
		// its application reaches the console rather than the game's Application.
		attach.invoke(console, new ContextWrapper(game.getBaseContext()) {
			@Override
			public Context getApplicationContext() {
				return console;
			}
		});
		// onCreate must follow the attach, since it relies on the base context being set.
		console.onCreate();
		// The providers are registered after onCreate so they are attached to a fully created
		// console.
		provider(console, new PersistentDataContentProvider(), PERSISTENT);
		provider(console, new BootstrapContentProvider(), "norrolio.gameconsole.services.contentprovider.bootstrap");

		SocialService service = new SocialService();
		// The service's base context is the console itself, so it shares the console's application
		// state.
		attach.invoke(service, console);
		service.onCreate();
		// Any bindService for this component receives the binder the service returned, keeping
		// game and console in one process.
		shadowOf(game).setComponentNameAndServiceForBindService(
				new ComponentName(SocialServiceFactory.CONSOLE_PACKAGE, SocialService.class.getName()),
				service.onBind(new Intent(SocialServiceFactory.SERVICE_ACTION)));
		return console;
	}

	private static void provider(Context console, ContentProvider provider, String authority) {
		ProviderInfo info = new ProviderInfo();
		info.authority = authority;
		// attachInfo binds the provider to the console context and its authority;
		// registerProviderInternal then makes the shadow content resolver send that authority to
		// this instance.
		provider.attachInfo(console, info);
		ShadowContentResolver.registerProviderInternal(authority, provider);
	}

	/** Waits until the console's first-start bootstrap is done (5 s at most). */
	static boolean bootstrapped(GameConsoleApplication console) throws InterruptedException {
		BootstrapService bootstrap = MoDi.getInjector(console).getInstance(BootstrapService.class);
		for (int i = 0; i < 500 && !bootstrap.isBootstrapped(); i++) {
			Thread.sleep(10);
		}
		// False means the 500 tries of 10 ms ran out before bootstrap finished.
		return bootstrap.isBootstrapped();
	}
}
