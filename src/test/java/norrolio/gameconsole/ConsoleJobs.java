package norrolio.gameconsole;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.google.inject.Injector;

import java.util.function.BooleanSupplier;

import norrolio.gameconsole.services.BootstrapService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import roboguice.application.RoboApplication;

/**
 * What the background jobs' tests share: the console Robolectric started (GameConsoleApplication),
 * its first-start bootstrap from the server stand-in, the network, and waiting for work on other threads.
 */
public final class ConsoleJobs {
	private static NetworkInfo sNetwork;

	private ConsoleJobs() {
	}

	public static Injector injector() {
		return ((RoboApplication) RuntimeEnvironment.getApplication()).getInjector();
	}

	/** The console's injector once its first-start bootstrap is done. */
	public static Injector bootstrapped() {
		BootstrapService bootstrap = injector().getInstance(BootstrapService.class);
		waitFor(bootstrap::isBootstrapped);
		return injector();
	}

	/** Takes the device off the network (no active network); goOnline() brings the network back. */
	public static void goOffline() {
		sNetwork = connectivity().getActiveNetworkInfo();
		shadowOf(connectivity()).setActiveNetworkInfo(null);
	}

	public static void goOnline() {
		shadowOf(connectivity()).setActiveNetworkInfo(sNetwork);
	}

	/** Puts a SIM in the device, as the host holds it: its IMSI and phone number. */
	public static void insertSim() {
		ShadowTelephonyManager sim = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
		sim.setSubscriberId("310410123456789");
		sim.setLine1Number("15551234567");
	}

	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** Waits until done answers true (at most 10 s); a background task may change the answer after. */
	public static void waitFor(BooleanSupplier done) {
		boolean met = done.getAsBoolean();
		for (int i = 0; i < 1000 && !met; i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
			met = done.getAsBoolean();
		}
		assertTrue(met);
	}
}
