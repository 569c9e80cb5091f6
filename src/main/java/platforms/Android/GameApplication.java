/*
 * Sets up process-wide logging when the application starts. The shared remote logger is activated
 * with fixed size limits and an uploader whose server address comes from a string resource. A
 * SimpleExceptionHandler then becomes the default handler for uncaught exceptions.
 */
package platforms.Android;

import android.app.Application;

import norrolio.common.logger.RemoteLogger;
import norrolio.common.logger.SSLAcceptAllLogSyncUploader;
import norrolio.lorlatro.R;

public class GameApplication extends Application {

	private static final int LOG_FILE_SIZE_LIMIT_BYTES = 2 * 1024 * 1024;
	private static final int LOG_ENTRY_SIZE_LIMIT_BYTES = 2 * 1024;
	private static final int LOG_DUMP_SIZE_THRESHOLD_BYTES = 2 * 1024;
	private static final int LOG_DUMP_TIME_THRESHOLD_MS = -1;
	private static final String LOG_CAMPAIGN_ID = "game_log";
	private RemoteLogger mRemoteLogger = RemoteLogger.getInstance();

	@Override
	public void onCreate() {
		mRemoteLogger.activate(this, LOG_CAMPAIGN_ID, LOG_DUMP_SIZE_THRESHOLD_BYTES, LOG_DUMP_TIME_THRESHOLD_MS, LOG_FILE_SIZE_LIMIT_BYTES, LOG_ENTRY_SIZE_LIMIT_BYTES, new SSLAcceptAllLogSyncUploader(this,getString(R.string.gameconsole_server_logging_service_url)));
       
        //Install the handler only if one isn't set already
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof SimpleExceptionHandler)){
        	// A default handler of any other type is replaced by this one.
        	SimpleExceptionHandler exceptionHandler= new SimpleExceptionHandler();
        	Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
        }
	}

}
