/*
 * Sets up the Android application process: it supplies the Guice bindings for the whole app, then
 * on startup configures logging, crash handling, screen routing, sync settings and a background
 * bootstrap, and schedules one delayed sync. The constructor installs the module before
 * RoboApplication builds the injector, so every getInjector call in onCreate resolves through
 * those bindings. onCreate registers a package-change observer that refreshes the stored state of
 * a matching app and reports new installs to analytics. Bootstrapping runs on the shared pooled
 * executor, so onCreate returns without waiting for it. mCreated turns true only once onCreate has
 * finished every step.
 */
package norrolio.gameconsole.com;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.inject.Binder;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Scopes;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import mobpartner.ad.sdk.MobPartnerSDK;

import norrolio.common.components.mailslot.MailslotService;
import norrolio.common.components.mailslot.impl.MailslotServiceImpl;
import norrolio.common.logger.L;
import norrolio.common.logger.PersistentPrint;
import norrolio.common.logger.RemoteLogger;
import norrolio.common.logger.SSLAcceptAllLogSyncUploader;
import norrolio.common.logger.configuration.ILogConfigurationProvider;
import norrolio.common.logger.configuration.LogConigurationProvider;
import norrolio.common.logger.configuration.LoggerConfiguration;
import norrolio.common.logger.faults.SimpleExceptionHandler;
import norrolio.common.mvc.INavigationManager;
import norrolio.common.mvc.IObservable;
import norrolio.common.mvc.IObserver;
import norrolio.common.services.sync.SyncAdapterProvider;
import norrolio.common.services.sync.SyncService;
import norrolio.common.services.sync.impl.SyncAdapterProviderImpl;
import norrolio.common.services.sync.impl.SyncIntentService;
import norrolio.common.services.sync.impl.SyncServiceImpl;
import norrolio.common.utils.IHttpClientFactory;
import norrolio.common.utils.ISharedPreferencesHelper;
import norrolio.common.utils.SafeHttpClientFactory;
import norrolio.common.utils.SharedPreferencesHelper;
import norrolio.gameconsole.activities.AwardDialogActivity;
import norrolio.gameconsole.activities.GamePageActivity;
import norrolio.gameconsole.activities.RedirectToMarketActivity;
import norrolio.gameconsole.bootstrap.MailslotCreationBootstrapper;
import norrolio.gameconsole.bootstrap.PreembeddedGameBootstrapper;
import norrolio.gameconsole.common.IPackageStateReceiverObservable;
import norrolio.gameconsole.common.IResourceHelper;
import norrolio.gameconsole.common.MonitoredWakeLock;
import norrolio.gameconsole.common.PackageStateEventArgs;
import norrolio.gameconsole.common.PackageStateReceiverObservable;
import norrolio.gameconsole.common.ResourceHelper;
import norrolio.gameconsole.common.StringUtils;
import norrolio.gameconsole.controllers.IGTAwardDialogController;
import norrolio.gameconsole.controllers.IGTWelcomeViewController;
import norrolio.gameconsole.controllers.IPurchaseManager;
import norrolio.gameconsole.controllers.PurchaseManager;
import norrolio.gameconsole.controllers.impl.GTAwardDialogControllerImpl;
import norrolio.gameconsole.controllers.impl.GTWelcomeViewControllerImpl;
import norrolio.gameconsole.controllers.impl.RedirectToMarketViewControllerImpl;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.AppRepository;
import norrolio.gameconsole.core.repositories.AppRepositoryHelper;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.core.repositories.ICloudVariableRepository;
import norrolio.gameconsole.core.repositories.IConsoleStorageProvider;
import norrolio.gameconsole.core.repositories.IGuidedTourStateRepo;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.core.repositories.impl.CloudVariableRepositoryImpl;
import norrolio.gameconsole.core.repositories.impl.GuidedTourStateRepoImpl;
import norrolio.gameconsole.core.repositories.impl.MissionRepositoryImpl;
import norrolio.gameconsole.services.BootstrapService;
import norrolio.gameconsole.services.GuidedTourManagerImpl;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAutoUpdater;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.IConnectivityMonitor;
import norrolio.gameconsole.services.IGameConsoleInfo;
import norrolio.gameconsole.services.IGameConsoleServer;
import norrolio.gameconsole.services.IGuidedTourManager;
import norrolio.gameconsole.services.IUserAgentProvider;
import norrolio.gameconsole.services.IUserMembership;
import norrolio.gameconsole.services.IWelcomeNotificationManager;
import norrolio.gameconsole.services.ImageCache;
import norrolio.gameconsole.services.R;
import norrolio.gameconsole.services.impl.AppManager;
import norrolio.gameconsole.services.impl.AutoUpdater;
import norrolio.gameconsole.services.impl.AwardsManagerImpl;
import norrolio.gameconsole.services.impl.BootstrapServiceImpl;
import norrolio.gameconsole.services.impl.ConnectivityMonitor;
import norrolio.gameconsole.services.impl.ObbeliaUserMembership;
import norrolio.gameconsole.services.impl.GameConsoleInfo;
import norrolio.gameconsole.services.impl.GameConsoleServer;
import norrolio.gameconsole.services.impl.GoogleAnalyticsImpl;
import norrolio.gameconsole.services.impl.ImageCacheImpl;
import norrolio.gameconsole.services.impl.NavigationManager;
import norrolio.gameconsole.services.impl.ServerGoogleAnalytics;
import norrolio.gameconsole.services.impl.UserMembership;
import norrolio.gameconsole.services.impl.WebKitUserAgentProvider;
import norrolio.gameconsole.services.impl.WelcomeNotificationManager;
import norrolio.gameconsole.sync.CatalogSyncAdapter;
import norrolio.gameconsole.sync.MissionsSyncAdapter;
import norrolio.gameconsole.sync.NotificationSyncAdapter;
import norrolio.gameconsole.views.IAwardDialogView;
import norrolio.gameconsole.views.IGTAwardDialogView;
import norrolio.gameconsole.views.IGTWelcomeView;
import norrolio.gameconsole.views.IGamePageView;
import norrolio.gameconsole.views.IMissionWallDrawerView;
import norrolio.gameconsole.views.IMissionWallView;
import norrolio.gameconsole.views.IPersonalBarView;
import norrolio.gameconsole.views.IPurchaseView;
import norrolio.gameconsole.views.IRedirectToMarketView;
import norrolio.gameconsole.views.impl.AwardDialogViewImpl;
import norrolio.gameconsole.views.impl.Catalog;
import norrolio.gameconsole.views.impl.Download;
import norrolio.gameconsole.views.impl.EulaPurchase;
import norrolio.gameconsole.views.impl.EulaView;
import norrolio.gameconsole.views.impl.ObbeliaPurchase;
import norrolio.gameconsole.views.impl.GTAwardDialogView;
import norrolio.gameconsole.views.impl.GTWelcomeView;
import norrolio.gameconsole.views.impl.GamePageViewImpl;
import norrolio.gameconsole.views.impl.MissionWallDrawerView;
import norrolio.gameconsole.views.impl.MissionWallView;
import norrolio.gameconsole.views.impl.PersonalBarView;
import norrolio.gameconsole.views.impl.PurchaseView;
import norrolio.gameconsole.views.impl.RedirectToMarketViewImpl;
import norrolio.gameconsole.views.impl.Splash;
import norrolio.gameconsole.views.impl.TutorialView;

import roboguice.application.RoboApplication;
import roboguice.inject.SystemServiceProvider;
import roboguice.util.Ln;

public class GameConsoleApplication extends RoboApplication {
  /**
   * Delay before the one-shot sync alarm fires; 300 s becomes 300 * 1000 = 300000 ms below.
   */
  private static final int SYNC_WAIT_SEC = 300;
  /**
   * Core thread count of MyExecutor, the pool shared by every injected Executor and
   * ScheduledExecutorService.
   */
  private static final int THREAD_POOL_SIZE = 5;
  /**
   * The no-argument Handler binds to the Looper of the constructing thread, which for an Android
   * application object is the main thread, so posted work runs on the UI thread.
   */
  private Handler mHandler = new Handler();
  private Module mModule;
  private boolean mDebuggable;
  /**
   * Assigned only as the last statement of onCreate, so it stays false if any earlier step throws.
   */
  private boolean mCreated = false;
  /**
   * Filled lazily by initMailslotService; null until that is first called.
   */
  private MailslotService mMailslotService;
  /**
   * Cached so repeated calls to getPackageStateChangedObserver hand back the same observer object.
   */
  private IObserver<PackageStateEventArgs> mPackageStateChangedObserver;

  /**
   * The module must be set here, before onCreate, because RoboApplication collects it through
   * addApplicationModules when it first builds the injector.
   */
  public GameConsoleApplication() {
    setModule(new MyModule());
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Tests the FLAG_DEBUGGABLE bit of the manifest flags; a debuggable build turns on the L tag
    // and RemoteLogger debug mode.
    mDebuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

    if (mDebuggable) {
      L.enable("AndroidSocialService");
    }
    RemoteLogger.setDebug(mDebuggable);

    Injector injector = getInjector();
    Resources res = getApplicationContext().getResources();

    // Bound as a singleton in MyModule, so the observer registered here stays attached to the one
    // instance every other component injects.
    IPackageStateReceiverObservable packageStateReceiver = injector.getInstance(IPackageStateReceiverObservable.class);
    packageStateReceiver.registerObserver(getPackageStateChangedObserver());

    // getIdentifier returns 0 when no resource of that name and type exists, so the setting is
    // optional; if it is absent, MonitoredWakeLock.enableMonitoring keeps its existing value.
    int enableMonitorWakelockIdentifier = res.getIdentifier("enable_monitor_wakelock", "Boolean", getPackageName());
    if (enableMonitorWakelockIdentifier != 0) {
      MonitoredWakeLock.enableMonitoring = res.getBoolean(enableMonitorWakelockIdentifier);
    }

    // The same flag also decides in MyModule whether Ln output goes through PersistentPrint, so
    // both halves of remote logging switch together.
    if (res.getBoolean(R.Boolean.enable_remote_logger)) {
      // Enable remote logger
      initRemoteLogger(injector);

      // Enable basic crash reporting
      // Check for existing simple exception handler
      if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof SimpleExceptionHandler)) {
        // The check above keeps an already installed SimpleExceptionHandler in place instead of
        // installing a second one.
        SimpleExceptionHandler simpleHandler = injector.getInstance(SimpleExceptionHandler.class);
        Thread.setDefaultUncaughtExceptionHandler(simpleHandler);
      }
    }

    // Initialize navigation manager
    Ln.v("initialize navigation manager");

    // The navigation manager is a singleton, so mapping each screen name to the class that shows
    // it here makes the mapping visible to every injected user.
    INavigationManager navMgr = injector.getInstance(INavigationManager.class);
    navMgr.registerView("CatalogScreen", Catalog.class);
    navMgr.registerView("DownloadScreen", Download.class);
    navMgr.registerView("SplashScreen", Splash.class);
    navMgr.registerView("PurchaseScreen", PurchaseView.class);
    navMgr.registerView("PurchaseEulaScreen", EulaPurchase.class);
    navMgr.registerView("EulaView", EulaView.class);
    navMgr.registerView("FortomoPurchaseScreen", ObbeliaPurchase.class);
    navMgr.registerView("AwardDialog", AwardDialogActivity.class);
    navMgr.registerView("RedirectToMarket", RedirectToMarketActivity.class);
    navMgr.registerView("PersonalBar", MissionWallDrawerView.class);
    navMgr.registerView("tutorial", TutorialView.class);
    navMgr.registerView("GamePage", GamePageActivity.class);

    // The campaign id is handed to MobPartnerSDK only when the resource is non-empty; a blank
    // value leaves the SDK unconfigured.
    String mobPartnerCampaignId = getResources().getString(R.string.mobPartner_campaignID);
    if (StringUtils.isNotEmpty(mobPartnerCampaignId)) {
      Ln.v("Setting up MobPartner...");
      MobPartnerSDK.setmCampainID(mobPartnerCampaignId);
    }

    // Register the sync adapters and configure the sync service
    initSync(injector);

    // Bootstrappers run in the order they are added: mailslot creation first, then the optional
    // preloaded game, then catalog and missions.
    final BootstrapService bootstrapService = injector.getInstance(BootstrapService.class);

    bootstrapService.addBootstrapper(injector.getInstance(MailslotCreationBootstrapper.class));
    // The preloaded game goes in first, so that the catalog's entry of the same external id updates it.
    if (!StringUtils.isNullOrEmpty(res.getString(R.string.preloaded_game_external_id))) {
      bootstrapService.addBootstrapper(injector.getInstance(PreembeddedGameBootstrapper.class));
    }
    bootstrapService.addBootstrapper(injector.getInstance(CatalogSyncAdapter.class));
    bootstrapService.addBootstrapper(injector.getInstance(MissionsSyncAdapter.class));

    Ln.v("Bootstrapping and syncing");

    // Resolves to the singleton MyExecutor, so the bootstrap runs on a pool thread and does not
    // block application start.
    Executor executor = injector.getInstance(Executor.class);
    executor.execute(new Runnable() {
      @Override
      public void run() {
        // The isBootstrapped check skips repeating work that a previous start already completed.
        // An IOException is only logged; the alarm scheduled below still triggers a sync later.
        if (!bootstrapService.isBootstrapped()) {
          try  {
            Ln.v("Bootstrapping");
            bootstrapService.bootstrap();
          }
          catch (IOException e) {
            Ln.e(e, "Bootstrap activate failed with exception");
          }
        }
        else {
          Ln.v("Already bootstrapped");
        }
      }
    });

    // Make sure we will eventually sync
    int syncWaitMs = SYNC_WAIT_SEC * 1000;

    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

    Intent intent = new Intent();
    intent.setClass(this, SyncIntentService.class);
    intent.setAction(SyncIntentService.ACTION_SYNC);
    // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every start.
    // AlarmManager cancels an earlier alarm for an equal PendingIntent, so each process start
    // moves the single pending sync forward instead of adding another.
    PendingIntent pi = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    // RTC uses wall-clock time and does not wake the device; the sync is due at now + 300000 ms
    // and is delivered once the device is awake.
    am.set(AlarmManager.RTC, System.currentTimeMillis() + syncWaitMs, pi);
    Ln.v("Will sync in %d seconds...", syncWaitMs / 1000);

    // Reached only when every step above returned normally; isCreated reports this flag.
    mCreated = true;
  }

  /**
   * Registers the three sync adapters with the process-wide provider, then reads the retry and
   * scheduling limits from resources and stores them in SyncIntentService's static settings, where
   * later service runs can read them.
   */
  private void initSync(Injector injector) {
    SyncAdapterProvider provider = SyncAdapterProviderImpl.getInstance();

    provider.registerSyncAdapter(injector.getInstance(CatalogSyncAdapter.class));
    provider.registerSyncAdapter(injector.getInstance(MissionsSyncAdapter.class));
    provider.registerSyncAdapter(injector.getInstance(NotificationSyncAdapter.class));
    // Delay in minutes before retrying after the first failed sync.
    int firstFailureDelay = getResources().getInteger(R.Integer.sync_first_failure_delay_minutes);

    float recedeFactor;
    try {
      // Read as a string and parsed, since a float cannot be stored in an integer resource. A
      // malformed value raises a RuntimeException that aborts onCreate and so application startup.
      recedeFactor = Float.parseFloat(getString(R.string.sync_failure_recede_factor));
    } catch (NumberFormatException e) {
      throw new RuntimeException("sync_failure_recede_factor is not a valid float");
    }

    int maxDelay = getResources().getInteger(R.Integer.sync_max_failure_delay_minutes);

    int minRandom = getResources().getInteger(R.Integer.sync_min_random_delay_seconds);

    int maxRandom = getResources().getInteger(R.Integer.sync_max_random_delay_seconds);

    int minMinutesBetweenAttempts = getResources().getInteger(R.Integer.sync_min_minutes_between_attempts);

    // The resource is in hours and SyncIntentService receives minutes; for example a value of 24
    // gives 24 * 60 = 1440.
    int periodicInterval = getResources().getInteger(R.Integer.sync_periodic_interval_hours) * 60;

    SyncIntentService.setSettings(
      firstFailureDelay,
      recedeFactor,
      maxDelay,
      minRandom,
      maxRandom,
      minMinutesBetweenAttempts,
      periodicInterval);

    // The storage provider is the AppRepositoryHelper singleton, so the sync service locks through
    // the same object the rest of the app injects.
    SyncIntentService.setLockSyncProvider(getInjector().getInstance(IConsoleStorageProvider.class));
  }

  /**
   * Activates the process-wide RemoteLogger with the campaign id and size and time limits from the
   * injected LoggerConfiguration, uploading to the URL that IGameConsoleServer reports.
   */
  private void initRemoteLogger(Injector injector) {
    ILogConfigurationProvider configurationProvider = injector.getInstance(ILogConfigurationProvider.class);
    LoggerConfiguration configuration = configurationProvider.get();

    IGameConsoleServer onlineConfigurationStorage = injector.getInstance(IGameConsoleServer.class);
    String logDumpUrl = onlineConfigurationStorage.getLogUploadUrl();

    RemoteLogger logger = RemoteLogger.getInstance();
    logger.activate(this, configuration.getCampaignId(), configuration.getLogDumpSizeThreshold(), configuration
        .getTimeLimit(), configuration.getLogFileSizeLimit(), configuration.getLoggerEntrySizeLimit(),
        new SSLAcceptAllLogSyncUploader(this, logDumpUrl));
  }

  @Override
  protected void addApplicationModules(List<Module> modules) {
    modules.add(mModule);
  }

  /**
   * Returns the main-thread Handler created with the application.
   */
  public Handler getHandler() {
    return mHandler;
  }

  public Module getModule() {
    return mModule;
  }

  /**
   * Only a module set before the injector is first built takes part in it; later calls change what
   * getModule returns but not the bindings.
   */
  public void setModule(Module module) {
    this.mModule = module;
  }

  /**
   * Declares every binding, choosing some implementations from resource values read while
   * configure runs. Bindings marked SINGLETON share one instance per injector, and unscoped ones
   * create a new instance for each injection.
   */
  private class MyModule implements Module {

    @Override
    public void configure(Binder binder) {
      Resources res = getApplicationContext().getResources();
      binder.bind(IAppRepository.class).to(AppRepository.class).in(Scopes.SINGLETON);
      binder.bind(IAppManager.class).to(AppManager.class).in(Scopes.SINGLETON);
      binder.bind(INavigationManager.class).to(NavigationManager.class).in(Scopes.SINGLETON);
      binder.bind(IPurchaseManager.class).to(PurchaseManager.class).in(Scopes.SINGLETON);

      // use_s2s_google_analytics picks ServerGoogleAnalytics when true and GoogleAnalyticsImpl
      // otherwise.
      if (res.getBoolean(R.Boolean.use_s2s_google_analytics)) {
        binder.bind(IAnalyticsManager.class).to(ServerGoogleAnalytics.class).in(Scopes.SINGLETON);
      }
      else {
        binder.bind(IAnalyticsManager.class).to(GoogleAnalyticsImpl.class).in(Scopes.SINGLETON);
      }

      String purchaseViewTypeString = getApplicationContext().getString(R.string.purchase_view_type);
      // valueOf needs the resource string to match an enum constant name exactly, including case;
      // any other value throws IllegalArgumentException and injector creation fails. Only
      // OBBELIA_PURCHASE_PAGE selects ObbeliaUserMembership.
      IPurchaseView.PurchaseViewType purchaseType = IPurchaseView.PurchaseViewType.valueOf(purchaseViewTypeString);
      if (purchaseType.equals(IPurchaseView.PurchaseViewType.OBBELIA_PURCHASE_PAGE)) {
        binder.bind(IUserMembership.class).to(ObbeliaUserMembership.class).in(Scopes.SINGLETON);
      }
      else {
        binder.bind(IUserMembership.class).to(UserMembership.class).in(Scopes.SINGLETON);
      }

      if (res.getBoolean(R.Boolean.enable_remote_logger)) {
          // RoboGuice Logger override option.
          Log.d("logger", "enabling remote logger");
          // PersistentPrint is bound as a singleton on its own, so the Ln.Print binding below
          // resolves to that same shared instance.
          binder.bind(PersistentPrint.class).in(Scopes.SINGLETON);
          binder.bind(Ln.Print.class).to(PersistentPrint.class).in(Scopes.SINGLETON);
          binder.bind(Ln.BaseConfig.class).toProvider(LogConigurationProvider.class).in(Scopes.SINGLETON);
      }

      // LoggerConfiguration is built by LogConigurationProvider; initRemoteLogger reads it through
      // ILogConfigurationProvider.
      binder.bind(LoggerConfiguration.class).toProvider(LogConigurationProvider.class).in(Scopes.SINGLETON);
      binder.bind(ILogConfigurationProvider.class).to(LogConigurationProvider.class).in(Scopes.SINGLETON);
      binder.bind(IConnectivityMonitor.class).to(ConnectivityMonitor.class).in(Scopes.SINGLETON);
      binder.bind(IGameConsoleServer.class).to(GameConsoleServer.class).in(Scopes.SINGLETON);
      binder.bind(IAutoUpdater.class).to(AutoUpdater.class).in(Scopes.SINGLETON);
      binder.bind(IWelcomeNotificationManager.class).to(WelcomeNotificationManager.class).in(Scopes.SINGLETON);
      binder.bind(IHttpClientFactory.class).to(SafeHttpClientFactory.class).in(Scopes.SINGLETON);
      binder.bind(IGameConsoleInfo.class).to(GameConsoleInfo.class).in(Scopes.SINGLETON);
      binder.bind(IResourceHelper.class).to(ResourceHelper.class).in(Scopes.SINGLETON);
      binder.bind(MailslotService.class).to(MailslotServiceImpl.class).in(Scopes.SINGLETON);
      binder.bind(IAwardsManager.class).to(AwardsManagerImpl.class).in(Scopes.SINGLETON);
      binder.bind(IMissionRepository.class).to(MissionRepositoryImpl.class).in(Scopes.SINGLETON);
      binder.bind(ICloudVariableRepository.class).to(CloudVariableRepositoryImpl.class).in(Scopes.SINGLETON);
      binder.bind(IUserAgentProvider.class).to(WebKitUserAgentProvider.class).in(Scopes.SINGLETON);
      binder.bind(ISharedPreferencesHelper.class).to(SharedPreferencesHelper.class).in(Scopes.SINGLETON);
      binder.bind(BootstrapService.class).to(BootstrapServiceImpl.class).in(Scopes.SINGLETON);
      binder.bind(SyncService.class).to(SyncServiceImpl.class).in(Scopes.SINGLETON);
      // Unscoped, so the provider looks up the telephony system service on each injection.
      binder.bind(TelephonyManager.class).toProvider(new SystemServiceProvider<TelephonyManager>(Context.TELEPHONY_SERVICE));
      binder.bind(ImageCache.class).to(ImageCacheImpl.class).in(Scopes.SINGLETON);
      binder.bind(IConsoleStorageProvider.class).to(AppRepositoryHelper.class).in(Scopes.SINGLETON);
      binder.bind(IPackageStateReceiverObservable.class).to(PackageStateReceiverObservable.class)
          .in(Scopes.SINGLETON);

      // GamePageView and MissionWallDrawerView are singletons; the other views and controllers in
      // this group are unscoped and get a new instance for each injection.
      binder.bind(IGamePageView.class).to(GamePageViewImpl.class).in(Scopes.SINGLETON);
      binder.bind(IMissionWallView.class).to(MissionWallView.class);
      binder.bind(IPersonalBarView.class).to(PersonalBarView.class);
      binder.bind(IAwardDialogView.class).to(AwardDialogViewImpl.class);
      binder.bind(IMissionWallDrawerView.class).to(MissionWallDrawerView.class).in(Scopes.SINGLETON);
      binder.bind(IGTWelcomeViewController.class).to(GTWelcomeViewControllerImpl.class);
      binder.bind(IGTWelcomeView.class).to(GTWelcomeView.class);
      binder.bind(IGTAwardDialogView.class).to(GTAwardDialogView.class);
      binder.bind(IGTAwardDialogController.class).to(GTAwardDialogControllerImpl.class);
      binder.bind(IGuidedTourManager.class).to(GuidedTourManagerImpl.class);
      binder.bind(IGuidedTourStateRepo.class).to(GuidedTourStateRepoImpl.class).in(Scopes.SINGLETON);

      // MyExecutor is bound as a singleton, and Executor and ScheduledExecutorService both link to
      // it, so all of them share one pool of THREAD_POOL_SIZE threads.
      binder.bind(MyExecutor.class).in(Scopes.SINGLETON);
      binder.bind(Executor.class).to(MyExecutor.class);
      binder.bind(ScheduledExecutorService.class).to(MyExecutor.class);

      binder.bind(IRedirectToMarketView.class).to(RedirectToMarketViewImpl.class);

      // An untargeted binding registers the class itself, so the injector sets it up when it is
      // created.
      binder.bind(RedirectToMarketViewControllerImpl.class);
    }
  }

  /**
   * The first call asks the injector for the MailslotService singleton and keeps it; later calls
   * do nothing once the field is set.
   */
  public void initMailslotService() {
    if (mMailslotService == null) {
      Injector injector = getInjector();
      mMailslotService = injector.getInstance(MailslotService.class);
    }
  }

  /**
   * True only after onCreate has finished; lets callers tell whether startup configuration
   * completed.
   */
  public boolean isCreated() {
    return mCreated;
  }

  /**
   * Both managers are fetched from the injector on every call, even when the cached observer is
   * returned; they are singletons, so the captured references match.
   */
  private IObserver<PackageStateEventArgs> getPackageStateChangedObserver() {
    final IAppManager appManager = getInjector().getInstance(IAppManager.class);
    final IAnalyticsManager analyticsManager = getInjector().getInstance(IAnalyticsManager.class);

    if (mPackageStateChangedObserver == null) {
      mPackageStateChangedObserver = new IObserver<PackageStateEventArgs>() {

        @Override
        public void onChanged(IObservable<PackageStateEventArgs> sender, PackageStateEventArgs eventArgs) {
          Application app = null;
          try {
            // Finds the stored app for the changed package. A lookup IOException is logged and
            // leaves app null, so packages that fail to load or are not stored are ignored.
            app = appManager.getLocalRepository().getByPackage(eventArgs.getPackageName());
          }
          catch (IOException e) {
            Ln.e(e);
          }
          if (app != null) {
            try {
              Ln.d("Updating app installed state of app %s", app.toString());
              // Refreshes the stored install state for every kind of package event; only ADDED
              // also sends an install-success event to analytics.
              appManager.updateAppState(app);
              if (eventArgs.getPackageState() == PackageStateEventArgs.PackageState.ADDED) {
                analyticsManager.GameInstallSuccess(app);
              }
            }
            catch (IOException e) {
              Ln.e(e, "Failed to update the app [%s] state after installation", app.toString());
            }
          }

        }
      };
    }
    return mPackageStateChangedObserver;
  }

  /**
   * ScheduledThreadPoolExecutor with THREAD_POOL_SIZE core threads and an unbounded queue, so
   * tasks beyond five wait rather than adding threads. A task submitted with execute that throws
   * has its exception stored in its future and is not passed to the default handler.
   */
  public static class MyExecutor extends ScheduledThreadPoolExecutor {
    public MyExecutor() {
      super(THREAD_POOL_SIZE);
    }

  }
}
