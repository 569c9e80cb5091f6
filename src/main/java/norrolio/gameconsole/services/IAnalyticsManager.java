/*
 * Declares one reporting call per user event in the console, covering launch, downloads and
 * installs, billing, missions, levels, rating prompts and the tutorial. Its enums name where a
 * EULA was viewed or a mission chosen.
 */
package norrolio.gameconsole.services;

import norrolio.common.notifications.provider.NotificationData;
import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.ExperienceLevel;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.models.UserMembershipState;

/**
 * Reports what the user does in the console to the analytics service.
 */
public interface IAnalyticsManager
{
	/**
	 * Where the user saw the EULA.
	 */
	public enum EULAs {
		EULA_PURCHASE,
		LINK
	}

	/**
	 * Where the user chose a mission.
	 */
	public enum MissionSelectionSource {
		MISSION_WALL,
		MISSIONS_PAGE
	}

	void launched(String landingPage, String referrer, String packageName);

	void GameLaunched(Application app);

	void SubscriptionActivated(Application app, Boolean result, String step);

	void ReportError(String type, String... stringMsgs);

	void ChangedFilterMode(CatalogController.CatalogFilterMode filterMode, String extra);

	void GameDownloadStart(Application app);

	void GameInstallStart(Application app);

	/**
	 * The three flags together describe how a download ended, rather than one call per outcome.
	 */
	void GameDownload(Application app, boolean started, boolean success, boolean userCanceled);

	void ConsoleUpdated(String from, String to);

	void DescriptionViewed(Application app, boolean shown);

	void BillingStateAchieved(int billingStage, UserMembershipState.BillingResult status);

	void EULAViewed(EULAs src);

	void MissionCompleted(Application app, Mission mission);

	void MissionWallView();

	void MissionSelected(Application app, Mission mission, MissionSelectionSource src);

	void RankAchieved(ExperienceLevel rank, String application);

	void MissionsSorted(String sortBy);

	void NotificationClicked(NotificationData.Segment segment);

	void GameInstallSuccess(Application app);

	/**
	 * rank is an int here, while RankAchieved takes an ExperienceLevel.
	 */
	void levelUpMoreMissions(Application app, int rank);

	void levelUpShare(Application app, int rank);

	void gameCardClicked(Application app);

	void moreGamesMissionPage(Application app);

	void redirectMarketCancel(Application app);

	void redirectMarketOk(Application app);

	/**
	 * Each of the three rate-us calls carries the player's level.
	 */
	void rateUsDisplayed(int level);

	void rateUsCancel(int level);

	void rateUsOk(int level);

	/**
	 * phase is a number and action is free text; the interface fixes no values for either.
	 */
	void tutorial(int phase, String action);
}
