/*
 * Shows the splash layout while the SDK initializes on a background thread. It then starts the
 * next screen and closes itself. The target screen comes from the catalog service's reading of the
 * launch intent, and onNewIntent can replace it before the thread finishes. After a successful
 * init, the thread saves the launch time and runs a one-time data migration. It then posts the
 * start of the next activity to the UI thread, falling back to Catalog when no target was
 * resolved.
 */
package dalrodex.norrolio.gameconsole.com;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.catalog.ICatalogService;
import norrolio.common.utils.Ln;
import norrolio.common.utils.MoDi;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.sync.UserDataDownSyncAdapter;
import norrolio.gameconsole.views.impl.Catalog;

public class Splash extends Activity {
  /**
   * Stored in the SDK app preferences; a missing key counts as a first launch.
   */
  private static final String PREF_IS_FIRST_LAUNCH = "ps.standalone.is.first.launch";

  private ICatalogService mCatalogService;
  /**
   * May be null; onNewIntent can replace it, and the UI-thread runnable reads it only after init
   * has ended.
   */
  private Intent mNextActivityIntent;

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.splash);

    if (Ln.isDebugEnabled()) Ln.d("Dalrodex SDK initialization started...");

    mCatalogService = DalrodexSdk.getCatalogService();
    // May return null, which leads to the Catalog fallback below.
    mNextActivityIntent = mCatalogService.getTargetIntentFromLaunchIntent(getIntent());

    final DalrodexApp app = (DalrodexApp) getApplication();

    // initTask.get() blocks until init completes, so waiting runs off the UI thread to keep the
    // splash responsive.
    new Thread(new Runnable() {

      @Override
      public void run() {
        DalrodexSdk.DalrodexInitResult initResult = null;
        try {
          // Returns the same future on every call, so a recreated Splash waits on the init that is
          // already running.
          Future<DalrodexSdk.DalrodexInitResult> initTask = app.initDalrodex();
          if (initTask == null) {
            // Caught below as a failed init, so the next activity still starts.
            throw new IllegalArgumentException("Unable to initialize dalrodex! initTask is null!");
          }
          long start = System.currentTimeMillis();
          initResult = initTask.get();
          // Reached only on success; the failure branches skip both the launch time and the
          // migration.
          app.setLastTimeLaunchToNow();
          // A RuntimeException thrown here lands in the FAILURE branch even though the launch time
          // was already saved.
          migrateDataIfFirstLaunch();
        } catch (InterruptedException e) {
          Ln.w(e, "get() interrupted but task was done!");
          initResult = DalrodexSdk.DalrodexInitResult.INTERRUPTED;
        } catch (ExecutionException | RuntimeException e) {
          Ln.e(e, "SDK initialization failed");
          initResult = DalrodexSdk.DalrodexInitResult.FAILURE;
        }

        if (Ln.isDebugEnabled()) Ln.d("Dalrodex SDK initialization finished with status: " + initResult);

        // Starting and finishing activities must happen on the UI thread.
        runOnUiThread(new Runnable() {

          @Override
          public void run() {
            if (mNextActivityIntent == null) {
              mNextActivityIntent = new Intent(Splash.this, Catalog.class);
            }
            startActivity(mNextActivityIntent);
            // Finishing removes the splash, so Back from the next screen does not return to it.
            finish();
          }
        });
      }
    }).start();

  }

  @Override
  protected void onNewIntent(Intent intent) {
    if (intent != null) {
      mNextActivityIntent = mCatalogService.getTargetIntentFromLaunchIntent(intent);
    }
  }

  private void migrateDataIfFirstLaunch() {
    // The default of true makes a fresh install run the migration.
    boolean isFirstLaunch = DalrodexSdk.getAppPref().getBoolean(PREF_IS_FIRST_LAUNCH, true);
    if (isFirstLaunch) {

      MoDi modi = MoDi.getInjector(getApplication());

      // The flag is cleared before the migration work, so a failure in either block below is not
      // retried on a later launch.
      DalrodexSdk.getAppPref().edit().putBoolean(PREF_IS_FIRST_LAUNCH, false).commit();

      // remove bouncy bill lite from database if it exists
      try {
        IAppRepository appRepo = modi.getInstance(IAppRepository.class);
        Application standaloneApp = appRepo.getByPackage(getPackageName());
        if (standaloneApp != null) {
          if (Ln.isDebugEnabled()) Ln.d("Removing Bouncy Bill Lite from DB");
          appRepo.delete(standaloneApp.getID());
        } else {
          if (Ln.isDebugEnabled()) Ln.d("BOUNCY BILL LITE NOT FOUND, not removing it");
        }
      } catch (IOException e) {
        if (Ln.isDebugEnabled()) Ln.e(e, "Cannot remove bouncy bill lite");
      }

      // Mark missions as completed so they are sent to server in user data sync.
      try {
        IMissionRepository missionRepo = modi.getInstance(IMissionRepository.class);
        List<Mission> missions = missionRepo.getAll();
        UserDataDownSyncAdapter userDataDownSync = modi.getInstance(UserDataDownSyncAdapter.class);

        // Only completed missions are queued; the rest are left to normal sync.
        for (Mission m : missions) {
          if (m.isCompleted()) {
            if (Ln.isDebugEnabled()) Ln.d("Adding mission with badge %s as completed mission for user data sync", m.getBadgeId());
            userDataDownSync.addCompletedMission(m);
          }
        }
      } catch (IOException e) {
        if (Ln.isDebugEnabled()) Ln.e(e, "Cannot mark missions as unlocked for user data sync");
      }

    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Inflates the layout again so resources for the new configuration take effect without
    // recreating the activity.
    setContentView(R.layout.splash);
  }

}
