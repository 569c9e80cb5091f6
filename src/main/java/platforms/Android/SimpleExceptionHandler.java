/*
 * Logs an uncaught exception's message and stack trace to the remote logger, then shuts down the
 * running instance if there is one; later uncaught exceptions skip the logging but still shut
 * down.
 */
package platforms.Android;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import norrolio.common.logger.RemoteLogger;

public class SimpleExceptionHandler implements Thread.UncaughtExceptionHandler {

	private boolean mCrashing;
	
	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		try 
		{
			if(!mCrashing)
			{
				// The flag is set before logging, so a second exception (including one thrown
				// while logging) is not logged again.
				mCrashing = true;
				printAssert(throwable);
			}
		}
		catch(Throwable ex)
		{
			// Logging failed; shut down anyway.
		}
		if (LorlaTro_2.Instance != null)
			LorlaTro_2.Instance.shutdown();
	}

	private void printAssert(Throwable throwable)
	{
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		throwable.printStackTrace(printWriter);
		String stacktrace = result.toString();
		printWriter.close();
		String msg = String.format("CRASH - UNCAUGHT EXCEPTION message = %s, stacktrace = %s", throwable.getMessage(),stacktrace);
		
		RemoteLogger.getInstance().log(RemoteLogger.LogLevel.ERROR, null, msg, null, false);
	}
}
