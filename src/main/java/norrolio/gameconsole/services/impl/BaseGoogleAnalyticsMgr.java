/*
 * Turns console events into slash-joined page paths and hands each one to the subclass's track
 * method, along with a matching log line. Each public event method builds a list of parts, usually
 * a category, an action, then labels such as a shortened game package. It passes the list to
 * constructAndTrack, which joins the parts with "/" before calling track. A private analytics
 * preferences file holds the shared state: the first-start time written by the constructor, a
 * console launch counter and a game launch counter, which also feed the custom-variable summary. A
 * single download start time is kept between GameDownload calls.
 */
package norrolio.gameconsole.services.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import norrolio.common.bi.Installation;
import norrolio.common.notifications.provider.NotificationData;
import norrolio.common.utils.ISharedPreferencesHelper;
import norrolio.gameconsole.common.StringUtils;
import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.ExperienceLevel;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.models.UserMembershipState;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.IUserMembership;
import norrolio.gameconsole.services.R;
import norrolio.gameconsole.services.SocialServiceFactory;
import norrolio.gameconsole.services.TelephonyService;

import roboguice.util.Ln;

	public abstract class BaseGoogleAnalyticsMgr implements IAnalyticsManager
	{
		/**
		 * Public keys: the preferences file name, and the referrer key whose stored string
		 * launched appends on the first console launch.
		 */
		public static final String PREFERENCE_MARKET_REFERRER = "analytics.marketreferrer";
		public static final String PREFERENCES_ANALYTICS = "analytics";
		/**
		 * Console launch counter; a missing value reads as -1, so the first launch handled by
		 * launched counts as 0.
		 */
		private static final String PREFERENCE_DALRODEX_LAUNCH_COUNT = "analytics.dalrodex.launchCount";
		/**
		 * Written once by the constructor; getDaysSinceActivation measures from it.
		 */
		private static final String PREFERENCE_INSTALLATION_TIME_MILLIS = "analytics.installationTimeMillis";
		/**
		 * Incremented by GameLaunched and read back by getNumGameLaunches.
		 */
		private static final String PREFERENCE_LAUNCH_GAME_COUNT = "analytics.launchGameCount";


		/**
		 * Receives the finished path from constructAndTrack; subclasses decide how it is sent.
		 */
		protected abstract void track(String page);
		private static final String VAR_DELIMITER = ", ";
		private static final String ACTION_LAUNCH = "Launch";
		private static final String TRACKING_DELIMITER = ":";
		private static final String TRACKING_PREFIX = "track";
		private static final String ACTION_LAUNCHED = "launched";
		private static final String ACTION_SUBSCRIBED = "subscribed";
		
		private static final String CATEGORY_CATALOG = "catalog";
		private static final String CATEGORY_UPDATE = "update";
		private static final String CATEGORY_DOWNLOAD = "download_screen";
		private static final String ACTION_CHANGED_CATEGORY = "changed_category";
		private static final String ACTION_DOWNLOAD_START = "download_start";
		private static final String ACTION_DOWNLOAD_END = "download_end";
		private static final String ACTION_INSTALL = "install";
		private static final String DOWNLOAD_SCREEN = "download_screen";
		
		private static final String ACTION_EULA_VIEWED = "EULA_viewd_via";
		private static final String ACTION_UPDATE_CONSOLE = "console_update";
	    protected String mWebPropertyId;
		
		private static final String LABEL_DOWNLOAD_SUCCESSFUL = "successfully";
		private static final String LABEL_DOWNLOAD_FAILED = "failed_or_aborted";
		private static final String VALUE_DOWNLOAD_FAILED_ERROR = "error";
		private static final String VALUE_DOWNLOAD_FAILED_USER_CANCELLED = "user_cancelled";
		private final static String ACTION_BILLING_STAGE_CHANGED = "state_changed_to";
		private final static String LABEL_BILLING_FAILED_USER_CANCELLED = "USER_CANCELLED";
		private final static String ACTION_DESCRIPTION_SWIPE = "description";
		private final static String LABEL_DESCRIPTION_SHOWN = "shown";
		private static final String ACTION_MISSION_WALL_VIEWED = "mission_wall_open";
		private final static String ACTION_MISSION_COMPLETED = "mission_completed";
		private final static String ACTION_MISSION_SELECTED = "mission_selected";
		private final static String ACTION_RANK_ACHIEVED = "rank_achieved";
		private final static String ACTION_MISSIONS_SORTED = "mission_sort";
		private final static String ACTION_NOTIFICATION_CLICKED = "notification_clicked";
		
	
		private static final String CATEGORY_CATALOG_SOCIAL = "catalog/social";
		private static final String LABEL_DESCRIPTION_HIDDEN = "hidden";
		private final static String CATEGORY_BILLING = "billing";
		
		private final static String CATEGORY_NOTIFICATION = "notifications";
		protected static final String ACTION_INSTALL_SUCCESS = "install_success";
		protected static final String ACTION_LEVEL_UP_SHARE = "level_up_share";
		protected static final String ACTION_LEVEL_UP_MORE_MISSIONS = "level_up_more_missions";
		protected static final String ACTION_GAME_CARD_CLICK = "game_card_click";
		protected static final String ACTION_GAME_MORE_GAMES_MISSIONS_PAGE = "more_games_mission_page";
		
		protected static final String CAMPAIGN_ID = "campaignId";
		protected static final String INSTALLATION_ID_NAME = "installationId";
		protected static final String DAYS_SINCE_ACTIVATION_NAME = "daysSinceActivation";
		protected static final String GAME_LAUNCHES_NAME = "gameLaunches";
		protected static final String REGISTRATION_STATUS_NAME = "registrationStatus";

		private static final String CATALOG_SOCIAL_RATING = "catalog/social/Rating";
		
		
		

	    /**
	     * Start of the latest download in milliseconds, set when GameDownload starts and reset to
	     * 0 when it ends. One value serves every app, so an end is timed from the most recent
	     * start.
	     */
	    private long mStartDownloadTimeMillis;

	    private IAwardsManager mAwardsManager;
	    private IUserMembership mUserMembership;

	    private TelephonyService mTelephonyService;
	     
	   protected Context mContext;

		/**
		 * Private analytics preferences, opened once in the constructor and shared by both
		 * counters and the installation time.
		 */
		final SharedPreferences preferences;
		
	
		private final ISharedPreferencesHelper mPrefHelper;

		private static final String DOWNLOAD_REDIRECT = "download_redirect";
	    public BaseGoogleAnalyticsMgr(Context context, IUserMembership userMembership, IAwardsManager awardsManager, ISharedPreferencesHelper prefHelper) {
	        mContext = context;
	        mAwardsManager = awardsManager;
	        mTelephonyService = TelephonyService.getInstance();
	        mUserMembership = userMembership;
	        mWebPropertyId = mContext.getResources().getString(R.string.Google_TrackID);
	        mPrefHelper = prefHelper;
	        preferences = mContext.getSharedPreferences(PREFERENCES_ANALYTICS, Context.MODE_PRIVATE);
	        // The console makes its analytics manager as it starts: the first start stores the activation time.
	        if (!preferences.contains(PREFERENCE_INSTALLATION_TIME_MILLIS)) {
	        	// The contains check keeps later starts from moving the activation time, so the
	        	// day count keeps growing from the first start.
	        	mPrefHelper.apply(preferences.edit().putLong(PREFERENCE_INSTALLATION_TIME_MILLIS, System.currentTimeMillis()));
	        }
	    }


		/**
		 * Returns either the installation UUID or the phone number, chosen by a boolean resource;
		 * the result goes into the custom-variable summary.
		 */
		protected String getInstallationId() {
			boolean useUUID = mContext.getResources().getBoolean(
					R.Boolean.use_uuid_for_tracking);
			if (useUUID) {
				return Installation.id(mContext);
			} else {
				return mTelephonyService.getPhoneNumber(mContext);
			}
		}

		/**
		 * Whole days since the stored activation time. Integer division truncates, so 36 hours
		 * gives 1 and anything under 24 hours gives 0; a missing time defaults to now and so
		 * yields 0.
		 */
		protected int getDaysSinceActivation() {

			long insTimeMillis = preferences.getLong(
					PREFERENCE_INSTALLATION_TIME_MILLIS,
					System.currentTimeMillis());
			return (int) ((System.currentTimeMillis() - insTimeMillis) / DateUtils.DAY_IN_MILLIS);

		}

		/**
		 * Game launch count from GameLaunched; 0 until a game has been launched.
		 */
		protected int getNumGameLaunches() {

			return preferences.getInt(PREFERENCE_LAUNCH_GAME_COUNT, 0);

		}

		protected String getMembershipStatus() {
			return mUserMembership.getMembershipState().getMembershipStatus()
					.toString();
		}

	    /**
	     * Records a console launch as Launch/count/landingPage/referrer, plus the package if
	     * given, and sends nothing when the landing page or referrer is null. With nothing stored,
	     * -1 + 1 gives a count of 0, so the first launch produces Launch/0/...
	     */
	    @Override
	    public void launched(final String landingPage, final String referrer, final String packageName) {
	        if (landingPage == null || referrer == null) {
	            return;
	        }
	        List<String> data = new LinkedList<String>();
	        data.add(ACTION_LAUNCH);
	        int launchCount = preferences.getInt(PREFERENCE_DALRODEX_LAUNCH_COUNT, -1) + 1;
	        // commit writes synchronously, so the next launch reads the new count.
	        preferences.edit().putInt(PREFERENCE_DALRODEX_LAUNCH_COUNT, launchCount).commit();
	        data.add(String.valueOf(launchCount));
	        data.add(landingPage);
	        data.add(referrer);
	        if(packageName != null) {
	        	data.add(SocialServiceFactory.getShortenedPackageName(packageName));	
	        }
	        // Only on the first launch, every other installed package whose name starts with
	        // norrolio is appended in shortened form, followed by the stored market referrer when
	        // one exists.
	        if (launchCount == 0) {
	            for (PackageInfo pack : mContext.getPackageManager().getInstalledPackages(0)) {
	                if (pack.packageName.startsWith("norrolio") && !pack.packageName.equals(mContext.getPackageName())) {
	                    data.add(SocialServiceFactory.getShortenedPackageName(pack.packageName));
	                }
	            }
	            String referrerString = preferences.getString(PREFERENCE_MARKET_REFERRER, null);
	            if (referrerString != null) {
	                data.add(referrerString);
	            }
	        }

	        constructAndTrack(data);
	    }
		
		/**
		 * Bumps the game launch counter before tracking catalog/launched/<package>, so the
		 * summary's count already includes this launch.
		 */
		@Override
		public void GameLaunched(Application app) {
			mPrefHelper.apply(preferences.edit().putInt(PREFERENCE_LAUNCH_GAME_COUNT,
					preferences.getInt(PREFERENCE_LAUNCH_GAME_COUNT, 0) + 1));
			
			List<String> data = Arrays.asList(CATEGORY_CATALOG, ACTION_LAUNCHED,
					SocialServiceFactory.getShortenedPackageName(app.getPackage()));
			constructAndTrack(data);

		}


		/**
		 * A null app is reported as FromOptionsMenu; result becomes Yes or No, and step is
		 * appended last.
		 */
		@Override
		public void SubscriptionActivated(Application app, Boolean result, String step) {
			String passString = result ? "Yes" : "No";
			
			
			List<String> data = Arrays.asList(CATEGORY_CATALOG, ACTION_SUBSCRIBED,
					passString, app == null  ? "FromOptionsMenu" : SocialServiceFactory.getShortenedPackageName(app.getPackage()), step);
			constructAndTrack(data);
		}
		


		/**
		 * Puts the type first, ahead of the messages in call order; with no messages the path is
		 * just the type.
		 */
		@Override
		public void ReportError(String type, String... stringMsgs) {

			List<String> data = new ArrayList<String>();
			data.addAll(Arrays.asList(stringMsgs));
			data.add(0, type);
			constructAndTrack(data);

		}

		/**
		 * When browsing by category, the extra text names the category; every other mode reports
		 * its own toString.
		 */
		@Override
		public void ChangedFilterMode(CatalogController.CatalogFilterMode filterMode, String extra) {
			List<String> data;
			if (filterMode == CatalogController.CatalogFilterMode.ONLINE_GAMES_BY_CATEGORY) {
				data = Arrays
						.asList(CATEGORY_CATALOG, ACTION_CHANGED_CATEGORY, extra);
			} else {
				data = Arrays.asList(CATEGORY_CATALOG, ACTION_CHANGED_CATEGORY,
						filterMode.toString());
			}

			constructAndTrack(data);
		}

		@Override
		public void GameDownloadStart(Application app) {
			// Delegates with started set, so only the start time is recorded and the success flags
			// play no part.
			GameDownload(app, true, false, false);
		}

		@Override
		public void GameInstallStart(Application app) {

			List<String> data = Arrays.asList(CATEGORY_CATALOG, ACTION_INSTALL,
					SocialServiceFactory.getShortenedPackageName(app.getPackage()));
			constructAndTrack(data);

		}

		/**
		 * A start call stores the time and tracks download_start. An end call appends success or
		 * failure, the elapsed milliseconds and, on failure, the cause, then clears the start
		 * time. For example, a cancelled download ending 5000 ms after its start gives
		 * download_screen/download_end/<package>/failed_or_aborted/5000/user_cancelled.
		 */
		@Override
		public void GameDownload(Application app, boolean started,
				boolean success, boolean userCanceled) {

			List<String> data = new ArrayList<String>();
			if (started) {
				mStartDownloadTimeMillis = System.currentTimeMillis();
				data.addAll(Arrays.asList(CATEGORY_DOWNLOAD, started ? ACTION_DOWNLOAD_START : ACTION_DOWNLOAD_END,
						SocialServiceFactory.getShortenedPackageName(app.getPackage())));
			} else {
				data.addAll(Arrays
						.asList(CATEGORY_DOWNLOAD,
								ACTION_DOWNLOAD_END,
								SocialServiceFactory.getShortenedPackageName(app.getPackage()),
								success ? LABEL_DOWNLOAD_SUCCESSFUL
										: LABEL_DOWNLOAD_FAILED, String.valueOf(System.currentTimeMillis()
												- mStartDownloadTimeMillis)));
				if (!success) {
					data.add(userCanceled ? VALUE_DOWNLOAD_FAILED_USER_CANCELLED
							: VALUE_DOWNLOAD_FAILED_ERROR);
				}
				mStartDownloadTimeMillis = 0;
			}

			constructAndTrack(data);

		}

		@Override
		public void ConsoleUpdated(String from, String to) {
			List<String> data = Arrays.asList(CATEGORY_UPDATE, ACTION_UPDATE_CONSOLE, from, to);
			constructAndTrack(data);
		}

		@Override
		public void DescriptionViewed(Application app, boolean shown) {
			// Logs the custom-variable summary before tracking; a null app leaves a null part
			// between the action and shown or hidden.
			Ln.d(TRACKING_PREFIX + TRACKING_DELIMITER + getCustomVarsString());
			List<String> data = Arrays.asList(CATEGORY_CATALOG, ACTION_DESCRIPTION_SWIPE, app != null ? SocialServiceFactory.getShortenedPackageName(app.getPackage()) : null, shown ? LABEL_DESCRIPTION_SHOWN
					: LABEL_DESCRIPTION_HIDDEN);
			constructAndTrack(data);
		}

		@Override
		public void BillingStateAchieved(int billingStage, UserMembershipState.BillingResult status) {
			// A null status is reported as USER_CANCELLED. One specific stage value is written as
			// the label INVALID_TRANSACTION_ID instead of its number, and the stage comes before
			// the action in the path.
			String statusDescription  = status == null ? LABEL_BILLING_FAILED_USER_CANCELLED : status.toString();
			List<String> data = Arrays.asList(CATEGORY_BILLING, String.valueOf(billingStage == -99422947 ? "INVALID_TRANSACTION_ID" : (Object) Integer.valueOf(billingStage)), ACTION_BILLING_STAGE_CHANGED,
					statusDescription);
			constructAndTrack(data);
		}

		@Override
		public void EULAViewed(EULAs src) {
			List<String> data = Arrays.asList(CATEGORY_CATALOG, ACTION_EULA_VIEWED, src.toString());
			constructAndTrack(data);
		}
		
		@Override
		public void MissionCompleted(Application app, Mission mission){
			List<String> data = Arrays.asList(CATEGORY_CATALOG_SOCIAL, ACTION_MISSION_COMPLETED,
					SocialServiceFactory.getShortenedPackageName(app.getPackage()), mission.getBadgeId());
			constructAndTrack(data);
		}

	    @Override
	    public void MissionWallView() {
	        // The rank is read from the awards manager at the moment the wall opens.
	        ExperienceLevel rank = mAwardsManager.getCurrentExperienceLevel();
	        List<String> data = Arrays.asList(CATEGORY_CATALOG_SOCIAL, ACTION_MISSION_WALL_VIEWED, String.valueOf(rank.getRank()));
	        constructAndTrack(data);
	    }
	

	    @Override
	    public void MissionSelected(Application app, Mission mission, MissionSelectionSource src) {
	        String source;
	        // Maps the source to wall or game_page; any other value is reported as unknown.
	        switch (src) {
	        case MISSION_WALL: source = "wall"; break;
	        case MISSIONS_PAGE: source = "game_page"; break;
	        default: 
	            source = "unknown";
	        }
	        List<String> data = Arrays.asList(CATEGORY_CATALOG_SOCIAL, ACTION_MISSION_SELECTED,
	                source, SocialServiceFactory.getShortenedPackageName(app.getPackage()), mission.getBadgeId());
	        constructAndTrack(data);
	    }

	    @Override
	    public void RankAchieved(ExperienceLevel rank, String application) {
	        // Total experience points from the awards manager follow the new rank in the path.
	        int xp = mAwardsManager.getExperiencePoints();
	        List<String> data = Arrays.asList(CATEGORY_CATALOG_SOCIAL, ACTION_RANK_ACHIEVED,
	                application, String.valueOf(rank.getRank()), String.valueOf(xp));
	        constructAndTrack(data);
	    }
	    
		@Override
		public void MissionsSorted(String sortBy){
			ExperienceLevel rank = mAwardsManager.getCurrentExperienceLevel();
			List<String> data = Arrays.asList(CATEGORY_CATALOG_SOCIAL, ACTION_MISSIONS_SORTED,
					sortBy, String.valueOf(rank.getRank()));
			constructAndTrack(data);
		}

	    @Override
	    public void NotificationClicked(NotificationData.Segment segment) {
	        List<String> data = Arrays.asList(CATEGORY_NOTIFICATION, ACTION_NOTIFICATION_CLICKED, segment.name());
	        constructAndTrack(data);
	    }

		@Override
		public void GameInstallSuccess(Application app) {
			// A null app is logged as an error and no event is sent; the level-up, game card and
			// more-games methods below use the same guard.
			if (app != null) {
				List<String> data = Arrays.asList(CATEGORY_CATALOG, ACTION_INSTALL_SUCCESS, SocialServiceFactory.getShortenedPackageName(app.getPackage()));
				constructAndTrack(data);
			}else {
				Ln.e("GameInstallSuccess Track failure, given app is null!");
			}
		}

		@Override
		public void levelUpMoreMissions(Application app, int rank) {
			if (app != null) {
				List<String> data = Arrays.asList(CATEGORY_CATALOG_SOCIAL, ACTION_LEVEL_UP_MORE_MISSIONS, SocialServiceFactory.getShortenedPackageName(app.getPackage()), String.valueOf(rank));
				constructAndTrack(data);
			}else {
				Ln.e("levelUpMoreMissions Track failure, given app is null!");
			}
			
		}

		@Override
		public void levelUpShare(Application app, int rank) {
			
			if (app != null) {
				List<String> data = Arrays.asList(CATEGORY_CATALOG_SOCIAL, ACTION_LEVEL_UP_SHARE, SocialServiceFactory.getShortenedPackageName(app.getPackage()), String.valueOf(rank));
				constructAndTrack(data);
			}else {
				Ln.e("levelUpShare Track failure, given app is null!");
			}
		
			
		}


	    @Override
	    public void gameCardClicked(Application app) {

	        if (app != null) {
	            List<String> data = Arrays.asList(CATEGORY_CATALOG, ACTION_GAME_CARD_CLICK, SocialServiceFactory.getShortenedPackageName(app.getPackage()));
	            constructAndTrack(data);
	        } else {
	            Ln.e("gameCardClicked Track failure, given app is null!");
	        }
	            
	        
	    }

	    @Override
	    public void moreGamesMissionPage(Application app) {
	        if (app != null) {
	            List<String> data = Arrays.asList(CATEGORY_CATALOG_SOCIAL, ACTION_GAME_MORE_GAMES_MISSIONS_PAGE,
	                    SocialServiceFactory.getShortenedPackageName(app.getPackage()));
	            constructAndTrack(data);
	        } else {
	            Ln.e("moreGamesMissionPage Track failure, given app is null!");
	        }
	    }
		

		@Override
		public void redirectMarketCancel(Application app) {

			// Market redirect answers share the download_screen category, with Cancel or OK placed
			// before the package.
			constructAndTrack(Arrays
					.asList(DOWNLOAD_SCREEN, DOWNLOAD_REDIRECT, "Cancel", SocialServiceFactory.getShortenedPackageName(app.getPackage())));
		}

		@Override
		public void redirectMarketOk(Application app) {
			constructAndTrack(Arrays.asList(DOWNLOAD_SCREEN,
					DOWNLOAD_REDIRECT, "OK", SocialServiceFactory.getShortenedPackageName(app.getPackage())));

		}
		
		@Override
		public void rateUsDisplayed(int level){
			// Rating prompts track Displayed, No or Yes, followed by the level, under one category
			// path.
			constructAndTrack(Arrays.asList(CATALOG_SOCIAL_RATING,
					"Displayed", Integer.toString(level)));
		}
		
		@Override
		public void rateUsCancel(int level){
			constructAndTrack(Arrays.asList(CATALOG_SOCIAL_RATING,
					"No", Integer.toString(level)));
		}
		
		@Override
		public void rateUsOk(int level){
			constructAndTrack(Arrays.asList(CATALOG_SOCIAL_RATING,
					"Yes", Integer.toString(level)));
		}

	    /**
	     * Joins the parts with / and sends the result, then logs it with the track: prefix; for
	     * example, [catalog, launched, pkg] becomes catalog/launched/pkg.
	     */
	    void constructAndTrack(List<String> data) {
	        final String page = StringUtils.join(data, "/");
	        track(page);
			Ln.i(TRACKING_PREFIX + TRACKING_DELIMITER + page);

	    }

		/**
		 * Builds a comma-separated name: value summary of installation ID, game launches, days
		 * since activation, membership status and campaign ID; it is used only for the debug log
		 * in DescriptionViewed.
		 */
		private String getCustomVarsString(){
			StringBuilder sb = new StringBuilder();
			sb.append(INSTALLATION_ID_NAME).append(": ").append(getInstallationId())
					.append(VAR_DELIMITER).append(GAME_LAUNCHES_NAME).append(": ")
					.append(getNumGameLaunches()).append(VAR_DELIMITER)
					.append(DAYS_SINCE_ACTIVATION_NAME).append(": ")
					.append(getDaysSinceActivation()).append(VAR_DELIMITER)
					.append(REGISTRATION_STATUS_NAME).append(": ")
					.append(getMembershipStatus()).append(VAR_DELIMITER)
					.append(CAMPAIGN_ID).append(": ")
					.append(constructCampignId());
			return sb.toString();
		}


		/**
		 * Reads five UTM resource strings and joins them as name=value pairs with &; an empty
		 * resource becomes a null part in the list instead of a pair.
		 */
		protected String constructCampignId() {
			String campaign = mContext.getResources().getString(
					R.string.google_utm_campaign);
			String source = mContext.getResources().getString(
					R.string.google_utm_source);
			String medium = mContext.getResources().getString(
					R.string.google_utm_medium);
			String term = mContext.getResources().getString(
					R.string.google_utm_term);
			String content = mContext.getResources().getString(
					R.string.google_utm_content);

			List<String> data = Arrays.asList(
					StringUtils.isNotEmpty(campaign) ? "utm_campaign=" + campaign
							: null, StringUtils.isNotEmpty(source) ? "utm_source="
							+ source : null,
					StringUtils.isNotEmpty(medium) ? "utm_medium=" + medium : null,
					StringUtils.isNotEmpty(term) ? "utm_term=" + term : null,
					StringUtils.isNotEmpty(content) ? "utm_content=" + content : null);

			return StringUtils.join(data, "&");

		}


		@Override
		public void tutorial(int phase, String action) {
			// The phase number goes before the action.
			constructAndTrack(Arrays
					.asList("tutorial", String.valueOf(phase), action));
		}
	}
