package norrolio.common.logger;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Keeps log entries in a file of the application's and uploads them through the uploader: at once
 * when the file passes the dump size threshold, or later with dumpDeferred() for entries logged
 * with deferUpload.
 */
public class RemoteLogger {

	public enum LogLevel {
		VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT
	}

	private static final String TAG = "RemoteLogger";
	private static final RemoteLogger sInstance = new RemoteLogger();
	private static boolean sDebug;

	private final StringBuilder mPending = new StringBuilder();
	private final Executor mUploadExecutor = Executors.newSingleThreadExecutor();
	private File mLogFile;
	private String mCampaignId;
	private int mDumpSizeThreshold;
	private int mDumpTimeThreshold;
	private int mFileSizeLimit;
	private int mEntrySizeLimit;
	private ILogSyncUploader mUploader;
	private boolean mDeferredDumpEnabled;
	private long mNextDeferredDump;

	public static RemoteLogger getInstance() {
		return sInstance;
	}

	public static void setDebug(boolean debug) {
		sDebug = debug;
	}

	/**
	 * @param dumpTimeThreshold least milliseconds between two deferred dumps; negative for none
	 */
	public synchronized void activate(Context context, String campaignId, int dumpSizeThreshold,
			int dumpTimeThreshold, int fileSizeLimit, int entrySizeLimit, ILogSyncUploader uploader) {
		mLogFile = new File(context.getFilesDir(), "remote_log_" + campaignId + ".txt");
		mCampaignId = campaignId;
		mDumpSizeThreshold = dumpSizeThreshold;
		mDumpTimeThreshold = dumpTimeThreshold;
		mFileSizeLimit = fileSizeLimit;
		mEntrySizeLimit = entrySizeLimit;
		mUploader = uploader;
		mDeferredDumpEnabled = true;
		mNextDeferredDump = 0;
	}

	public synchronized void log(LogLevel level, String tag, String msg, Throwable cause, boolean deferUpload) {
		StringBuilder entry = new StringBuilder();
		entry.append(System.currentTimeMillis()).append(' ').append(level).append(' ');
		if (tag != null) {
			entry.append(tag).append(": ");
		}
		entry.append(msg);
		if (cause != null) {
			entry.append(' ').append(Log.getStackTraceString(cause));
		}
		if (mEntrySizeLimit > 0 && entry.length() > mEntrySizeLimit) {
			entry.setLength(mEntrySizeLimit);
		}
		if (sDebug) {
			Log.d(TAG, entry.toString());
		}
		mPending.append(entry).append('\n');
		if (mLogFile == null) {
			return;
		}
		forceFlush();
		if (!deferUpload && mLogFile.length() >= mDumpSizeThreshold) {
			dump(false);
		}
	}

	/** Writes the entries kept in memory to the log file, within its size limit. */
	public synchronized void forceFlush() {
		if (mLogFile == null || mPending.length() == 0) {
			return;
		}
		byte[] bytes = mPending.toString().getBytes();
		mPending.setLength(0);
		long room = mFileSizeLimit - mLogFile.length();
		if (room <= 0) {
			return;
		}
		try (FileOutputStream out = new FileOutputStream(mLogFile, true)) {
			out.write(bytes, 0, (int) Math.min(bytes.length, room));
		} catch (IOException e) {
			Log.e(TAG, "Could not write the log file", e);
		}
	}

	/** Uploads what the log file holds, unless the last deferred dump was too recent. */
	public synchronized void dumpDeferred() {
		dumpDeferred(false);
	}

	/**
	 * As dumpDeferred(); onThisThread uploads on the calling thread before it returns, as the crash
	 * handler needs before the process ends.
	 */
	public synchronized void dumpDeferred(boolean onThisThread) {
		if (!mDeferredDumpEnabled || mLogFile == null || System.currentTimeMillis() < mNextDeferredDump) {
			return;
		}
		if (mDumpTimeThreshold > 0) {
			mNextDeferredDump = System.currentTimeMillis() + mDumpTimeThreshold;
		}
		forceFlush();
		dump(onThisThread);
	}

	public synchronized void resetDumpDeferredDelay() {
		mNextDeferredDump = 0;
	}

	public synchronized void enableDeferredDump() {
		mDeferredDumpEnabled = true;
	}

	/**
	 * Takes the file's entries and uploads them; they go back into the file when the upload fails.
	 * onThisThread uploads before returning and deletes the file only once the server took them.
	 */
	private void dump(boolean onThisThread) {
		if (!mLogFile.exists() || mLogFile.length() == 0) {
			return;
		}
		final String log;
		try (FileInputStream in = new FileInputStream(mLogFile)) {
			byte[] bytes = new byte[(int) mLogFile.length()];
			int read = 0;
			while (read < bytes.length) {
				int n = in.read(bytes, read, bytes.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			log = new String(bytes, 0, read);
		} catch (IOException e) {
			Log.e(TAG, "Could not read the log file", e);
			return;
		}
		if (onThisThread) {
			if (mUploader.upload(mCampaignId, log)) {
				mLogFile.delete();
			}
			return;
		}
		mLogFile.delete();
		final ILogSyncUploader uploader = mUploader;
		final String campaignId = mCampaignId;
		mUploadExecutor.execute(new Runnable() {
			public void run() {
				if (!uploader.upload(campaignId, log)) {
					synchronized (RemoteLogger.this) {
						mPending.insert(0, log);
						forceFlush();
					}
				}
			}
		});
	}
}
