package norrolio.common.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import norrolio.gameconsole.services.R;
import norrolio.server.ConsoleServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SSLAcceptAllLogSyncUploaderTest {

	@Test
	public void postsTheLogOverTlsToTheConsoleServer() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ConsoleServerStandIn server = new ConsoleServerStandIn().start(ConsoleServerStandIn.DEFAULT_PORT);
		try {
			String url = "https://" + context.getString(R.string.game_console_hostname)
					+ context.getString(R.string.game_console_base_url) + "LoggingService/WriteToLog";
			assertTrue(new SSLAcceptAllLogSyncUploader(context, url).upload("campaign-7", "line one\nline two & more"));
			assertEquals("https POST /GameConsole/LoggingService/WriteToLog", server.getRequests().get(0));
			assertEquals("campaign-7", server.getLogUploads().get(0)[0]);
			assertEquals("line one\nline two & more", server.getLogUploads().get(0)[1]);
		} finally {
			server.stop();
		}
	}
}
