/*
 * Shows and caches the license text, fetched from the server when online and read from a local
 * file otherwise. showLatest either shows the file copy at once, or opens a progress dialog and
 * runs readRemoteEula on the executor with this object as listener. In that case onEnd closes the
 * progress dialog, stores valid text and posts the license dialog to the handler. The text lives
 * in one static field shared by every instance, behind class-locked accessors, and file writes are
 * queued on the executor. The constructor seeds the file from a bundled asset when it does not
 * exist yet.
 */
package norrolio.gameconsole.views.impl;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;

import com.google.inject.Inject;

import java.util.Locale;
import java.util.concurrent.Executor;

import norrolio.gameconsole.common.IProcessListener;
import norrolio.gameconsole.common.IResourceHelper;
import norrolio.gameconsole.common.RemoteAssetProgressEventArgs;
import norrolio.gameconsole.common.StringUtils;
import norrolio.gameconsole.core.models.LocaleInfo;
import norrolio.gameconsole.services.IConnectivityMonitor;
import norrolio.gameconsole.services.IGameConsoleServer;
import norrolio.gameconsole.services.IUserMembership;
import norrolio.gameconsole.services.R;

import roboguice.util.Ln;

public class Eula implements IProcessListener<RemoteAssetProgressEventArgs>
{
	private IGameConsoleServer mGameConsoleServer;
	private IConnectivityMonitor mConnectivityMonitor;
	private IResourceHelper mResourceHelper;
	private Context mContext;
	private ProgressDialog mProgressDialog;
	private Handler mHandler;
	/**
	 * While true, showLatest does nothing. It is cleared right after the offline dialog is shown,
	 * or when Close is pressed in the license dialog.
	 */
	private volatile boolean mShowing = false;
	/**
	 * A download counts as complete, and its text as cacheable, only when its progress equals this
	 * value; readRemoteEula always reports 100.
	 */
	private static final int MAX_DOWNLOAD_PROGRESS_PERCENTAGE = 100;
	private final Executor mExecutor;
	private static final String LATEST_EULA_FILENAME = "latest_eula.txt";
	private static final String ASSET_EULA = "EULA";
	/**
	 * Static, so every Eula instance shares one in-memory copy; go through getEulaData and
	 * setEulaData, which lock on the class.
	 */
	private static String mEulaData;
	/**
	 * Plan id sent to the server when the membership has not loaded its plan list.
	 */
	private static final int PLANS_UNAVAILABLE = -1;
	private IUserMembership mUserMembership;
	/**
	 * Held by writeEulaAsync only while it submits a write to the executor; the write itself runs
	 * afterwards, outside this lock.
	 */
	private final Object mFileSync = new Object();

	/**
	 * The Handler binds to the calling thread's looper, so construct on the UI thread; later
	 * dialog work is posted back there. Ends by making sure the local file exists.
	 */
	@Inject
	public Eula(Context context, IResourceHelper resHelper, IConnectivityMonitor connectivityMonitor, IGameConsoleServer server, IUserMembership membership,
		Executor executor)
	{
		mHandler = new Handler();
		mContext = context;
		mResourceHelper = resHelper;
		mConnectivityMonitor = connectivityMonitor;
		mGameConsoleServer = server;
		mUserMembership = membership;
		mExecutor = executor;

		ensureInitialEULA();
	}

	/**
	 * Static synchronized, so reads and writes of the shared text lock on the Eula class rather
	 * than on an instance.
	 */
	private synchronized static String getEulaData()
	{
		return mEulaData;
	}

	private synchronized static void setEulaData(String eulaData)
	{
		mEulaData = eulaData;
	}

	/**
	 * Offline, it reads the file copy and shows it synchronously. Online, it shows a
	 * non-cancelable 0 to 100 progress dialog and fetches in the background, and onEnd finishes
	 * the job. Returns false on every path.
	 */
	public boolean showLatest(final boolean isRegistered)
	{
		if (!mShowing)
		{
			mShowing = true;
			if (!mConnectivityMonitor.isConnected())
			{
				// not connected - load local eula
				setEulaData(mResourceHelper.readFile(LATEST_EULA_FILENAME));
				showFinalEulaDialog(getEulaData());
				mShowing = false;
			}
			else
			{
				// get background task to load EULA

				mProgressDialog = new ProgressDialog(mContext);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setMessage(mContext.getResources().getString(R.string.eula_downloading));
				mProgressDialog.setCancelable(false);
				mProgressDialog.setMax(MAX_DOWNLOAD_PROGRESS_PERCENTAGE);
				mProgressDialog.setProgress(0);
				mProgressDialog.show();
				
				// The fetch blocks, so it runs on the executor; passing Eula.this routes the
				// result to onEnd below.
				mExecutor.execute(new Runnable()
				{
					@Override
					public void run()
					{
						readRemoteEula(isRegistered, Eula.this);

					}
				});
			}

		}
		return false;
	}

	// returns the in-memory eula, loading the local copy if none is held yet
	public synchronized String getCachedEula()
	{
		// Empty or null held text falls back to the file copy, which is also stored for later
		// calls.
		if (!StringUtils.isNotEmpty(getEulaData()))
		{
			// load local version - returns best effort...
			setEulaData(mResourceHelper.readFile(LATEST_EULA_FILENAME));
		}
		return getEulaData();
	}

	/**
	 * Blocks on the server call on the calling thread. An empty reply is replaced by
	 * getCachedEula. A null listener makes the call only fetch.
	 */
	public void readRemoteEula(boolean isRegistered, IProcessListener<RemoteAssetProgressEventArgs> listener)
	{
		String result = readRemoteEulaFromServer(isRegistered);
		Ln.v("remote eula was " + result);
		// fix result if empty
		if (!StringUtils.isNotEmpty(result))
		{
			result = getCachedEula();
		}

		// notify listener
		if (listener != null)
		{
			Ln.v("alerting listener with eula text: " + result);
			// Progress is reported as complete, so cacheIfArgsValid accepts the text whenever it
			// is non-empty, even when it came from the local fallback.
			listener.onEnd(this, new RemoteAssetProgressEventArgs(null, result, 100, result.length()));
		}
	}

	/**
	 * Refreshes the shared text and the file in the background with no UI. The anonymous listener
	 * ignores start and progress, and on end stores the text only if cacheIfArgsValid accepted it.
	 */
	public void cacheRemoteEulaAsync(final boolean isRegistered)
	{
		mExecutor.execute(new Runnable()
		{
			public void run()
			{
				readRemoteEula(isRegistered, new IProcessListener<RemoteAssetProgressEventArgs>()
				{
					@Override
					public void onStart(Object sender, RemoteAssetProgressEventArgs args)
					{

					}

					@Override
					public void OnProgress(Object sender, RemoteAssetProgressEventArgs args)
					{

					}

					@Override
					public void onEnd(Object sender, RemoteAssetProgressEventArgs args)
					{
						if (cacheIfArgsValid(sender, args))
						{
							setEulaData(args.getData());
						}
					}
				});
			}
		});
	}

	/**
	 * Accepts args only when progress is exactly 100 and the text is non-empty, and then also
	 * queues the file write; the caller decides whether to update the in-memory copy. Example:
	 * progress 100 with text returns true and writes; progress 99 returns false and writes
	 * nothing. The sender is not used.
	 */
	private boolean cacheIfArgsValid(Object sender, RemoteAssetProgressEventArgs args)
	{
		// parse data
		boolean result = false;
		if (args.getProgress() == MAX_DOWNLOAD_PROGRESS_PERCENTAGE)
		{
			final String eulaStr = args.getData();
			if (StringUtils.isNotEmpty(eulaStr))
			{
				// cache local eula
				Ln.v("Caching eula: " + eulaStr);
				writeEulaAsync(eulaStr);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Only queues the write; the file holds the new text once the executor has run the task, not
	 * when this returns.
	 */
	private void writeEulaAsync(final String eulaStr)
	{
		synchronized (mFileSync)
		{
			mExecutor.execute(new Runnable()
			{
				public void run()
				{
					mResourceHelper.writeFile(LATEST_EULA_FILENAME, eulaStr);
				}
			});
		}
	}

	/**
	 * Registered users get the user's signed version, sent with the user id; others get the latest
	 * version. Both calls send the device's language code, such as "en", and a plan id or -1.
	 */
	private String readRemoteEulaFromServer(boolean isRegistered)
	{
		// if this eula is shown before user is registered - need to get plan info differently
		LocaleInfo info = new LocaleInfo();
		info.Locale = Locale.getDefault().getLanguage();
		long planId = PLANS_UNAVAILABLE;
		if (mUserMembership.areAvailablePlansLoaded())
		{
			// take the 1st plan in the plan list - should be default
			planId = mUserMembership.getAvailablePlans().get(0).Id;
		}
		if (isRegistered)
		{
			long userId = mUserMembership.getUserId();
			return mGameConsoleServer.getUserSignedEULA(info, userId, planId);
		}
		else
		{
			return mGameConsoleServer.getLatestEULA(info, planId);
		}
	}



	/**
	 * Builds and shows the dialog on the calling thread, so callers must be on the UI thread:
	 * showLatest calls it directly when offline, and onEnd posts it. The key listener consumes
	 * every key, Back included, so keys never dismiss it. The text is rendered from HTML.
	 */
	private void showFinalEulaDialog(String result)
	{
		// update UI
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.eula_title);
		builder.setCancelable(true);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event)
			{
				return true; // "consumes" any key event
			}
		});
		builder.setPositiveButton(R.string.Close, new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog, final int which)
			{
				mShowing = false;
			}
		});
		Ln.v("Final Eula dialog got " + result);
		builder.setMessage(Html.fromHtml(result));
		builder.create().show();
	}

	/**
	 * Listener callbacks may arrive off the UI thread, so each progress-dialog update is posted to
	 * the handler.
	 */
	@Override
	public void onStart(Object sender, RemoteAssetProgressEventArgs args)
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				mProgressDialog.setProgress(0);
			}
		});
	}

	@Override
	public void OnProgress(Object sender, RemoteAssetProgressEventArgs args)
	{
		// Read before posting, so the runnable uses the value from this event.
		final int progress = args.getProgress();
		mHandler.post(new Runnable() // todo: think about situations where dialog "dies" before you get this
			{
				public void run()
				{
					mProgressDialog.setProgress(progress);
				}
			});
	}

	@Override
	public void onEnd(Object sender, RemoteAssetProgressEventArgs args)
	{
		// gets remote eula - caches it (if its valid), and shows the value downloaded.
		mProgressDialog.dismiss();

		// New text is stored only when it passes cacheIfArgsValid, which also writes it to the
		// file; otherwise the held text is kept. The dialog still shows args.getData() either way.
		setEulaData(cacheIfArgsValid(sender, args) ? args.getData() : getEulaData());
		final String eula = args.getData();
		mHandler.post(new Runnable()
		{
			public void run()
			{
				showFinalEulaDialog(eula);
			}
		});
	}

	/**
	 * Runs from the constructor. If the file is missing, the bundled asset becomes the in-memory
	 * text and is queued for writing. If the file exists, nothing is loaded here, and
	 * getCachedEula reads it on demand.
	 */
	private synchronized void ensureInitialEULA()
	{
		// ensure eula initialized and cached in disk
		Ln.d("checking if %s exists", LATEST_EULA_FILENAME);
		if (!mResourceHelper.fileExists(LATEST_EULA_FILENAME))
		{
			Ln.d("writing %s to disk", LATEST_EULA_FILENAME);
			setEulaData(mResourceHelper.readAsset(ASSET_EULA));
			writeEulaAsync(getEulaData());
		}
		else
		{
			Ln.d("writing %s already exists - no need to write", LATEST_EULA_FILENAME);
		}
	}
}
