/*
 * Boots the game and connects it to the social service: onCreate sets up a fullscreen window, the
 * DPI, the static Instance and asset handle, analytics, remote logging, configuration and the wake
 * lock. Each onResume probes SocialService2 and sets the Defines flags. It then either waits for
 * the service bootstrap (resumeServices, with a progress dialog and polling timer) or calls
 * startServices at once. startServices connects the real service or installs a local in-memory
 * IGameSocialService, and either path ends in startGame, which callers skip once mGameRunning is
 * set. onPause releases the service and destroys ServiceManager, so each resume connects again.
 */
package platforms.Android;

import LorlaTro.AbstractCanvas;
import LorlaTro.BasicCanvas;
import LorlaTro.ServiceManager;
import LorlaTro.tools.Configuration;
import LorlaTro.tools.Defines;
import LorlaTro.tools.Variables;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import norrolio.common.logger.RemoteLogger;
import norrolio.gameconsole.services.IGameSocialService;
import norrolio.gameconsole.services.IncompatibleServiceVersionException;
import norrolio.gameconsole.services.KeyNotFoundException;
import norrolio.gameconsole.services.NoServiceInstalledException;
import norrolio.gameconsole.services.ServiceException;
import norrolio.gameconsole.services.SocialService2;
import norrolio.gameconsole.services.SocialServiceFactory;

import platforms.base.ResourceManager;

public class LorlaTro_2 extends Activity {
    
    public static final int BANNER_ALIGN_CENTER = android.view.Gravity.CENTER_HORIZONTAL;
    public static final int BANNER_ALIGN_TOP = android.view.Gravity.TOP;
    public static final int BANNER_ALIGN_BOTTOM = android.view.Gravity.BOTTOM;
    public static final int BANNER_ALIGN_RIGHT = android.view.Gravity.RIGHT;
    public static final int BANNER_ALIGN_LEFT = android.view.Gravity.LEFT;

    /**
     * Set in onCreate; shutdown posts its work through this reference, so it must not be called
     * before onCreate has run.
     */
    public static LorlaTro_2 Instance = null;
    /**
     * Static so the static asset helpers can use it; null until onCreate assigns it.
     */
    static AssetManager mAssets;
    /**
     * Set only inside startGame's UI runnable and never cleared here, so after the first start,
     * later resumes just resume the existing canvas.
     */
    private boolean mGameRunning = false;

    /**
     * SharedPreferences file and keys for the first-run time in milliseconds, the installation
     * UUID and the launch counter.
     */
    private static final String INSTALLATION_PREFS = "installation";
    private static final String FIRST_RUN_PREF_KEY = "installation.first_run";
    private static final String UUID_PREF_KEY = "installation.uuid";
    private static final String LAUNCHES_PREF_KEY = "installation.launches";
    /**
     * Custom variable slots passed to setCustomVar in initAnalyticsTracker.
     */
    private static final int UNIQUE_ID_INDEX = 1;
    private static final int GAME_LAUNCHES_INDEX = 2;
    private static final int DAYS_SINCE_ACTIVATION_INDEX = 3;
    /**
     * Holds the 1-based number of the current launch: the stored counter defaults to 1 and is
     * written back incremented, so the first launch reads 1 and the third reads 3.
     */
    private static int mLaunchCount;
    private GoogleAnalyticsTracker myTracker;
    private Canvas mCanvas;
    
    /**
     * Assigned only when the real service connects, so shutdownServices does nothing for the local
     * fallback.
     */
    private IGameSocialService mSocialService = null;
    private ProgressDialog mDalrodexBootstrapProgressDialog = null;

    /**
     * Recreated on every onResume; the level, XP and cloud-variable methods use it, so they rely
     * on onResume having run.
     */
    private SocialService2 mService2 = null;

    private RemoteLogger mRemoteLogger = RemoteLogger.getInstance();

    /**
     * Reused by every reportToRemoteLogger call and cleared at the start of each one.
     */
    private StringBuilder mreportToRemoteLoggerArgsBuilder = new StringBuilder();

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before any content view is set; setContentView happens
        // later in startGame.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Converts the density scale to dots per inch using the 160 baseline, e.g. density 1.5
        // gives 240.
        AbstractCanvas.DPI = (int)(metrics.density * DisplayMetrics.DENSITY_DEFAULT);
        
        // These must be set before the analytics and resource setup below, because the static
        // asset helpers read mAssets.
        PersistenceStorage.setContext(this);
        Instance = this;
        mAssets = getAssets();

        // Must run before the two reports, since it creates myTracker and loads mLaunchCount.
        initAnalyticsTracker();
        // Reports a page named after the launch number, e.g. "/game_<short package>/3" on the
        // third launch.
        reportAnalyticsPageView(Integer.toString(mLaunchCount));
        reportToRemoteLogger("Launches", mLaunchCount);

        Variables.init();
        
        // Any exception from loading the configuration is swallowed so startup continues.
        try{
            Configuration.loadConfiguration();
        }catch(Exception ex){
            
        }
                
        ResourceManager.initialize(this);

        //keeps the screen awake and bright during the whole run time of the app
        ResourceManager.acquireWakeLock();
    }
    
    private void initAnalyticsTracker(){
        SharedPreferences pref = this.getSharedPreferences(INSTALLATION_PREFS, 0);
        long now = System.currentTimeMillis();
        // Defaulting to the current time means a missing key gives a value at or after now, which
        // the check below treats as a first run.
        long first_run =
                pref.getLong(
                        FIRST_RUN_PREF_KEY,
                        System.currentTimeMillis());
        boolean firstLaunch = false;
        // True on the first run, and also when the stored time lies in the future, which resets
        // the activation time to now.
        if (now <= first_run) {
            pref.edit().putLong(FIRST_RUN_PREF_KEY, now).commit();
            first_run = now;
            firstLaunch = true;
        }
        // Integer division by 86,400,000 ms truncates, so 3.5 days since first launch gives 3.
        int daysSinceFirstLaunch = (int) ((now - first_run) / (1000 * 60 * 60 * 24));

        mLaunchCount= pref.getInt(LAUNCHES_PREF_KEY, 1);
        pref.edit().putInt(LAUNCHES_PREF_KEY, mLaunchCount+ 1).commit();

        // A new UUID is generated on every call but only used when none is stored; writing it back
        // makes the first one permanent.
        String uuid = pref.getString(UUID_PREF_KEY, UUID.randomUUID().toString());
        pref.edit().putString(UUID_PREF_KEY, uuid).commit();

        myTracker = GoogleAnalyticsTracker.getInstance();
        // The second argument is the tracker's dispatch period in seconds.
        myTracker.startNewSession("UA-00000000-1", 20, this);
        myTracker.setDebug(false);
        myTracker.setDryRun(false);
        myTracker.setReferrer("utm_campaign=organic&utm_source=organic&utm_medium=organic&utm_term=organic&utm_content=organic");
        myTracker.setCustomVar(UNIQUE_ID_INDEX, "installationUuid", uuid);
        myTracker.setCustomVar(GAME_LAUNCHES_INDEX, "gameLaunches", Integer.toString(mLaunchCount));
        myTracker.setCustomVar(DAYS_SINCE_ACTIVATION_INDEX, "daysSinceFirstLaunch", Integer.toString(daysSinceFirstLaunch));

        // Activation is reported only on the run that (re)set the first-run time.
        if (firstLaunch) {
          reportAnalyticsPageView("/activation");
          reportToRemoteLogger("activation");
        }
    }

    /**
     * Builds "track:/game_<short package>/<event>" plus "/<arg>" for each argument, e.g.
     * ("Launches", 3) gives "track:/game_<short package>/Launches/3". The message is logged with
     * deferred upload and dumpDeferred follows at once, so every report triggers the deferred
     * dump.
     */
    public void reportToRemoteLogger(String event, Object... args) {
        mreportToRemoteLoggerArgsBuilder.setLength(0);
        mreportToRemoteLoggerArgsBuilder.append("track:");
        mreportToRemoteLoggerArgsBuilder.append("/game_");
        mreportToRemoteLoggerArgsBuilder.append(SocialServiceFactory.getShortenedPackageName(getPackageName()));
        mreportToRemoteLoggerArgsBuilder.append("/");
        mreportToRemoteLoggerArgsBuilder.append(event);
        for (int i=0; i<args.length; i++) {
            mreportToRemoteLoggerArgsBuilder.append("/");
            mreportToRemoteLoggerArgsBuilder.append(args[i]);
        }

        mRemoteLogger.log(RemoteLogger.LogLevel.INFO, null/*tag*/, mreportToRemoteLoggerArgsBuilder.toString(), /*cause*/null, true/*deferUpload*/);
        mRemoteLogger.dumpDeferred();
    }

    // Reports the page as "/game_<shortened package>/<pagename>".
    public void reportAnalyticsPageView(String pagename) {
        // A null name is ignored.
        if(pagename != null) {
            // Strip leading slashes
            while(pagename.indexOf('/') == 0) {
              pagename = pagename.substring(1);
            }

            if(pagename.length() != 0) {
                String trackingPageID = String.format("/game_%s/%s", SocialServiceFactory.getShortenedPackageName(getPackageName()), pagename);
                myTracker.trackPageView(trackingPageID);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked: OK starts the game if it is not running, and any other
        // result ends the process through shutdown.
        if (resultCode == RESULT_OK) {
            if (!mGameRunning){
                startGame();
            }
        } else {
            // Exit the game
            shutdown();
        }
    }
    
    private void startServices(){
        //
        // First, Initialize Dalrodex
        //
        boolean gotServiceSuccesfully = false;
        // The real service is tried only when onResume found a compatible version.
        if (Defines.isDalrodexCompatible != 0)
        {
            // The return value only tells whether the request went out; connection completes later
            // in the callback, which does the same ServiceManager setup as the fallback before
            // starting the game.
            gotServiceSuccesfully = SocialServiceFactory.
                getSocialService(LorlaTro_2.this, new SocialServiceFactory.IConnectionCallback()
            {
                @Override
                public void onServiceConnected(IGameSocialService service) {
                	// Service was connected
                	

                    // Init services
                    ServiceManager.initializeServices();
                    // Init Dalrodex services
                    ServiceManager.initSocialService(service, getIntent());
                    
                    // Kept so shutdownServices can notify the service on exit.
                    mSocialService = service;

                    // Specify a unique game ID:
                    try {
                        String gameUID = getPackageName();
                        // The package name serves as the game UID; a ServiceException here is
                        // ignored and the game still starts.
                        service.setGameUID(gameUID);
                    } catch (ServiceException e) {
                    }
                    // Sets the wallet flag to the same non-zero value onResume uses for the other
                    // Defines flags.
                    Defines.hasWallet = 2880;
                    // A resume reconnects the service to the game already running.
                    if (!mGameRunning)
                        startGame();
                }

                @Override
                public void onServiceDisconnected() {
                    throw new RuntimeException("Social service got disconnected unexpectedly!");
                }
            });
        }

        // Fall back to a local stand-in service when Dalrodex could not be obtained
        if (!gotServiceSuccesfully)
        {
            // Init services
            ServiceManager.initializeServices();
            // Init Dalrodex services
            ServiceManager.initSocialService(new IGameSocialService() {
                
                // In-memory stand-ins for the real service implementations

                @Override
                public void submitScore(int score, int gameMode) throws ServiceException {
                    // A submit is kept only when it beats the stored value for the mode, so
                    // getHighScore returns the best score submitted.
                    if (!mHighscores.containsKey(gameMode) || score > mHighscores.get(gameMode))
                        mHighscores.put(gameMode, score);
                }
                // An anonymous class's field initializers run at construction, so this map exists
                // before submitScore is first called even though it is declared after it.
                private Map<Integer, Integer> mHighscores = new HashMap<Integer, Integer>();

                @Override
                public int getHighScore(int gameMode) throws ServiceException {
                    // A mode with no submitted score reports 0.
                    return mHighscores.containsKey(gameMode) ? mHighscores.get(gameMode) : 0;
                }

                @Override
                public void setGameUID(String gameUniqueId) throws ServiceException {
                }

                @Override
                public void onGameExit() throws ServiceException {
                }

                @Override
                public void unlockBadge(String badgeName) throws ServiceException {
                }

                @Override
                public boolean isBadgeUnlocked(String badgeName) throws ServiceException {
                    return true;
                }

                @Override
                public boolean isBadgeEnabled(String badgeName) throws ServiceException {
                    return false;
                }

                @Override
                public void earnCoins(int amount) throws ServiceException {
                }

                @Override
                public int queryCoinBalance() throws ServiceException {
                    // With a zero balance and spendCoins returning false, purchases through this
                    // implementation never succeed.
                    return 0;
                }

                @Override
                public boolean spendCoins(int amount) throws ServiceException {
                    return false;
                }

                @Override
                public float getCloudVar(String varName) throws KeyNotFoundException, ServiceException {

                    // A name never set throws KeyNotFoundException rather than returning a
                    // default.
                    if (mCloudVars.containsKey(varName)) {
                        return mCloudVars.get(varName);
                    } else {
                        throw new KeyNotFoundException("The given key was not found: " + varName);
                    }
                }

                @Override
                public void setCloudVar(String varName, float value) throws ServiceException {
                    mCloudVars.put(varName, value);
                }

                @Override
                public String getGameUidFromStartingIntent(Intent originalStartingIntent) throws ServiceException {
                    return null;
                }

                // A new instance is built on every startServices call, which runs on each resume
                // without a compatible service, so scores and cloud variables set here do not
                // survive a pause and resume.
                private Map<String, Float> mCloudVars = new HashMap<String, Float>();
                
            }, getIntent());
            
            // The local setup is synchronous, so the game can start straight away.
            if (!mGameRunning)
                startGame();
        }
    }


    
    
    // Banners are not supported; these are no-ops
    public void hideBanner() {         
    }
    public boolean isBannerShown() {         
        return false;
    }
    public void showBanner(int alignment) {          
    }
    public void reshowBanner() {  
        
    }
    
    
    
    
    
    
    
    
    
    private void startGame(){
        // Posted to the UI thread because the callers include the service callback and the
        // bootstrap timer, and setContentView must run on the UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public  void run(){
                mCanvas = new Canvas(LorlaTro_2.this);
                setContentView(mCanvas);
                mGameRunning = true;
                // The canvas is created after the activity's own onResume may already have passed,
                // so it is resumed explicitly here.
                mCanvas.onResume();
            }
        });
    }
    
    /**
     * Read the byte array from a resource file packed in the assets directory.
     * 
     * @param dataFile
     *            data file name
     * @return <code>byte</code> array
     */
    public static final byte[] readBytesFromFile(String dataFile) throws IOException
    {
        InputStream dataInputStream = openInputStream(dataFile);

        // The buffer is sized by available() when the stream opens; the loop keeps reading because
        // a single read may return fewer bytes than requested.
        byte[] arrayData = new byte[dataInputStream.available()];
        int offset = 0;
        do
        {
            int bytes = dataInputStream.read(arrayData, offset, arrayData.length - offset);
            offset += bytes;
            if (bytes == -1)
                break;
        }
        while (offset < arrayData.length);

        dataInputStream.close();
        return arrayData;
    }

    /**
     * Get an <code>InputStream</code> from the specified asset.
     * 
     * @param path
     *            data file name
     * @return <code>InputStream</code> with the specified resource.
     */
    public static final InputStream openInputStream(String path) throws IOException
    {
        // Asset paths are relative to the assets root, so one leading slash is dropped, e.g.
        // "/images/a.png" opens "images/a.png".
        if(path.startsWith("/")){
            path = path.substring(1);	            
        }        
        return mAssets.open(path);
    }

    
    public void shutdown(){
        
        // Runs on the UI thread in this order: exit the services (which may start the catalog),
        // dump logs, release the wake lock. Killing the process comes last because nothing after
        // it runs, and onDestroy is not reached.
        LorlaTro_2.Instance.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                shutdownServices();
                mRemoteLogger.dumpDeferred();
                ResourceManager.releaseWakeLock();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }
    
    public void openUrl(String url) {

        // Any failure, such as an unparsable URI or no app to handle it, is swallowed.
        try {
            Intent launchNativeBrowser = 
                new Intent(Intent.ACTION_VIEW,Uri.parse(url));
            startActivity(launchNativeBrowser);
        }
        catch (Exception e) {}
    }
    
    
    @Override
    protected void onPause() {
        super.onPause();
        
        if(mCanvas!= null)
            mCanvas.onPause();
        
        if(BasicCanvas.getInstance() != null)
            BasicCanvas.getInstance().gameEnteringPause();
        
        // Services are torn down on every pause, so the next onResume must bring them up again
        // through startServices.
        if (ServiceManager.isStarted()) {
            SocialServiceFactory.releaseSocialService(this);
        	ServiceManager.destroyServices();
        }
    }
    
    @Override
    protected void onResume() {
        //
        // First, Initialize Dalrodex
        //
        mService2 = new SocialService2(this);    	
        // Neither flag is cleared in this method, so once set it stays set for the life of the
        // process.
        if (mService2.isServiceInstalled())
        {
            Defines.isDalrodexInstalled = 2880;
        }
        // Service version 8 or later is needed for the connected path; older versions leave the
        // flag unchanged.
        if (mService2.getServiceVersion() >= 8) {
            Defines.isDalrodexCompatible = 2880;
        } 
        
        // Makes the hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        try{
            // Compatible devices may wait for bootstrap in resumeServices; otherwise startServices
            // uses the local fallback. Other exceptions are swallowed so the canvas still resumes below.
            if(Defines.isDalrodexCompatible !=0){
                resumeServices();   	
            } else {
                startServices();
            }
        }catch(NoServiceInstalledException | IncompatibleServiceVersionException e){
            // A failing bootstrap check counts as bootstrapped, as in resumeServices' timer, so
            // the game or its local fallback still starts.
            startServices();
        }catch(Exception e){}
     
        // Null until startGame has run; a freshly created canvas is resumed by startGame itself.
        if(mCanvas!= null)
            mCanvas.onResume();
        
        if(BasicCanvas.getInstance() != null)
            BasicCanvas.getInstance().gameReturningFromPause();
        
        super.onResume();
    }
    
    
    @Override
    protected void onDestroy() {
        super.onDestroy();

        ResourceManager.releaseWakeLock();
        shutdownServices();
    }

    private void resumeServices() throws NoServiceInstalledException, IncompatibleServiceVersionException {
    	
        // Shared between the dialog's cancel listener and the timer callbacks. The done flag lets
        // only the first final outcome (cancel, bootstrap or timeout) act.
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        final AtomicBoolean done = new AtomicBoolean(false);
        
        if (mService2.isServiceBootstrapped()) {
        	startServices();
        } else {
                // An indeterminate, cancelable dialog; cancelling only sets the flag, which the
                // next timer tick acts on.
                mDalrodexBootstrapProgressDialog = ProgressDialog.show(LorlaTro_2.this, "", "Initializing Dalrodex...", true, true, new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                            cancelled.set(true);
                    }
                });

                // Polls every 500 ms for up to two minutes, at most 240 ticks, before giving up.
                new CountDownTimer(2 * 60 * 1000, 500) {

                    public void onTick(long millisUntilFinished) {
                        if (done.get()) return;
                        boolean wasCancelled = cancelled.get();
                        // Starts as true, so an exception from the bootstrap check counts as
                        // bootstrapped and the services start.
                        boolean wasBootstrapped = true;
                        try {
                            wasBootstrapped = mService2.isServiceBootstrapped();
                        } catch (Exception e) {
                        }
                        // Neither cancelled nor bootstrapped yet: keep waiting for the next tick.
                        if (!wasCancelled && !wasBootstrapped) return;
                        done.set(true); // Done.
                        if (mDalrodexBootstrapProgressDialog != null) mDalrodexBootstrapProgressDialog.dismiss();
                        // A cancel closes the activity instead of starting services.
                        if (wasCancelled) finish();
                        else if (wasBootstrapped) startServices();
                    }

                    public void onFinish() {
                            // Reaching the end without an outcome means the bootstrap timed out,
                            // and the activity is closed.
                            if (done.get()) return; // Done earlier, so never mind...

                            // Timed out waiting for the bootstrap
                            if (mDalrodexBootstrapProgressDialog != null) mDalrodexBootstrapProgressDialog.dismiss();
                            finish();
                    }
                }.start();
        }
    }

    private void shutdownServices(){
        // Clean-up
        if (mSocialService != null)
        {
            try
            {   
                // The exit is reported first, then the catalog page for the exit event is opened.
                mSocialService.onGameExit();
                // Open the catalog on exit
                Intent catalogIntent = SocialServiceFactory.buildCatalogIntent(getPackageName(),"launchEvent_exitGame");                      
                startActivity(catalogIntent);
            } catch (ServiceException e)
            {
            }
        }
    }
    
    public void openGameMissions() {
        // These pages are opened only when a compatible service was found on resume.
        if (Defines.isDalrodexCompatible != 0) {
            try
            {
                final Intent i = SocialServiceFactory.buildGamePageIntent(getPackageName(), "launchEvent_gameMissionPage");                        
                this.startActivity(i);
            } catch (ActivityNotFoundException e)
            {       
                // Dalrodex isn't available; ignore.
            }
        }
    }
    
    public void openMoreGames() {
        if (Defines.isDalrodexCompatible != 0) {
            try
            {      
                Intent catalogIntent = SocialServiceFactory.buildCatalogIntent(getPackageName(),"launchEvent_moreGames");                        
                startActivity(catalogIntent);
            } catch (ActivityNotFoundException e)
            {
                // Dalrodex isn't available; ignore.
            }
        }
    }
    
    /**
     * Returns the player level times 2880, e.g. level 4 gives 11520. It keeps -2880 when the
     * service is not compatible or the call throws.
     */
    public int dalrodexUserLevel(){
        int playerLevel = -2880;
        try{
            if (Defines.isDalrodexCompatible != 0) {
                playerLevel = mService2.getPlayerLevel() *2880;
            }
        }
        catch(Exception ex){
            
        }
        return playerLevel;
    }
        
    public int dalrodexUserXp(){
        // Same scaling as dalrodexUserLevel: the XP times 2880, or -2880 when unavailable.
        int playerXp = -2880;
        try{
            if (Defines.isDalrodexCompatible != 0) {
                playerXp = mService2.getPlayerXp() * 2880;
            }
        }
        catch(Exception ex){
            
        }
        return playerXp;
    }
    
    public void batchUpdateCloudVariables(Hashtable<?,?> allvars) {
        Map<String, Float> vars = new HashMap<String, Float>();
        for (final Map.Entry<?,?> item : allvars.entrySet()) {
            // Each key must be a String and each value an Integer, or the cast throws
            // ClassCastException. Values are divided back by 2880, e.g. 5760 becomes 2.0f.
            vars.put((String)item.getKey(), ((Integer)item.getValue()) / 2880.0f);
        }
        try {
            // A missing service only prints the stack trace; the update is lost.
            mService2.setAllCloudVariables(vars, false);
        } catch (NoServiceInstalledException e) {
            e.printStackTrace();
        }
    }
    
    // Brings up a "Share With" chooser for a plain-text subject and message.
    public void shareText(String subjectLine, String textMessage) {
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_SUBJECT, subjectLine);
      intent.putExtra(Intent.EXTRA_TEXT, textMessage);
      // A null chooser title lets the platform use its default.
      startActivity(Intent.createChooser(intent, null));
    }
}
