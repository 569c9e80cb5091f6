/*
 * Builds one settings object for the SDK at process start and hands it to analytics and the SDK
 * lifecycle listener. It also starts the SDK's init on demand and keeps the last launch time in a
 * file preference. attachBaseContext runs first and turns on debug logging for debuggable builds.
 * onCreate then calls initSettings, which reads string resources and stored preferences into
 * mSettings. Later, initDalrodex reuses those settings to start init once and share the resulting
 * future. Callers save the launch time after init through setLastTimeLaunchToNow, and the next
 * process start reads it back into the settings.
 */
package dalrodex.norrolio.gameconsole.com;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

import norrolio.common.DalrodexSdk;
import norrolio.common.analytics.GoogleAnalytics;
import norrolio.common.services.sync.SyncAdapterProvider;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.FilePref;
import norrolio.common.utils.L;
import norrolio.common.utils.Ln;

public class DalrodexApp extends Application {

  private static final String PREF_PS_STANDALONE = "ps.standalone";
  /**
   * Resolves to "ps.standalone.launch.time" and is stored inside the "ps.standalone" preference
   * file.
   */
  private static final String PREF_LAST_LAUNCH_TIME = PREF_PS_STANDALONE + ".launch.time";
  /**
   * Given in seconds; initDalrodex turns it into milliseconds.
   */
  private static final int DEFAULT_INIT_TIMEOUT = 10;
  /**
   * Filled once by initSettings during onCreate; initDalrodex reads it afterwards, so init must
   * not be requested before onCreate.
   */
  private DalrodexSdk.Settings mSettings;
  /**
   * Becomes true only after the lifecycle listener has returned, so it reports a fully finished
   * onCreate.
   */
  private boolean mCreated;
  /**
   * Holds null until the first initDalrodex call, and stays null if DalrodexSdk.init throws.
   */
  private Future<DalrodexSdk.DalrodexInitResult> mInitFuture;
  private boolean mInitCalled;
  private boolean mDebuggable;

  @Override
  public void onCreate() {
    long end;
    long start = System.currentTimeMillis();
    mDebuggable = AndroidUtils.isDebuggable(this);
    // Must run before GoogleAnalytics.init, which reads analyticsTrackId from mSettings.
    initSettings();
    GoogleAnalytics.init(this,
        mSettings.analyticsTrackId,
        20,
        mDebuggable);

    // Let the library initialize stuff.
    DalrodexSdk.LifecycleListener listener = DalrodexSdk.getLifecycleListener();
    // No listener may be registered, in which case the start hook is skipped.
    if (listener != null) {
      listener.onApplicationStart(this, mSettings);
    }

    mCreated = true;

    // Timing is measured only when logging is enabled, which attachBaseContext sets for debuggable
    // builds.
    if (L.isEnabled()) {
      end = System.currentTimeMillis();

      L.d("DalrodexApp.onCreate() took: %d", end - start);
    }
  }

  private void initSettings() {
    mSettings = new DalrodexSdk.Settings();
    // Yields 0 on the first launch, before setLastTimeLaunchToNow has ever stored a value.
    mSettings.lastGameLaunchTime = getLastLaunchTime();
    mSettings.catalogCategory = getString(R.string.CatalogMainCategoryName);
    mSettings.remoteLoggerEnabled = Boolean.parseBoolean(getString(R.string.RemoteLoggerEnabled));
    mSettings.remoteLoggerUploadUrl = getString(R.string.RemoteLoggerUrl);
    // Integer.parseInt throws on a non-numeric resource and aborts onCreate; only
    // DalrodexInitTimeout below has a fallback.
    mSettings.remoteLoggerDumpSizeThresholdBytes = Integer.parseInt(getString(R.string.RemoteLoggerDumpSizeThresholdBytes));
    mSettings.remoteLoggerDumpTimeThresholdMs = Integer.parseInt(getString(R.string.RemoteLoggerDumpTimeThresholdMs));
    mSettings.remoteLoggerFileSizeLimitBytes = Integer.parseInt(getString(R.string.RemoteLoggerFileSizeLimitBytes));
    mSettings.remoteLoggerLogEntrySizeLimitBytes = Integer.parseInt(getString(R.string.RemoteLoggerEntrySizeLimitBytes));
    mSettings.remoteLoggerCampaignId = getString(R.string.RemoteLoggerCampaignId);
    mSettings.predefinedBadgesAssetsFile = "predefined_badges.json";
    try {
      // Uses the app's own versionName; a missing package falls back to "NA" so settings still get
      // built.
      mSettings.remoteLoggerCompilerVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      mSettings.remoteLoggerCompilerVersion = "NA";
      L.e("dio mio el pollo diablo!!!!!");
    }
    mSettings.mobPartnerCampaignId = getString(R.string.MobPartnerCampaignId);
    mSettings.welcomeNotificationUrl = getString(R.string.WelcomeNotificationsDownloadUrl);
    mSettings.socialNetworkAppId = getString(R.string.SocialNetworkAppId);
    mSettings.userDataUpdateUrl = getString(R.string.UserDataUpdateUrl);
    mSettings.userDataLoginUrl = getString(R.string.UserDataLoginUrl);
    mSettings.syncCategoriesUrl = getString(R.string.SyncCategoriesUrl);
    mSettings.syncResolutionsUrl = getString(R.string.SyncResolutionsUrl);
    mSettings.syncCatalogUrl = getString(R.string.SyncCatalogUrl);
    mSettings.syncMissionsUrl = getString(R.string.SyncMissionsUrl);
    // A non-numeric DalrodexInitTimeout falls back to 10 seconds.
    int initTimeout;
    try {
      initTimeout = Integer.parseInt(getString(R.string.DalrodexInitTimeout));
    } catch (NumberFormatException e) {
      initTimeout = DEFAULT_INIT_TIMEOUT;
    }

    // For example, a resource value of 10 gives a 10000 ms delay when initDalrodex passes it to
    // DalrodexSdk.init.
    mSettings.initDelaySeconds = initTimeout;
    mSettings.initialFailureDelayMin = Integer.parseInt(getString(R.string.SyncInitialFailureDelayMin));
    mSettings.failureRecedeFactor = Float.parseFloat(getString(R.string.SyncFailureRecedeFactor));
    mSettings.maxFailureDelayMin = Integer.parseInt(getString(R.string.SyncMaxFailureDelayMin));
    mSettings.minRandomDelaySec = Integer.parseInt(getString(R.string.SyncMinRandomDelaySec));
    mSettings.maxRandomDelaySec = Integer.parseInt(getString(R.string.SyncMaxRandomDelaySec));
    mSettings.minMinutesBetweenSyncs = Integer.parseInt(getString(R.string.SyncMinMinutesBetweenSyncs));
    mSettings.periodicSyncMinutes = Integer.parseInt(getString(R.string.SyncPeriodicSyncMinutes));
    mSettings.maxMinutesFromLastLaunch = Long.parseLong(getString(R.string.SyncMaxMinutesFromLastLaunch));
    mSettings.gameNotificationsDownloadUri = getString(R.string.GameNotificationsDownloadUrl);
    // Enum valueOf throws IllegalArgumentException when the resource text matches no OriginMode
    // constant name exactly.
    mSettings.originMode = AndroidUtils.OriginMode.valueOf(AndroidUtils.getResStringByName(this, "PackageOriginMode"));

    mSettings.analyticsTrackId = getString(R.string.AnalyticsTrackId);
    // Sets analyticsReferrer and useAnalyticsUUID on the same settings object that onCreate later
    // passes along.
    configureAnalytics(mSettings);
    // Looked up by resource name instead of an R constant, like the origin mode and app id.
    mSettings.gcmSenderId = AndroidUtils.getResStringByName(this, "SenderId");

    mSettings.pushwooshAppId = AndroidUtils.getResStringByName(this, "AppId");
  }

  /**
   * Synchronized with mInitCalled so DalrodexSdk.init runs once, and every caller gets the same
   * future. The flag is set before init, so if init throws, later calls return null.
   */
  public synchronized Future<DalrodexSdk.DalrodexInitResult> initDalrodex() {

    if (!mInitCalled) {
      mInitCalled = true;
      // Notifications is the only category listed here.
      List<SyncAdapterProvider.SyncAdapterCategory> categoriesToUnblockAfterInit = Arrays.asList(SyncAdapterProvider.SyncAdapterCategory.Notifications);
      // Converts the seconds setting to milliseconds, so 10 becomes 10000.
      mInitFuture = DalrodexSdk.init(this,
          mSettings.initDelaySeconds * 1000,
          categoriesToUnblockAfterInit);
    }

    return mInitFuture;
  }

  private void configureAnalytics(DalrodexSdk.Settings settings) {
    FilePref installPref = new FilePref(this, "installation");
    // A referrer stored in the "installation" file takes priority over the campaign id resource,
    // which is used only when none is stored.
    String referrer = installPref.getString("market.referrer", null);
    if (referrer == null) {
      referrer = getString(R.string.AnalyticsCampaignId);
    }

    settings.analyticsReferrer = referrer;
    settings.useAnalyticsUUID = false;
  }

  @Override
  protected void attachBaseContext(Context base) {
    // The base context must be attached first, because the debuggable check and Ln.init below both
    // use this context.
    super.attachBaseContext(base);
    // Runs before onCreate, so the L.isEnabled check in onCreate already sees the enabled logger.
    if (AndroidUtils.isDebuggable(this)) {
      DalrodexSdk.setDebug(true);
      L.enable("DalrodexStandalone");
    }
    Ln.init(this);
  }

  public boolean isCreated() {
    return mCreated;
  }

  public long getLastLaunchTime() {
    // A new FilePref is opened on each call; values are shared through the "ps.standalone" file
    // name.
    FilePref filePref = new FilePref(this, PREF_PS_STANDALONE);
    return filePref.getLong(PREF_LAST_LAUNCH_TIME, 0L);
  }

  public void setLastTimeLaunchToNow() {
    FilePref filePref = new FilePref(this, PREF_PS_STANDALONE);
    // Writes wall-clock milliseconds; commit writes synchronously, so the value is stored before
    // the call returns.
    filePref.edit().putLong(PREF_LAST_LAUNCH_TIME, System.currentTimeMillis()).commit();
  }

}
