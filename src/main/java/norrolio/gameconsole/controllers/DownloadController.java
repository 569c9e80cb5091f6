/*
 * Drives a single app download screen. OnInit keeps the screen awake, looks up the app whose id
 * came in the launch data, and starts the download with this controller as the progress listener.
 * The progress callbacks update the view with the total size in megabytes, and onEnd records
 * analytics and closes the view with a result code. Init, cancel and end share the wake lock, and
 * onBeforeClose releases it only once. setView must be called before OnInit, because every path
 * uses the view without a null check.
 */
package norrolio.gameconsole.controllers;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;

import com.google.inject.Inject;

import java.io.IOException;

import norrolio.common.mvc.BaseController;
import norrolio.common.mvc.INavigationManager;
import norrolio.gameconsole.common.IProcessListener;
import norrolio.gameconsole.common.MonitoredWakeLock;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.services.AppManagerProgressEventArgs;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IProcess;
import norrolio.gameconsole.views.IDownloadView;

import roboguice.util.Ln;

public class DownloadController extends BaseController
        implements IProcessListener<AppManagerProgressEventArgs> {
    public static final String DOWNLOAD_ID_KEY = "DOWNLOAD_KEY";
    private static final String TAG = "Download Controller";

    private Application mApp;
    private IDownloadView mView;
    private IAnalyticsManager mAnalyticsMgr;
    private IAppManager mAppMgr;

    private IProcess mProcess;
    /**
     * Set by cancelClicked and read by onEnd to choose the canceled code over the failed one.
     */
    private boolean mCanceled = false;
    /**
     * Set only when onEnd sees 100 percent; after that cancelClicked does nothing.
     */
    private boolean mCompleted = false;

    private MonitoredWakeLock m_wakeLock;
    private Context m_context;

    @Inject
    public DownloadController(Context context,
                              IAppManager remoteMgr,
                              IAnalyticsManager am,
                              INavigationManager navMgr) {
        super(navMgr);
        mAnalyticsMgr = am;
        mAppMgr = remoteMgr;
        m_context = context;
    }

    public void setView(IDownloadView view) {
        mView = view;
    }

    public void OnInit() {
        mCompleted = false;

        // ON_AFTER_RELEASE keeps the dimmed screen on a little longer after release instead of
        // letting it turn off at once.
        m_wakeLock = new MonitoredWakeLock(
                m_context, TAG,
                PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE);
        m_wakeLock.acquire();


        final Bundle b = getNavigation().getLaunchData(mView);
        if (b != null) {
            final long appID = b.getLong(DOWNLOAD_ID_KEY);
            try {

                mApp = mAppMgr.getLocalRepository().get(appID);
                mProcess = mAppMgr.DownloadApp(mApp, this);
            } catch (final IOException e) {
                Ln.e(e, "could not get application from remote repository");
            }
        }
        // A missing launch bundle and an IOException from the lookup both leave mProcess null, so
        // the screen closes at once with the failed code.
        if (mProcess == null) {
            onBeforeClose();
            mView.closeWithResult(903);
        }
    }

    public void cancelClicked() {
        if (!mCompleted) {
            mCanceled = true;
            onBeforeClose();
            if (mProcess != null) mProcess.stop();
        }
    }

    /**
     * A progress of -1 is not shown. The total size is divided by 1024 twice, so 5242880 shows as
     * 5.0.
     */
    public void OnProgress(Object sender, AppManagerProgressEventArgs args) {
        if (args.getProgress() != -1) {
            mView.showProgress(
                    args.getProgress(),
                    args.getTotalSize() / 1024f / 1024f);
        }
    }

    public void onStart(Object sender, AppManagerProgressEventArgs args) {
        mView.showProgress(
                args.getProgress(),
                args.getTotalSize() / 1024f / 1024f);
    }

    public void onEnd(Object sender, AppManagerProgressEventArgs args) {
        // After a cancel the final progress is not drawn, since the screen is about to close
        // anyway.
        if (!mCanceled && args.getProgress() != -1) {
            mView.showProgress(
                    args.getProgress(),
                    args.getTotalSize() / 1024f / 1024f);
        }

        onBeforeClose();

        // The third argument is true only for a download that reached 100, whatever the cancel
        // flag holds.
        mAnalyticsMgr.GameDownload(
                args.getApp(), false, args.getProgress() == 100, mCanceled);

        // 901: completed, 902: canceled, 903: failed
        if (args.getProgress() == 100) {
            mCompleted = true;
            mView.closeWithResult(901);
        } else if (mCanceled) {
            mView.closeWithResult(902);
        } else {
            mView.closeWithResult(903);
        }
    }

    /**
     * Nulls the lock after releasing it, so the calls from cancelClicked, onEnd and a failed init
     * release it only once.
     */
    private void onBeforeClose() {
        if(m_wakeLock != null) {
            m_wakeLock.release();
            m_wakeLock = null;
        }
    }
}
