/*
 * A bound Android service whose binder lets games in other processes use badges, a shared coin
 * balance and per-game cloud variables. A game first calls setGameUID with its own package name.
 * Once that name is checked against the calling UID, its application record is stored under the
 * caller's process id. Later badge and cloud-variable calls look up the game by process id and
 * return defaults when none is registered. onGameExit removes the entry. The collaborators come
 * from the injector in onCreate.
 */
package norrolio.gameconsole.services.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import norrolio.common.utils.AndroidUtils;
import roboguice.util.Ln;
import norrolio.common.utils.MoDi;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.ICloudVariableRepository;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.IGameSocialServiceAndroid;
import norrolio.gameconsole.services.ParcelableFloatResult;
import norrolio.gameconsole.services.WithdrawException;

public class SocialService extends Service
{
    /**
     * Namespaces game variables in the cloud store; for example, "level" is stored as
     * "GAME:level".
     */
    private static final String GAMEVAR_PREFIX = "GAME:";
    private IAwardsManager mAwardsManager;
	private ICloudVariableRepository mCloudRepository;
    private IAppManager mAppManager;
    private MoDi mInjector;

    @Override
	public void onCreate() 
	{
		super.onCreate();
        mInjector = MoDi.getInjector(getApplicationContext());
		mCloudRepository = mInjector.getInstance(ICloudVariableRepository.class);
        mAppManager = mInjector.getInstance(IAppManager.class);
        mAwardsManager = mInjector.getInstance(IAwardsManager.class);
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		Ln.d("Social service bound");
		// Each bind returns a fresh binder with its own process-id map, so a registration made
		// through one binder is not visible through another.
		return new GameSocialServiceAndroid();
	}

	@Override
	public boolean onUnbind(Intent intent) 
	{
		Ln.d("unbound %s", this.getClass().getName());
		// Returning true asks Android to call onRebind, rather than onBind, when clients bind
		// again.
		return true;
	}

	@Override
	public void onDestroy() 
	{
		Ln.d("Social service destroyed");
	}

    public static final String getGameVarKey(String varName)
    {
        return AndroidUtils.usFormat("%s%s", GAMEVAR_PREFIX, varName);
    }

	public class GameSocialServiceAndroid extends IGameSocialServiceAndroid.Stub
	{
        // thread-safe map from the calling process id to the application bound to it
        private Map<Integer, Application> mPIDtoAppMap = new ConcurrentHashMap<Integer, Application>();

        @Override
		public final int getHighScore(int leaderboardID) throws RemoteException
		{
            return 0;
		}

        @Override
        public boolean isBadgeEnabled(String badgeName) throws RemoteException
        {
            // All badges are reported as enabled
            return true;
        }

        @Override
		public final boolean isBadgeUnlocked(String badgeID) throws RemoteException
		{
            // An unregistered caller is told the badge is unlocked, without consulting the awards
            // manager.
            if (!mPIDtoAppMap.containsKey(Binder.getCallingPid()))
            {
                Ln.d("[%d] Application isn't initialized - can't query badges", Binder.getCallingPid());
                return true;
            }
            return mAwardsManager.isBadgeUnlocked(mPIDtoAppMap.get(Binder.getCallingPid()), badgeID);
		}

		@Override
		public final void unlockBadge(String badgeID) throws RemoteException
		{
            // Unlock requests from unregistered callers are dropped, with only a debug log.
            if (!mPIDtoAppMap.containsKey(Binder.getCallingPid()))
            {
                Ln.d("[%d] Application isn't initialized - can't unlock badges", Binder.getCallingPid());
            }
            else
            {
                mAwardsManager.unlockBadge(mPIDtoAppMap.get(Binder.getCallingPid()), badgeID);
            }
        }

		@Override
		public final void submitScore(int score, int leaderboardID) throws RemoteException
		{
		}

		@Override
		public final void setGameUID(String gameID) throws RemoteException
		{
			// Binds the calling process to the application with the given package name
			Ln.d("[%d] GameUID set to '%s'",Binder.getCallingPid(), gameID);
            if (gameID == null)
            {
                Ln.d("[%d] Empty PackageName - ignoring...", Binder.getCallingPid());
            }
            else if (!isCallingPackage(gameID))
            {
                Ln.d("[%d] PackageName '%s' doesn't belong to the calling process - ignoring...", Binder.getCallingPid(), gameID);
            }
            else
            {
                Application app = null;
                try
                {
                    // A lookup failure is logged and leaves app null, so no mapping is stored.
                    app = mAppManager.getLocalRepository().getByPackage(gameID);
                }
                catch (IOException e)
                {
                    Ln.w("[%d] Who launched this game? Can't find application with external ID: '%s'. Reason: %s", Binder.getCallingPid(), gameID, e);
                    e.printStackTrace();
                }

                if(app == null)
                {
                    Ln.d("[%d] Can't find application for package name '%s'", Binder.getCallingPid(), gameID);
                }
                else
                {
                    // Calling again from the same process replaces its earlier mapping.
                    mPIDtoAppMap.put(Binder.getCallingPid(), app);
                    Ln.d("[%d] Bound to application: '%s'", Binder.getCallingPid(), app.getExternalId());
                }
            }
		}

        private boolean isCallingPackage(String packageName)
        {
            // Returns every package that shares the calling UID, or null if the UID is unknown.
            String[] packages = getPackageManager().getPackagesForUid(Binder.getCallingUid());
            if (packages == null)
            {
                return false;
            }
            for (String pkg : packages)
            {
                if (packageName.equals(pkg))
                {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String getGameUidFromStartingIntent(Intent intent) throws RemoteException
        {
            return null;
        }

        @Override
		public final void onGameExit() throws RemoteException
		{
			Ln.d("[%d] onGameExit Notified", Binder.getCallingPid());
            // From here on this process is treated as unregistered.
            mPIDtoAppMap.remove(Binder.getCallingPid());
		}

        @Override
        public void earnCoins(int amount) throws RemoteException
        {
            Ln.d("[%d] invoked earnCoins() with amount: %d", Binder.getCallingPid(), amount);
            try
            {
                // Coin calls need no registration; every caller shares one fixed currency key. A
                // failed deposit is logged and swallowed.
                mAwardsManager.depositAmount("dalrodex_coins", amount);
            }
            catch (WithdrawException e)
            {
                Ln.d(e, "depositAmount() failed in compatibility service, tried to deposit - %d", amount);
            }
        }

        @Override
        public boolean spendCoins(int amount) throws RemoteException
        {
            Ln.d("[%d] invoked spendCoins() with amount: %d", Binder.getCallingPid(), amount);
            try
            {
                // Returns false only when withdrawAmount throws WithdrawException.
                mAwardsManager.withdrawAmount("dalrodex_coins", amount);
                return true;
            }
            catch (WithdrawException e)
            {
                Ln.d(e, "withdrawAmount() failed in compatibility service, tried to withdraw - %d", amount);
                return false;
            }
        }

        @Override
        public int queryCoinBalance() throws RemoteException
        {
            Ln.d("[%d] invoked queryCoinBalance()", Binder.getCallingPid());
            return mAwardsManager.getCoinBalance("dalrodex_coins");
        }

        @Override
		public ParcelableFloatResult getCloudVar(String name) 
		{
            Ln.d("[%d] getCloudVar(\"%s\") called...", Binder.getCallingPid(), name);
            // The second field of the result marks whether a value was found: 1 if found, 0 for an
            // unregistered caller or a missing key.
            if (!mPIDtoAppMap.containsKey(Binder.getCallingPid()))
            {
                Ln.d("[%d] Application isn't initialized - can't query variables", Binder.getCallingPid());
                return new ParcelableFloatResult(0, 0);
            }
			try 
			{
                String varKey = getGameVarKey(name);
                // look up the application bound to the calling process
                Application app = mPIDtoAppMap.get(Binder.getCallingPid());

                Ln.d("[%d] Querying Key: '%s' in App: '%d'...", Binder.getCallingPid(), varKey, app.getID());
                // The repository signals a missing key with IllegalArgumentException, which the
                // catch below turns into (0, 0).
                float result = mCloudRepository.queryCloudValue(app, varKey);
                Ln.d("[%d] Got value: '%f'", Binder.getCallingPid(), result);
				return new ParcelableFloatResult(result, 1);
			}
			catch (IllegalArgumentException e)
			{
                Ln.d("[%d] Key not found", Binder.getCallingPid());
                return new ParcelableFloatResult(0, 0);
			}
		}

		@Override
		public void setCloudVar(String name, float value) throws RemoteException 
		{
            Ln.v("[%d] setCloudVar(\"%s\", %f) called...", Binder.getCallingPid(), name, value);
            if (!mPIDtoAppMap.containsKey(Binder.getCallingPid()))
            {
                Ln.d("[%d] Application isn't initialized - can't set variables", Binder.getCallingPid());
            }
            else
            {
                // we need to know which application the operation originated from
                Application app = mPIDtoAppMap.get(Binder.getCallingPid());
                String varKey = getGameVarKey(name);
                Ln.v("[%d] Storing value under key: '%s' in app: %s", Binder.getCallingPid(), varKey, value);
                // Values from unregistered callers are not stored, and the caller gets no error.
                mCloudRepository.storeCloudValue(app, varKey, value);
            }
		}
	}
}
