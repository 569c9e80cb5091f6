/*
 * Manages console games on the device. It downloads an APK into the app's private files directory,
 * records the APK path and state in the local repository, hands installs to a response strategy,
 * launches installed games, and reconciles stored state with what the package manager reports. The
 * usual state path runs Remote, then Downloaded (set by storeDownloaded after DownloadApp or
 * writeApp), then Installed (set by updateAppState once the package is visible, which also deletes
 * the APK). updateAppState moves an app back to Remote when the package disappears. activateApp
 * chooses between installing and launching from the app's current state.
 */
package norrolio.gameconsole.services.impl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.Executor;

import norrolio.common.mvc.INavigationManager;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.IHttpClientFactory;
import com.google.inject.Inject;
import roboguice.util.Ln;
import norrolio.common.utils.ProcessUtils;
import norrolio.gameconsole.common.IProcessListener;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.Application.State;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.core.repositories.IReadableAppRepository;
import norrolio.gameconsole.services.AppManagerProgressEventArgs;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IConnectivityMonitor;
import norrolio.gameconsole.services.IProcess;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * An implemtation of IAppManager.
 * See the interface class description for details
 */
public class AppManager implements IAppManager
{
	protected static final String TAG = "Application Manager";
	
	private final IAppRepository mLocalRepo;
	private final Context mContext;
	private final IHttpClientFactory mHttpClientFactory;
	private final Executor mExecutor;
    private final IConnectivityMonitor mConnectivityMonitor;
    private final IAnalyticsManager mAnalyticsManager;

	/**
	 * Holds the most recently started download thread; each DownloadApp call replaces it.
	 */
	private Thread mThread;

	@Inject
	public AppManager(IAppRepository localRepo,
					  IHttpClientFactory httpClientFactory,
			Context context, Executor executor, IConnectivityMonitor connectivityMonitor,
			IAnalyticsManager analyticsManager, INavigationManager navigationManager)
			throws IOException
	{
		mLocalRepo = localRepo;
		mContext = context;
		mHttpClientFactory = httpClientFactory;
		mExecutor = executor;
        mConnectivityMonitor = connectivityMonitor;
        mAnalyticsManager = analyticsManager;
	}
	
	@Override
	public void activateApp(final Application app, ActivationResponseStrategy response)
	{
		if(app == null)
			throw new IllegalArgumentException("app can't be null");
		if(response == null)
			throw new IllegalArgumentException("response can't be null");

		// Only Downloaded and Installed act here; any other state, such as Remote, is logged and
		// ignored, so the game must be downloaded first.
		switch (app.getState())
		{
			case Downloaded :
                mAnalyticsManager.GameInstallStart(app);
                // The stored APK URI and request code 101 are passed to the strategy, which
                // performs the actual install.
                response.installApk(app.getAPKPath(), 101);
				break;

			case Installed :
				// Launch failures are logged and not rethrown, so for an Installed app the caller
				// sees no exception.
				try
				{
					launchApp(app);
				} catch (Exception e)
				{
					Ln.e(e, "Can't launch: %s", app.getExternalId());
				}
				break;

			default :
				Ln.e("WTF? unknown state: %s", app.getState());
				break;
		}
	}


	@Override
	public void launchApp(Application app) throws Exception
	{	
		Intent launchIntent;
		
		if(app != null)
		{	

			if(app.getState() != State.Installed)
			{
				throw new Exception(AndroidUtils.usFormat("Cannot launch a application - invalid state: %s", app.getState()));
			}
			// GET_ACTIVITIES fills pi.activities for the scan below; an unknown package makes
			// getPackageInfo throw NameNotFoundException to the caller.
			PackageInfo pi = mContext.getPackageManager().getPackageInfo(app.getPackage(), PackageManager.GET_ACTIVITIES);
			String activity = "platforms.Android.LorlaTro_2";
			// The first activity whose name contains "LauncherActivity" wins. Failing that, the
			// fixed default class name is used only if the package declares it; otherwise the
			// package manager's launch intent is used. Example: activities {a.Main,
			// x.LauncherActivity} launch x.LauncherActivity.
			boolean found = false;
			for(ActivityInfo ai : pi.activities)
			{
				if(ai.name.contains("LauncherActivity"))
				{
					activity = ai.name;
					found = true;
					break;
				}
				if(ai.name.equals("platforms.Android.LorlaTro_2")) found = true;
			}
			
			if (!found)
			{
				launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(app.getPackage());
			}
			else
			{
				launchIntent = new Intent(Intent.ACTION_MAIN);

				launchIntent.setClassName(app.getPackage(), activity);
				launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			}
			// Tells the game which package started it.
			launchIntent.putExtra("game.launch.source", mContext.getPackageName());

			// NEW_TASK is needed because the context may not be an Activity. On API 11+ CLEAR_TASK
			// also empties any existing task for the game, so it starts fresh.
			int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				flags |= Intent.FLAG_ACTIVITY_CLEAR_TASK;
			}
			launchIntent.setFlags(flags);
			
			Ln.d("intent retreived - launching with game Externalid: %s, activity = %s", app.getExternalId(), activity);
			mContext.startActivity(launchIntent);
		}
		else Ln.e("Application is null - returning");
	}


	@Override
	public IReadableAppRepository getLocalRepository()
	{		
		return mLocalRepo;
	}
	
	/**
	 * Re-checks the installation state of every application in the local repository.
	 */
	@Override
	public void cleanup() 
	{
		try
		{
			// An IOException from getAll aborts the whole pass. Repository write failures inside
			// updateAppState are caught per app, so one failed update does not stop the loop.
			List<Application> apps = mLocalRepo.getAll();
			
			for(int i = 0; i < apps.size(); i++)
			{
				Application current = apps.get(i);
				updateAppState(current);
			}
		} catch (IOException e)
		{
			Ln.e(e, "cleanup threw an IOException");
			e.printStackTrace();
		}
	}



	/**
	 * Updates an Applications AppState in repository according to whether it was
	 * installed or not
	 * @param app The application to update
	 * @throws IOException when a repository exception occurred
	 */
	@Override
	public Application updateAppState(Application app) throws IOException
	{
		boolean installed = isInstalled(app);
		
		Ln.d("updateAppState: Checking: App %s - %s (state: %s) - installed: %b",
				app.getName(), app.getPackage(), app.getState(), installed);

		// The decision uses the state of the passed-in app, but the changes are made on, written
		// from and returned as this repository copy fetched by ID.
		Application currentApp = mLocalRepo.get(app.getID());
		State newState = app.getState();
		
		// Not Installed but now installed becomes Installed; Installed but now missing becomes
		// Remote; any other combination is left unchanged and not written. Example: a Downloaded
		// app found installed has its APK deleted, its path cleared and its state set to
		// Installed.
		if(app.getState() != State.Installed && installed)
		{
			// If we were on any state except installed and now we are installed,
			// seems like we installed the APK
			
			Ln.d("updateAppState: App is installed - updating state", app.getName());
			
			if(app.getState() == State.Downloaded)
			{
				// If we were in "Downloaded" - that means we just installed
				deleteAPK(app);
			}
			
			newState = State.Installed;
			// Uri.EMPTY marks that there is no local APK, which makes deleteAPK skip this app from
			// now on.
			currentApp.setAPKPath(Uri.EMPTY);
		}
		else if(app.getState() == State.Installed && !installed)
		{
			// We thought we were installed but now we're not. Just let the user download it again
			Ln.d("updateAppState: App %s installed locally but has been removed - Updating state", app.getName());
			newState = State.Remote;
		}
		
		// The repository is written only on a real change. A failed write is logged, and the
		// returned object still carries the new state in memory.
		if(newState != app.getState())
		{
			try
			{
				// Apparently we did change state!
				currentApp.setState(newState);
				mLocalRepo.update(currentApp);
			}
			catch (Exception e)
			{
				Ln.e(e, "Cannot update application state to %s for app: %s", newState, app.getPackage());
			}
		}
		return currentApp;
	}
	
	private void deleteAPK(Application app)
	{
		// Market apps and apps without a stored APK path are skipped.
		if(!app.isMarketApp() && app.getAPKPath() != null && !Uri.EMPTY.equals(app.getAPKPath()))
		{
			String filepath = app.getAPKPath().toString();
			// deleteFile takes a bare name inside the private files directory, so only the last
			// path segment is kept; for example, .../files/com.x.apk becomes com.x.apk.
			int lastSlash = filepath.lastIndexOf('/');
			mContext.deleteFile(filepath.substring(lastSlash + 1));
		}
    }

	@Override
	public boolean isInstalled(Application app)
	{
		return isInstalled(app.getPackage());
	}

	@Override
	public boolean isInstalled(String packageName)
	{
		// A package counts as installed if any of its activities answers ACTION_MAIN in either the
		// INFO or the LAUNCHER category.
		return  isInstalled(packageName, Intent.CATEGORY_INFO) ||
				isInstalled(packageName, Intent.CATEGORY_LAUNCHER);
	}

    private boolean isInstalled(String packageName, String category)
    {
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(category);
        // Lists every matching activity on the device, then compares package names one by one.
        final List<ResolveInfo> pkgAppsList = mContext.getPackageManager().queryIntentActivities(mainIntent, 0);
        for (int i = 0; i < pkgAppsList.size(); i++)
        {
            /* get name of suitable application */
            String name = pkgAppsList.get(i).activityInfo.applicationInfo.packageName;
            if(name.equals(packageName))
                return true;
        }
        return false;
    }

    @Override
    public int getNumberAppsRunning(){
        final IReadableAppRepository appsRepo = getLocalRepository();
        try{
            // A repository failure is reported as zero running apps.
            return ProcessUtils.getListOfRunningGameConsoleApps(mContext, appsRepo.getAll()).size();
        }
        catch(IOException e){
            Ln.e(e);
            return 0;
        }
        
    }

	@Override
	public IProcess DownloadApp(final Application app, final IProcessListener<AppManagerProgressEventArgs> listener)
	{
		// The request is built outside the thread so that stop() can abort it.
		final HttpGet request = new HttpGet(app.getAPKPath().toString());
		// A one-element array gives the thread and the returned IProcess a flag both can change.
		final boolean[] stopped = { false };
		mThread = new Thread(new Runnable() {
			@Override
			public void run()
			{
				// Stays -1 unless the file is fully read and stored, so onEnd reports 100 only on
				// success and -1 on failure or stop.
				int progress = -1;
				long total = 0;
				File file = new File(mContext.getFilesDir(), getApkFileName(app));
				try
				{
					HttpResponse response = mHttpClientFactory.create().execute(request);
					HttpEntity entity = response.getEntity();
					// A non-200 response fails before onStart, so the listener gets onEnd(-1)
					// without an onStart.
					if (response.getStatusLine().getStatusCode() != 200)
					{
						throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
					}
					// If the length is unknown and not positive, no progress events are sent.
					// Example: 8192 bytes done of 16384 reports 50.
					total = entity.getContentLength();
					listener.onStart(AppManager.this, new AppManagerProgressEventArgs(app, 0, total));
					InputStream in = entity.getContent();
					OutputStream out = mContext.openFileOutput(file.getName(), Context.MODE_PRIVATE);
					try
					{
						byte[] buffer = new byte[8192];
						long done = 0;
						int read;
						// stopped is checked before each read. abort() also makes a blocked read
						// throw, which lands in the catch below.
						while (!stopped[0] && (read = in.read(buffer)) != -1)
						{
							out.write(buffer, 0, read);
							done += read;
							if (total > 0)
							{
								listener.OnProgress(AppManager.this,
										new AppManagerProgressEventArgs(app, (int) (done * 100 / total), total));
							}
						}
					}
					finally
					{
						out.close();
						in.close();
					}
					// A stopped download is never recorded in the repository.
					if (!stopped[0])
					{
						storeDownloaded(app, file);
						progress = 100;
					}
				}
				catch (Exception e)
				{
					Ln.e(e, "Download of %s failed", app.getPackage());
				}
				if (progress != 100)
				{
					// Removes partial or failed files so they do not linger in private storage.
					file.delete();
				}
				// Always called on the download thread, whatever the outcome.
				listener.onEnd(AppManager.this, new AppManagerProgressEventArgs(app, progress, total));
			}
		}, "download " + app.getPackage());
		mThread.start();

		return new IProcess() {
			@Override
			public void stop()
			{
				stopped[0] = true;
				request.abort();
			}
		};
	}

	@Override
	public void writeApp(InputStream apk, Application app) throws IOException
	{
		// Uses the same file name as DownloadApp, so the two overwrite each other. Runs
		// synchronously; the caller's stream is read to the end but not closed here.
		String name = getApkFileName(app);
		OutputStream out = mContext.openFileOutput(name, Context.MODE_PRIVATE);
		try
		{
			byte[] buffer = new byte[8192];
			int read;
			while ((read = apk.read(buffer)) != -1)
			{
				out.write(buffer, 0, read);
			}
		}
		finally
		{
			out.close();
		}
		storeDownloaded(app, new File(mContext.getFilesDir(), name));
	}

	private static String getApkFileName(Application app)
	{
		// For example, com.example.game becomes com.example.game.apk.
		return app.getPackage() + ".apk";
	}

	private void storeDownloaded(Application app, File apk) throws IOException
	{
		// The file URI of the private copy; installApk and deleteAPK later rely on it.
		app.setAPKPath(Uri.fromFile(apk));
		// A game that is installed already (a preloaded one that is on the device) stays Installed.
		if (app.getState() != State.Installed)
		{
			app.setState(State.Downloaded);
		}
		// A repository IOException reaches the caller of writeApp, or the download's catch block.
		mLocalRepo.update(app);
	}
}
