/*
 * Handles uncaught exceptions by logging the throwable to the platform log and at assert level to
 * the injected printer, then pushing the remote logger's buffered output out before ending the
 * process. A flag makes a second throwable during handling skip the work, and the finally block
 * kills the process in every case, including when logging itself fails.
 */
package norrolio.common.logger.faults;

import android.content.Context;
import android.util.Log;

import com.google.inject.Inject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import norrolio.common.logger.RemoteLogger;

import roboguice.util.Ln;

public class SimpleExceptionHandler implements Thread.UncaughtExceptionHandler {

	private boolean mCrashing;
	private RemoteLogger mRemoteLogger = RemoteLogger.getInstance();
	private final Ln.Print mPrint;

	@Inject
	public SimpleExceptionHandler(Context context, Ln.Print print) {
		mPrint = print;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		try {
			// A throwable raised while a crash is already being handled returns here, but the
			// finally block still ends the process.
			if (mCrashing)
				return;
			mCrashing = true;
			printAssert(e);
			mRemoteLogger.resetDumpDeferredDelay();
			mRemoteLogger.enableDeferredDump();
			mRemoteLogger.forceFlush();
			mRemoteLogger.dumpDeferred(true);
		} catch (Throwable t) {
			// A failure while reporting the failure is swallowed so that nothing stops the finally
			// block from running.
			try {
				Ln.e(t, "Unexpected error in MyExceptionHandler!");
			} catch (Throwable ignored) {
			} 
		} finally {
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}
	}
	
	private void printAssert(Throwable t) {
		Log.e("CRASH", "UNHANDLED EXCEPTION", t);
		// The stack trace is captured into a string so it can be embedded in one assert-level
		// message.
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		t.printStackTrace(printWriter);
		String stacktrace = result.toString();
		printWriter.close();
		
		String message = String.format("CRASH - UNCAUGHT EXCEPTION message = %s, stacktrace = %s", t.getMessage(), stacktrace);
		mPrint.println(Log.ASSERT, message);
	}
}
