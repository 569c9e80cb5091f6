package norrolio.common.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import norrolio.common.logger.faults.SimpleExceptionHandler;
import norrolio.server.ConsoleServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.util.Ln;

/**
 * C16: the console's log (RoboGuice's Ln through PersistentPrint into RemoteLogger) is uploaded to
 * the server's logging service when the crash handler flushes it.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteLoggingJobTest {

	/** Crashes as an uncaught exception does; the handler's System.exit is stopped here. */
	private static void crash(String message) {
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(handler instanceof SimpleExceptionHandler);
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			handler.uncaughtException(Thread.currentThread(), new IllegalStateException(message));
			fail("the crash handler returned");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
			// The process is gone; the next start sets a handler of its own.
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
	}

	@Test
	public void aCrashUploadsTheLogToTheLoggingService() throws Exception {
		ConsoleServerStandIn server = new ConsoleServerStandIn().start(ConsoleServerStandIn.DEFAULT_PORT);
		try {
			Ln.i("remote logging job %d", 16);
			Ln.d("not at the release log level");
			crash("boom");
			// Uploaded before the handler ends the process.
			assertEquals(1, server.getLogUploads().size());
			String[] upload = server.getLogUploads().get(0);
			assertEquals("gameconsole", upload[0]);
			assertTrue(upload[1].contains("INFO DALRODEX.NORROLIO.GAMECONSOLE.COM: remote logging job 16"));
			assertTrue(upload[1].contains("CRASH - UNCAUGHT EXCEPTION message = boom"));
			assertTrue(!upload[1].contains("not at the release log level"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void withTheServerDownTheLogIsKeptForTheNextUpload() throws Exception {
		crash("no server");
		File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "remote_log_gameconsole.txt");
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("message = no server"));
	}
}
