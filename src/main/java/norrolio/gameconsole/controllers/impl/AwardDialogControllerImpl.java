/*
 * Drives the award dialog by showing queued award messages one at a time. onCreate takes the queue
 * of polled awards from the awards manager. showNextMessage then turns each level-up or
 * mission-completed message into view fields, and turns a rate-us message into a launch of the
 * market redirect activity. The confirm button becomes Next or Close depending on whether messages
 * remain, and the activity closes through the control provider once showNextMessage reports that
 * nothing was shown. The view listener is added in onResume and removed in onPause. The More and
 * Share buttons find their app through the mission id recorded by the last level-up message, and
 * sharing needs setShareText to have been called first.
 */
package norrolio.gameconsole.controllers.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

import norrolio.common.components.mailslot.MailslotIsEmptyMessage;
import norrolio.common.components.mailslot.MailslotMessage;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.activities.AwardDialogActivity;
import norrolio.gameconsole.activities.RedirectToMarketActivity;
import norrolio.gameconsole.common.ByteArrayImageDataProvider;
import norrolio.gameconsole.controllers.IAwardDialogController;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.ExperienceLevel;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.models.messages.LevelUpMessage;
import norrolio.gameconsole.core.models.messages.MissionCompletedMessage;
import norrolio.gameconsole.core.models.messages.ShowRateUsMessage;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.IGuidedTourManager;
import norrolio.gameconsole.services.ImageCache;
import norrolio.gameconsole.views.IAwardDialogView;

import roboguice.util.Ln;

/**
 * Controller implementation for the award dialog activity.
 * Manages the activity's model and updates the view.
 */
public class AwardDialogControllerImpl implements IAwardDialogController {

	/**
	 * Optional hook for showing the award guided tour; while it is null, showGuidedTour only logs
	 * a warning.
	 */
	private IGuidedTourProvider mGTProvider;

	public interface IGuidedTourProvider{
        public void showGuidedTour();
	}
	
	private final IAwardsManager mAwardManager;
	private final ImageCache mImageCache;
	private final IMissionRepository mMissionRepository;
	private final IAppRepository mAppRepository;
	private final IAnalyticsManager mAnalyticsManager;
	private final IGuidedTourManager mGuidedTourManager;
    private final Context mContext;

	private IAwardDialogView mView;

	/**
	 * Replaced wholesale in onCreate; every message is removed by poll when shown or skipped, and
	 * the rest are cleared in onDestroy.
	 */
	private Queue<MailslotMessage> mAwardMessages = new LinkedList<MailslotMessage>(); 

	private ActivityControlProvider mAwardDialogControlProvider = null;
	private String mShareTitle = null, mShareSubject = null;
	private String mShareText = null;
	private String mMarketUri = null;
	/**
	 * Set only when a level-up message with a known level is shown; otherwise it stays 0 and
	 * getAppByMissionId looks up mission 0.
	 */
	private long mMissionIdThatTriggeredLevelUp = 0;

    @Inject
    public AwardDialogControllerImpl(final IAwardsManager awardManager,
                                     final ImageCache   imageCache,
                                     final IMissionRepository missionRepository,
                                     final IAppRepository appRepository,
                                     final IAnalyticsManager analyticsManager,
                                     final IGuidedTourManager guidedTourManager,
                                     final Context context)
    {
        mAwardManager = awardManager;
        mImageCache = imageCache;
        mMissionRepository = missionRepository;
        mAppRepository = appRepository;
        mAnalyticsManager = analyticsManager;
        mGuidedTourManager = guidedTourManager;
        mContext = context;
    }


    public void setView(IAwardDialogView view){
        mView = view;
    }

	@Override
	public void onCreate(Bundle creationArgs) {
		//Set model
		mAwardMessages = mAwardManager.getPolledAwards();
		
		//Load first message if possible
		showNextMessage();
	}

	@Override
	public void onResume() {
		//Add oneself as listener of the view
		mView.addListener(this);
	}

	@Override
	public void onPause() {
		//Remove oneself as listener of the view
		mView.removeListener(this);
	}

    @Override
    public void setActivityControlProvider(ActivityControlProvider activityControlProvider) {
		mAwardDialogControlProvider = activityControlProvider;
    }

	@Override
	public void onDestroy() {
		Ln.v("AWARD::onDestroy()");
		//Reset model
		mView = null;
		mAwardMessages.clear();
		mAwardDialogControlProvider = null;
	}

	/**
	 * Attempts to show the next message in the message queue.
	 * If no message exists, does nothing.
	 * Updates the view's fields accordingly.
	 * @return true if a message was taken and shown, false otherwise.
	 */
	public boolean showNextMessage(){
		// poll returns null on an empty queue, so an exhausted queue yields false without touching
		// the view.
		MailslotMessage mailslotMsg = mAwardMessages.poll();
		
		if(mailslotMsg == null){
			//Do nothing
			return false;
		}
		
		// The empty marker ends the sequence: the button becomes Close, and returning false makes
		// onNextOrCloseButtonClicked close the activity.
		if(mailslotMsg instanceof MailslotIsEmptyMessage){
			mView.setConfirmButtonState(IAwardDialogView.ConfirmButtonState.Close);
			Ln.d("AWARD::showNextMessage - No more award messages");
			return false;
		}
		
		if(mailslotMsg instanceof LevelUpMessage){
			LevelUpMessage levelUpMsg = (LevelUpMessage)mailslotMsg;
			
			ExperienceLevel currentExperienceLevel = null;
			
			// Linear search for the level whose rank equals ToLevel; the first match wins.
			for(ExperienceLevel xpLevel : mAwardManager.getAllLevels()){
				if(levelUpMsg.ToLevel == xpLevel.getRank()){
					//Found current level instance
					currentExperienceLevel = xpLevel;
					break;
				}
			}
			
			// When no level matches, the view keeps its previous fields, but the guided tour check
			// and button update still run and the method returns true.
			if(currentExperienceLevel != null){
                Bitmap icon = null;
					byte[] iconFile = mAwardManager.getExperienceLevelIcon(currentExperienceLevel);
					if(iconFile != null){
						// Decoded synchronously on the calling thread; when no bytes exist the
						// icon stays null and the view receives null.
						icon = mImageCache.decodeSync(new ByteArrayImageDataProvider(iconFile));
					}
					else{
						Ln.e("No icon file for level %d was found!", levelUpMsg.ToLevel);
					}
					
				// Remembered for onMoreButtonClicked and onShareButtonClicked, which resolve the
				// app from it.
				this.mMissionIdThatTriggeredLevelUp = levelUpMsg.MissionIdThatTriggeredLevelUp;
				
				mView.setMessageFieldsWhenLevelUp(levelUpMsg.ToLevel, currentExperienceLevel.getName(), icon);
				mView.setLevelUpBonusCoins(levelUpMsg.NewBonusPercent);
			}
			else{
				Ln.e("Achieved an invalid level! (level = %d)", levelUpMsg.ToLevel);
			}
			// The flag is set right after the call, so later level-ups skip the tour, even when no
			// provider was set and nothing was actually shown.
			if(!mGuidedTourManager.wasAwardWizardDisplayed()){
				showGuidedTour();
				mGuidedTourManager.setAwardWizardDisplayed();
			}
		}
		else if(mailslotMsg instanceof MissionCompletedMessage){
			MissionCompletedMessage completedMsg = (MissionCompletedMessage)mailslotMsg;
			
			Mission mission = mAwardManager.getMission(completedMsg.MissionId);
			
			Bitmap icon = null;
            byte[] iconFile = mAwardManager.getMissionIcon(mission);
            if(iconFile != null){
                icon = mImageCache.decodeSync(new ByteArrayImageDataProvider(iconFile));
            }
            else{
                Ln.e("Mission icon of mission %s is null!", mission.toString());
            }
			
			mView.setMessageFields(mission.getAwardDialogTitle(), mission.getAwardDialogSubtitle(), mission.getAwardDialogDescription(), mission.getXp(), icon, 0);
			
			// The bonus is a percentage applied on top and rounded up. For example, 10 coins at
			// 25% gives ceil(10 * 125 / 100.0) = ceil(12.5) = 13, so the bonus passed on is 3. Dividing
			// by 100.0 keeps bonuses below 100% from becoming 0.
			int totalCoins = (int)Math.ceil(mission.getCoins() * (100 + completedMsg.BonusPercent) / 100.0);
			// Passes the base coins, the bonus part only (total minus base), and the player's
			// current level.
			mView.setMissionDialogCoins(mission.getCoins(), totalCoins - mission.getCoins(), completedMsg.CurrentLevel);
			
			Ln.v("AWARD::showNextMessage - Getting next award message, badge: %s, game: %s", mission.getBadgeId(), mission.getGameId());
		}
        else if (mailslotMsg instanceof ShowRateUsMessage){
            ShowRateUsMessage showRateUsMessage = (ShowRateUsMessage)mailslotMsg;
            // Returns false without changing the button, so when called from
            // onNextOrCloseButtonClicked the award dialog closes right after the market redirect
            // is started.
            showRateUs(showRateUsMessage.Level);
            return false;
        }
		else{
			// Only the four message types above are handled; any other type throws.
			throw new IllegalArgumentException(String.format("Invalid message of type %s", mailslotMsg.getClass().toString()));
		}
		
		// Reflects what is left after this poll. For example, with two messages queued, showing
		// the first leaves one and sets Next, and showing the second sets Close. A queued empty
		// marker counts as remaining, so Next appears and the following press closes.
		if(mAwardMessages.size() == 0){
			mView.setConfirmButtonState(IAwardDialogView.ConfirmButtonState.Close);
		}
		else{
			mView.setConfirmButtonState(IAwardDialogView.ConfirmButtonState.Next);
		}
		
		return true;
	}

    /**
     * Sends the dialog type as its enum ordinal, the level and this app's package name; requires
     * setActivityControlProvider to have been called.
     */
    private void showRateUs(int level) {
        Bundle extras = new Bundle();

        extras.putInt(RedirectToMarketActivity.DIALOG_TYPE_KEY, RedirectToMarketActivity.DialogType.RateUs.ordinal());
        extras.putInt(RedirectToMarketActivity.RATE_ME_LEVEL_KEY, level);
        extras.putString(RedirectToMarketViewControllerImpl.PACKAGE_NAME_KEY, mContext.getPackageName());

        mAwardDialogControlProvider.startLocalActivity(RedirectToMarketActivity.class, extras);

    }

    private void showGuidedTour(){
		Ln.v("showing guided tour");
        if(mGTProvider != null){
        	mGTProvider.showGuidedTour();
        }
        else{
       	Ln.w("guided tour provider is null - guided tour cannot be shown");
        }
	}
	
	@Override
	public void setShareText(final String title, final String subject, final String shareText, final String marketUri) {
		this.mShareTitle = title;
		this.mShareSubject = subject;
		this.mShareText = shareText;
		this.mMarketUri = marketUri;
	}
	
	@Override
	public void onXButtonClicked() {
        // Drains the whole queue without showing anything and keeps only the Level of the last
        // rate-us message. For example, rate-us messages for levels 3 and 5 leave 5. A positive
        // level starts the rate-us screen before the dialog closes.
        int rateUsLevel = -1;
        while (!mAwardMessages.isEmpty()){
            MailslotMessage mailslotMsg = mAwardMessages.poll();
            if(mailslotMsg instanceof ShowRateUsMessage){
                rateUsLevel = ((ShowRateUsMessage) mailslotMsg).Level;
            }
        }
        if(rateUsLevel > 0){
            showRateUs(rateUsLevel);
        }

		mAwardDialogControlProvider.closeActivity();
    }

	@Override
	public void onNextOrCloseButtonClicked() {
		if(!showNextMessage()){
			mAwardDialogControlProvider.closeActivity();
		}
	}

	@Override
	public void onMoreButtonClicked() {
		//Get app by mission id
        final Application app = this.getAppByMissionId(this.mMissionIdThatTriggeredLevelUp);
        if(app != null){
        	// Analytics is recorded only when the app resolves; the activity closes with
        	// RESULT_MORE_CLICKED either way.
        	mAnalyticsManager.levelUpMoreMissions(app, mAwardManager.getCurrentExperienceLevel().getRank());
        }
		
		mAwardDialogControlProvider.closeActivity(AwardDialogActivity.RESULT_MORE_CLICKED, null);
	}

	@Override
	public void onShareButtonClicked() {
		// All four strings from setShareText are required; any null one throws.
		if(mShareTitle == null || mShareText == null || mShareSubject == null || mMarketUri == null){
			throw new IllegalStateException("setShareText() must be invoked prior to sharing!");
		}
		
        final Application app = this.getAppByMissionId(this.mMissionIdThatTriggeredLevelUp);
        
        if(app != null){
	        //Using content pattern: <current rank> <app name> <app market url>
	        final int currentRank = mAwardManager.getCurrentExperienceLevel().getRank();
	        // mMarketUri is a format string that takes the package name. mShareText then takes the
	        // rank, the app name and that market link, in that order.
	        final String marketHrefWithPackage = String.format(mMarketUri, app.getPackage());
            final String formattedText = String.format(mShareText, currentRank, app.getName(), marketHrefWithPackage);
            
	        mAnalyticsManager.levelUpShare(app, currentRank);
	        mAwardDialogControlProvider.share(mShareTitle, mShareSubject, formattedText);
      }
        else{
	        Ln.e("Cannot share because the app whose mission id is %d cannot be found.", this.mMissionIdThatTriggeredLevelUp);
        }
	}
	
	/**
	 * Returns null when the mission cannot be read or is missing, or when the app lookup fails.
	 * IOExceptions are logged, not thrown. The mission's game id serves as the app's external id.
	 */
	private Application getAppByMissionId(long missionId) {
        Application app = null;
        Mission mission = null;
        try {
            mission = mMissionRepository.get(missionId);
        }
      catch(IOException e) {
            Ln.e(e, "could not read mission %d", missionId);
      }
        
		if (mission != null) {
			try {
                app = mAppRepository.getByExternalId(mission.getGameId());
            } 
		    catch (IOException e) {
		        Ln.e(e, "could not read the app of mission %d", missionId);
			}
		}
		return app;
	}

	public void setGuidedTourProvider(final IGuidedTourProvider GTProvider){
		mGTProvider = GTProvider;		
	}
	
}
