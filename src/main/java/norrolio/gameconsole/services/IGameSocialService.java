/*
 * Lists the calls a game makes to the console. Every call can fail with ServiceException, and
 * getCloudVar can also throw KeyNotFoundException for an unknown variable.
 */
package norrolio.gameconsole.services;

import android.content.Intent;

/**
 * The social calls a game makes on the Game Console: scores, badges, coins and cloud variables.
 */
public interface IGameSocialService {

	void submitScore(int score, int gameMode) throws ServiceException;

	/**
	 * High scores are kept per game mode.
	 */
	int getHighScore(int gameMode) throws ServiceException;

	void setGameUID(String gameUniqueId) throws ServiceException;

	void onGameExit() throws ServiceException;

	void unlockBadge(String badgeName) throws ServiceException;

	boolean isBadgeUnlocked(String badgeName) throws ServiceException;

	boolean isBadgeEnabled(String badgeName) throws ServiceException;

	void earnCoins(int amount) throws ServiceException;

	int queryCoinBalance() throws ServiceException;

	/**
	 * spendCoins reports its outcome as a boolean, while earnCoins returns nothing.
	 */
	boolean spendCoins(int amount) throws ServiceException;

	float getCloudVar(String varName) throws KeyNotFoundException, ServiceException;

	void setCloudVar(String varName, float value) throws ServiceException;

	String getGameUidFromStartingIntent(Intent originalStartingIntent) throws ServiceException;
}
