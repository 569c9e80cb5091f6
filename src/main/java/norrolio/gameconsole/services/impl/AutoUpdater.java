/*
 * Reads a JSON update manifest from a URL held in resources, downloads a newer APK of the running
 * package through the app manager, and keeps a record of a downloaded APK in private shared
 * preferences so it survives restarts. The constructor loads that record. If the installed version
 * code equals the stored downloaded one, it deletes the file, reports the update to analytics and
 * resets the record. checkForNewVersion fills the remote fields that downloadNewVersion and the
 * getters read, so it must run first; autoUpdate chains the two. For remote downloads this class
 * is the app manager's listener: it updates the record on end and forwards each event to the
 * caller's listener.
 */
package norrolio.gameconsole.services.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.google.inject.Inject;

import norrolio.common.utils.ApkUtils;
import norrolio.common.utils.IHttpClientFactory;
import norrolio.common.utils.ISharedPreferencesHelper;
import norrolio.gameconsole.common.IProcessListener;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.services.AppManagerProgressEventArgs;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAutoUpdater;
import norrolio.gameconsole.services.IGameConsoleInfo;
import norrolio.gameconsole.services.R;

import org.json.JSONException;
import org.json.JSONObject;

import dalrodex.common.utils.HttpUtils;

import roboguice.util.Ln;

public class AutoUpdater implements IAutoUpdater,IProcessListener<AppManagerProgressEventArgs>  {

	public static final String PREFERENCES_AUTO_UPDATE = "auto_update";
	public static final String PREFERENCES_AUTO_UPDATE_LOCAL_APK_STATE = PREFERENCES_AUTO_UPDATE + ".local_apk_state";
    public static final String PREFERENCES_AUTO_UPDATE_LOCAL_APK_VERSION_CODE = PREFERENCES_AUTO_UPDATE + ".local_apk_version_code";
    /**
     * Stores the installed version name captured before an update; it is written only by
     * save(true).
     */
    public static final String PREFERENCES_PRE_AUTO_UPDATE_LOCAL_APK_VERSION_NAME = PREFERENCES_AUTO_UPDATE + ".pre_update_local_apk_version_code";
	public final static String PREFERENCES_AUTO_UPDATE_LOCAL_APK_PATH = PREFERENCES_AUTO_UPDATE + ".local_apk_path";
    
   /**
    * Sentinel meaning no version, used as a version code and, as the text "-1", as a version name.
    */
   private int DEFAULT_VERSION_NUMBER = -1;

	
	private static final String KEY__CURRENT_VERSION_CODE = "versionCode";
	private static final String KEY__CURRENT_VERSION_NAME = "versionName";
	private static final String KEY__UPDATE_URL = "url";

	private String mRemoteAPKUrl = null;
	/**
	 * Stays -1 until a manifest is parsed, so before that any stored downloaded record passes the
	 * version check in downloadNewVersion.
	 */
	private int mRemoteVersionCode = DEFAULT_VERSION_NUMBER;
    private String mRemoteVersionName = null;	
    private String mUpdateManifestUrl = null;
	private Context mContext;
	private IHttpClientFactory mHttpClientFactory;
	private IAppManager mAppMgr;
	private IGameConsoleInfo mConsoleInfo; 
	/**
	 * Set by onStart and cleared by onEnd, so a repeated download request is ignored only once the
	 * app manager has reported the start.
	 */
	private Boolean mDownloadInProgress = false;
	private final ApkUtils mApkUtils;
    private IAnalyticsManager mAnalyticsManager;
    private final ISharedPreferencesHelper mPrefHelper;

	/**
	 * Set only on the remote download branch; the forwarding callbacks below dereference it.
	 */
	IProcessListener<AppManagerProgressEventArgs> mDownloadListener;
	
	@Inject
	public AutoUpdater(Context context, 
				   IHttpClientFactory httpClientFactory,
				   IAppManager remoteAppManager,
				   IGameConsoleInfo consoleInfo,
				   IAnalyticsManager analyticsManager,
				   ApkUtils apkUtils,
				   ISharedPreferencesHelper prefHelper){
		
		mContext = context;
		mHttpClientFactory = httpClientFactory;
		mAppMgr = remoteAppManager;
		mConsoleInfo = consoleInfo;
		mApkUtils = apkUtils;
		mAnalyticsManager = analyticsManager;
        mPrefHelper = prefHelper;
		
		mUpdateManifestUrl = mContext.getString(R.string.auto_update_url);


        // Must be loaded before the check below. On a fresh install it loads state None, code -1,
        // a null path and the name "-1".
        mUpdateApp = new UpdateApp().load();

        PackageInfo info = mConsoleInfo.getInfo();
        
        if(info == null) {
			Ln.e( "Could not get package info" );
		}
		else
		{
			Ln.d("current version = %d downloaded update version = %d",  info.versionCode, mUpdateApp.VersionCode);
			
			// Example: the record says Downloaded with code 12 and the installed code is now 12,
			// so the stored APK has been installed and is cleaned up. If the installed code is 11,
			// the record is kept.
			if(mUpdateApp.State == LocalAPKState.Downloaded && mUpdateApp.VersionCode == info.versionCode) {
				//sanity check - if application was upgarded - than reset the metadata 
				Ln.d("applicaiton already installed - clearing data");  
				deleteAPK(mUpdateApp.Path);
				mAnalyticsManager.ConsoleUpdated(mUpdateApp.PreUpdateVersionName, info.versionName);

				mUpdateApp.Path = null;
				mUpdateApp.State = LocalAPKState.None;
				mUpdateApp.VersionCode = DEFAULT_VERSION_NUMBER;
                mUpdateApp.PreUpdateVersionName = String.valueOf(DEFAULT_VERSION_NUMBER);
                mUpdateApp.save(true);
			}
		}
	}

	public enum LocalAPKState {
		None,
		Downloaded
	}

	/**
	 * Mirrors four preference keys. The outer class changes the public fields directly and then
	 * calls save to persist them.
	 */
	private class UpdateApp {
		
		public LocalAPKState State;
		public int VersionCode;
		public String Path;
        public String PreUpdateVersionName;

        /**
         * The flag decides whether PreUpdateVersionName is written. The success path in onEnd
         * passes false, so the name recorded during the check is kept.
         */
        public void save(boolean isPreUpdate){
			SharedPreferences preferences =
	                mContext.getSharedPreferences(PREFERENCES_AUTO_UPDATE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();

			// Removing the key rather than storing null makes load return its null default.
			if(Path != null) {
				editor.putString(PREFERENCES_AUTO_UPDATE_LOCAL_APK_PATH, Path);
			}
			else {
				editor.remove(PREFERENCES_AUTO_UPDATE_LOCAL_APK_PATH);
			}

			// The state is stored as the enum name and read back with valueOf, so a stored string
			// matching no constant would throw in load.
			editor.putString(PREFERENCES_AUTO_UPDATE_LOCAL_APK_STATE, State.toString());
			editor.putInt(PREFERENCES_AUTO_UPDATE_LOCAL_APK_VERSION_CODE, VersionCode);

            if(isPreUpdate){
                editor.putString(PREFERENCES_PRE_AUTO_UPDATE_LOCAL_APK_VERSION_NAME, PreUpdateVersionName);
            }
            mPrefHelper.apply(editor);
		}

		public UpdateApp load(){
			SharedPreferences preferences =
		                mContext.getSharedPreferences(PREFERENCES_AUTO_UPDATE, Context.MODE_PRIVATE);
			Path = preferences.getString(PREFERENCES_AUTO_UPDATE_LOCAL_APK_PATH, null);
			State = LocalAPKState.valueOf(preferences.getString(PREFERENCES_AUTO_UPDATE_LOCAL_APK_STATE, LocalAPKState.None.name()));
			VersionCode = preferences.getInt(PREFERENCES_AUTO_UPDATE_LOCAL_APK_VERSION_CODE, DEFAULT_VERSION_NUMBER);
			PreUpdateVersionName = preferences.getString(PREFERENCES_PRE_AUTO_UPDATE_LOCAL_APK_VERSION_NAME, String.valueOf(DEFAULT_VERSION_NUMBER));

			return this;
		}
    }		

	private UpdateApp mUpdateApp; 

	@Override
 	public Boolean checkForNewVersion() {
 		
		try {
			
			Ln.d("checking for new version");

            // The manifest is fetched before the local check, so the remote fields are refreshed
            // even when a stored APK short-circuits the result.
            boolean remoteUpdateSuccess = updateWithManifestDetails();

            // A stored downloaded APK makes the result true even when the manifest could not be
            // read.
            if(mUpdateApp != null && mUpdateApp.State == LocalAPKState.Downloaded) {
				Ln.d("local app is available - return true");
				return true;
			}

			if(!remoteUpdateSuccess) {
				Ln.w("remote manifest could not be read successfully");
				return false;
			}
			
			PackageInfo info = mConsoleInfo.getInfo();

			if(info == null) {
				Ln.e("unexpected exception occured while reading package info");
				return false;
			}
			
			// Example: installed 12 and remote 12 returns false. Remote 13 continues, resets the
			// record and returns true.
			if( info.versionCode >= mRemoteVersionCode ) {
				Ln.d("current version is greater or up-to-date. new version is not availlable");
				return false;
			}

			Ln.d("a newer version is available online");
				
			mUpdateApp.Path = null;
			mUpdateApp.State = LocalAPKState.None;
			mUpdateApp.VersionCode = DEFAULT_VERSION_NUMBER;
            // Keeps the current name so the constructor can report the old and new names once the
            // update is installed.
            mUpdateApp.PreUpdateVersionName = info.versionName;
            mUpdateApp.save(true);

        } catch(Exception ex) {
			Ln.e(ex, "a generic error occurred while trying to test for remote updates");
			return false;
		}
		
		return true;
	}
	
	private boolean updateWithManifestDetails() {
		Ln.d("updating from remote manifest url = %s" , mUpdateManifestUrl);
		// Stays true only if content arrives, all three keys are present and their values parse.
		Boolean ret = true;
		
		// A null result is treated as a failed download.
		String content = HttpUtils.downloadContentAsString(mHttpClientFactory, mUpdateManifestUrl);
		
		if(content == null) {
			Ln.e("could not download update manifest. returning false");
			ret = false;
		}
		else 
		{
			try {
				JSONObject json = new JSONObject(content);
				// On any failure the remote fields keep their previous values.
				if(!(json.has(KEY__CURRENT_VERSION_CODE) && json.has(KEY__CURRENT_VERSION_NAME) && json.has(KEY__UPDATE_URL))) {
					Ln.e("invalid json recieved. an element is missing");
					ret = false;
				}
				else 
				{
					// getInt throws JSONException for a non-numeric value. The fields are assigned
					// only after all three reads succeed, so a partial manifest changes nothing.
					int latestVersionCode = json.getInt(KEY__CURRENT_VERSION_CODE);
					String latestVersionName = json.getString(KEY__CURRENT_VERSION_NAME);
					String newUrl = json.getString(KEY__UPDATE_URL);
						
					mRemoteAPKUrl = newUrl;
					mRemoteVersionName = latestVersionName;
					mRemoteVersionCode = latestVersionCode;
					
					Ln.d("remote version available versionCode = %d" , latestVersionCode);
					Ln.d("remote version available versionName = %s" , latestVersionName);
					Ln.d("remote version available apkUrl = %s " , mRemoteAPKUrl);
				}
				
			}
			catch(JSONException ex) {
				Ln.e("json decode error");
				ret = false;
			}
			
		}
		
		return ret;
	}

	@Override
	public void downloadNewVersion(IProcessListener<AppManagerProgressEventArgs> listener) {
		
		if(mDownloadInProgress == true) {
			Ln.w("download is in progress - returning"); 
			return;
		}
		
		// Built for this app's own package name.
		Application newUpdate = new Application();
		newUpdate.setPackage(mContext.getPackageName());
		
		//check if we can use local app
		if(mUpdateApp != null && mUpdateApp.State == LocalAPKState.Downloaded && mUpdateApp.VersionCode >= mRemoteVersionCode) {
			
			// Uses the stored APK when its code is at least the remote one, e.g. stored 13 against
			// remote 13. It reports completion at once with progress 100 and never calls the app
			// manager or sets mDownloadListener.
			Ln.d("local available update found - using this to upgrade");
			newUpdate.setAPKPath(mUpdateApp.Path);
			newUpdate.setState(Application.State.Downloaded);
			listener.onEnd(this, new AppManagerProgressEventArgs(newUpdate, 100, 100.0f));
		}
		else {
			
			// Returns without notifying the listener at all.
			if(mRemoteAPKUrl == null) {
				Ln.e("could not download update apk sinceremote url is null. returning");
				return;
			}	
			
			Ln.d("updating to remote application - download start");
			newUpdate.setAPKPath(mRemoteAPKUrl);
			newUpdate.setState(Application.State.Remote);
			newUpdate.setViewable(false);
			
			// Saved before DownloadApp so the callbacks have a listener to forward to.
			mDownloadListener = listener;
			
			// Passing this routes the end event through onEnd, which validates and records the
			// file before the caller hears of it.
			mAppMgr.DownloadApp(newUpdate, this);
		}
	}

	@Override
	public void autoUpdate(IProcessListener<AppManagerProgressEventArgs> listener)
	{
		if(checkForNewVersion() == true)
		{
			downloadNewVersion(listener);
		}
	}

	@Override
	public int getLatestVersionCode()
	{
		// Returns -1 until checkForNewVersion has parsed a manifest.
		return mRemoteVersionCode;
	}

	@Override
	public String getLatestVersionName()
	{
		return mRemoteVersionName;
	}

	@Override
	public void OnProgress(Object sender, AppManagerProgressEventArgs args) {
		mDownloadListener.OnProgress(sender, args);
	}
	
	@Override
	public void onStart(Object sender, AppManagerProgressEventArgs args) {
		mDownloadInProgress = true;
		mDownloadListener.onStart(sender, args);
	}

	
	@Override
	public void onEnd(Object sender, AppManagerProgressEventArgs args) {
		mDownloadInProgress = false;
		
		// Only a progress of exactly 100 counts as finished. Any other value leaves the record
		// unchanged.
		if(args.getProgress() == 100) {
			Uri localFilename = args.getApp().getAPKPath();
			boolean isValidApk = mApkUtils.isValidApk(localFilename);
			if(isValidApk) {

                Ln.d("download of new apk completed - file is valid - saving");
				mUpdateApp.VersionCode = mRemoteVersionCode;
				mUpdateApp.Path = localFilename.toString();
				mUpdateApp.State = LocalAPKState.Downloaded;
                // Passing false keeps the pre-update name stored by checkForNewVersion.
                mUpdateApp.save(false);
    		}
		
			else {
				
				Ln.e("download of new apk completed - but apk is corrupted - deleting app");
				deleteAPK(args.getApp().getAPKPath().toString());
				
				mUpdateApp.VersionCode = DEFAULT_VERSION_NUMBER;
				mUpdateApp.Path = null;
				mUpdateApp.State = LocalAPKState.None;
                mUpdateApp.PreUpdateVersionName = String.valueOf(DEFAULT_VERSION_NUMBER);
                mUpdateApp.save(true);
    		
			    // Replaces the event with progress -1 so the caller sees a failure rather than
			    // 100.
			    args = new AppManagerProgressEventArgs(args.getApp(), -1, args.getTotalSize());
			}
		}
		
		else {
			Ln.e("download of new apk did not finished correctly");
		}
		
		// Forwarded on every path, valid or not.
		mDownloadListener.onEnd(sender, args);
	}
	
	private void deleteAPK(String path) {
		
		if(path == null) {
			Ln.e("path cannot be null");
			return;
		}
		
		// Only the last path segment reaches deleteFile, which works on the app's private files
		// directory. For example ".../files/update.apk" becomes "update.apk". With no slash the
		// index is -1 and the whole string is used.
		int slashIndex = path.lastIndexOf('/');
		mContext.deleteFile(path.substring(slashIndex + 1));
	}
}
