package norrolio.common.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.Permission;

import javax.net.ssl.SSLContext;

import norrolio.common.logger.faults.SimpleExceptionHandler;
import norrolio.gameconsole.ConsoleJobs;
import norrolio.gameconsole.services.IGameConsoleServer;
import norrolio.gameconsole.services.R;
import norrolio.server.ConsoleServerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.util.Ln;

/**
 * The console's log (RoboGuice's Ln through PersistentPrint into RemoteLogger) is uploaded to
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

	private static File logFile() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "remote_log_gameconsole.txt");
	}

	private static String logText() {
		try {
			return new String(Files.readAllBytes(logFile().toPath()));
		} catch (IOException e) {
			return "";
		}
	}

	/** The crash's own entry then takes the file past the threshold. */
	private static void fillLogFileJustUnderItsDumpThreshold() throws Exception {
		int threshold = RuntimeEnvironment.getApplication().getResources().getInteger(R.Integer.remote_logger_dump_size_threshold_bytes);
		Files.write(logFile().toPath(), new byte[threshold - 1 - (int) logFile().length()], StandardOpenOption.APPEND);
	}

	/** The start's bootstrap has tried, with no server yet, and logged its failure. */
	@Before
	public void startLogged() {
		ConsoleJobs.waitFor(() -> logText().contains("Bootstrap activate failed"));
	}

	@Test
	public void aCrashUploadsTheLogToTheLoggingService() throws Exception {
		ConsoleServerStandIn server = new ConsoleServerStandIn().start(ConsoleServerStandIn.DEFAULT_PORT);
		try {
			Ln.i("remote logging job %d", 16);
			Ln.d("not at the release log level");
			fillLogFileJustUnderItsDumpThreshold();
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
		fillLogFileJustUnderItsDumpThreshold();
		crash("no server");
		assertTrue(logText().contains("message = no server"));
		// The next start's first log line finds the file past its threshold and sends it.
		ConsoleServerStandIn server = new ConsoleServerStandIn().start(ConsoleServerStandIn.DEFAULT_PORT);
		try {
			Ln.i("started again");
			ConsoleJobs.waitFor(() -> !server.getLogUploads().isEmpty());
			assertTrue(server.getLogUploads().get(0)[1].contains("message = no server"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aServerWhoseCertificateTheDeviceDoesNotTrustGetsNoLog() throws Exception {
		ConsoleServerStandIn server = new ConsoleServerStandIn().start(ConsoleServerStandIn.DEFAULT_PORT);
		SSLContext trusting = SSLContext.getDefault();
		try {
			// The machine's certificates only, without the stand-in's.
			SSLContext machine = SSLContext.getInstance("TLS");
			machine.init(null, null, null);
			SSLContext.setDefault(machine);
			String url = ConsoleJobs.injector().getInstance(IGameConsoleServer.class).getLogUploadUrl();
			assertFalse(new SSLAcceptAllLogSyncUploader(RuntimeEnvironment.getApplication(), url).upload("gameconsole", "log"));
			assertTrue(server.getLogUploads().isEmpty());
		} finally {
			SSLContext.setDefault(trusting);
			server.stop();
		}
	}
}
