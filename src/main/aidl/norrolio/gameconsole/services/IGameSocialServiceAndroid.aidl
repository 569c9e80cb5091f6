package norrolio.gameconsole.services;

import android.content.Intent;
import norrolio.gameconsole.services.ParcelableFloatResult;

/**
 * The Game Console's service to games (SocialService): a game binds it, names itself with
 * setGameUID, then keeps its badges, coins and cloud values in the console.
 */
interface IGameSocialServiceAndroid
{
	void submitScore(int score, int leaderboardID);

	int getHighScore(int leaderboardID);

	void setGameUID(String gameID);

	String getGameUidFromStartingIntent(in Intent intent);

	void onGameExit();

	void unlockBadge(String badgeID);

	boolean isBadgeUnlocked(String badgeID);

	boolean isBadgeEnabled(String badgeName);

	void earnCoins(int amount);

	boolean spendCoins(int amount);

	int queryCoinBalance();

	ParcelableFloatResult getCloudVar(String name);

	void setCloudVar(String name, float value);
}
