/*
 * Game actions are exposed as static methods that forward to the platform instance
 * LorlaTro_2.Instance, the shared BasicCanvas.Canvas, a GameManager, a sprite's myPhysicalSprite
 * or ResourceManager. The badge, coin and cloud calls share one static parameter array and two
 * static reply fields. execServiceRequest resets the reply fields, ServiceManager's callback
 * overwrites them, and the caller reads them straight afterwards, so one request must finish
 * before the next starts. Values crossing into or out of the game are scaled by Defines.PRECISION.
 */
package LorlaTro.tools;

import LorlaTro.BasicCanvas;
import LorlaTro.GameManager;
import LorlaTro.ServiceManager;
import LorlaTro.tasks.TimerTaskDescription;

import platforms.Android.LorlaTro_2;
import platforms.Android.MovableSprite;
import platforms.base.ResourceManager;

public final class Actions {
	private Actions() {}

	/**
	 * When LorlaTro_2.Instance is null, this and the similar platform calls below do nothing.
	 */
	public static final void openGameMissions() {
	  if (LorlaTro_2.Instance != null) {
	    LorlaTro_2.Instance.openGameMissions();
	  }
	}

	public static final void openMoreGames() {
	  if (LorlaTro_2.Instance != null) {
	    LorlaTro_2.Instance.openMoreGames();
	  }
	}

	/**
	 * Without a platform instance this and dalrodexUserXp return -Defines.PRECISION instead of a
	 * real value.
	 */
	public static final int dalrodexUserLevel() {
	  return (LorlaTro_2.Instance != null) ? LorlaTro_2.Instance.dalrodexUserLevel() : -Defines.PRECISION;
	}

	public static final int dalrodexUserXp() {
	  return (LorlaTro_2.Instance != null) ? LorlaTro_2.Instance.dalrodexUserXp() : -Defines.PRECISION;
	}

	public static final void shareText(String title, String description) {
	  if (LorlaTro_2.Instance != null) {
	    LorlaTro_2.Instance.shareText(title, description);
	  }
	}

	public static final void reportAnalyticsPageView(String title) {
		// Requires LorlaTro_2.Instance to be set; there is no null check here.
		LorlaTro_2.Instance.reportAnalyticsPageView(title);
	}

	// Persistent badges operations
	private static final int SERVICE_TIMEOUT = 200;
	/**
	 * Shared by every service request and not synchronized, so only one service request may run at
	 * a time.
	 */
	private static final Object mServiceMonitor = new Object();
	private static final Object[] mServiceParams = new Object[2];
	private static Object mServiceReturnResult;
	private static int mServiceReturnStatusCode;

	public static final void unlockBadge(String badgeName) {
	  mServiceParams[0] = badgeName;
	  execServiceRequest(ServiceManager.SERVICE_SOCIAL, ServiceManager.ACTION_UNLOCK_BADGE, false);
	}

	public static final boolean isBadgeUnlocked(String badgeName) {
	  boolean result;
	  mServiceParams[0] = badgeName;
	  execServiceRequest(ServiceManager.SERVICE_SOCIAL, ServiceManager.ACTION_IS_BADGE_UNLOCKED, true);
	  // The reply must be an Integer for this cast. If the callback has not replaced the reset
	  // value 0, the answer is false.
	  if ((Integer)mServiceReturnResult == 1) {
	    result = true;
	  } else {
	    result = false;
	  }
	  return result;
	}

	public static final boolean isBadgeEnabled(String badgeName) {
	  boolean result;
	  mServiceParams[0] = badgeName;
	  execServiceRequest(ServiceManager.SERVICE_SOCIAL, ServiceManager.ACTION_IS_BADGE_ENABLED, true);
	  if ((Integer)mServiceReturnResult == 1) {
	    result = true;
	  } else {
	    result = false;
	  }
	  return result;
	}

	public static final void earnCoins(int amount) {
	  // A negative amount is ignored. Otherwise it leaves the game's fixed-point scale through
	  // Defines.unPrecise before it is sent.
	  if (amount >= 0) {
	    mServiceParams[0] = Defines.unPrecise(amount);
	    execServiceRequest(ServiceManager.SERVICE_SOCIAL, ServiceManager.ACTION_EARN_COINS, true);
	  }
	}

	// ok = true, failed = false
	public static final boolean spendCoins(int amount) {
	  boolean result = false;
	  // A negative amount sends no request and reports failure.
	  if (amount >= 0) {
	    mServiceParams[0] = Defines.unPrecise(amount);
	    execServiceRequest(ServiceManager.SERVICE_SOCIAL, ServiceManager.ACTION_SPEND_COINS, true);
	    if ((Integer)mServiceReturnResult == 1) {
	      result = true;
	    } else {
	      result = false;
	    }
	  }
	  return result;
	}

	// NOTE: Returns the result multiplied by 2880 (because
	// of the return value's type).
	public static final int queryCoinBalance() {
	  execServiceRequest(ServiceManager.SERVICE_SOCIAL, ServiceManager.ACTION_COIN_BALANCE, true);
	  int balance = (Integer)mServiceReturnResult;
	  // Scales the plain balance into the fixed-point units that earnCoins and spendCoins take
	  // back out with Defines.unPrecise.
	  return balance * Defines.PRECISION;
	}

	// Cloud storage operations
	public static final void retrieveCloudValue(int globalVarId,
	                                            int variableVersion) {
	  // The service key is the cloud variable name joined to its version by "@". For example,
	  // version 3 of a variable gives "name@3".
	  mServiceParams[0] = Variables.CloudVarNames[globalVarId] + "@" + variableVersion;
	  execServiceRequest(ServiceManager.SERVICE_SOCIAL, ServiceManager.ACTION_GET_CLOUD_VAR, true);
	  // The stored value changes only on STATUS_OK. On any other status, including the preset 2
	  // when no reply arrives, the old value stays. The Float reply is scaled by PRECISION and
	  // truncated toward zero.
	  if (mServiceReturnStatusCode == ServiceManager.STATUS_OK) {
	    Variables.global_intCloud[globalVarId] = (int) ((Float)mServiceReturnResult * Defines.PRECISION);
	  }
	}
	
	private static void execServiceRequest(int serviceId, int serviceAction,
	                                       boolean performSync) {

	  // Resets the reply fields so that a callback that never fires leaves a known status and a
	  // zero result, not the previous request's reply.
	  mServiceReturnStatusCode = 2;
	  mServiceReturnResult = 0;

	  ServiceManager.requestService(serviceId, serviceAction, mServiceParams,
	                                new ServiceManager.Callback() {
	    @Override
	    public void resultReceived(int serviceId, int serviceAction,
	                               Object result, int statusCode) {
	      // The callback writes the shared static fields, which is how the calling method sees the
	      // result.
	      mServiceReturnResult = result;
	      mServiceReturnStatusCode = statusCode;
	    }
	  }, 
	  performSync);
	}

	public static void setRoomSizeAction(int width, int height) {
	  // Room sizes are stored in logical fixed-point units, so the plain width and height are
	  // multiplied by PRECISION.
	  BasicCanvas.Canvas.myCurrentRoomLogicalWidth = Defines.PRECISION * width;
	  BasicCanvas.Canvas.myCurrentRoomLogicalHeight = Defines.PRECISION * height;
	}
	
	public static void setScoreAction(int scoreIn) {
	  BasicCanvas.setScore(scoreIn);
	}

	public static void addTimedTask(int taskId, int spriteId, int objectId, int time, boolean guarentePrecision) {
	  // Tasks are only queued on the canvas here. The int time is widened to the long Time field.
	  BasicCanvas.Canvas.myTimedTasksToAdd.addElement(new TimerTaskDescription(taskId, spriteId, objectId, time, guarentePrecision));
	}
	
	public static void setLevelAction(int level) {
	  // Works in two steps. A call made while in LOADING_ROOM ignores level and moves to
	  // myLevelToLoad. Any other call records the target and the origin.
	  if (BasicCanvas.Canvas.myCurrentLevel == BasicCanvas.LOADING_ROOM) {
	    BasicCanvas.Canvas.myCurrentLevel = BasicCanvas.Canvas.myLevelToLoad;
	  } else {
	    BasicCanvas.Canvas.myLevelToLoad = level;
	    BasicCanvas.Canvas.myLevelWeCameFrom = BasicCanvas.Canvas.myCurrentLevel;
	
	    // Levels below 2 switch at once, and higher levels pass through LOADING_ROOM. For example,
	    // going from level 3 to 5 sets myLevelToLoad=5, myLevelWeCameFrom=3 and the current level
	    // to LOADING_ROOM. The next call then makes 5 current.
	    if (level < 2) {
	      BasicCanvas.Canvas.myCurrentLevel = level;
	    } else {
	      BasicCanvas.Canvas.myCurrentLevel = BasicCanvas.LOADING_ROOM;
	    }
	  }
	  // The canvas is told about the level that is current now, which can be LOADING_ROOM,
	  // together with the level being left.
	  BasicCanvas.Canvas.levelChanged(BasicCanvas.Canvas.myCurrentLevel, BasicCanvas.Canvas.myLevelWeCameFrom);
	}
	
	public static final void openUrlAction(String url) {
	  // Needs LorlaTro_2.Instance to be set, like reportAnalyticsPageView.
	  LorlaTro_2.Instance.openUrl(url);
	}
	
	/**
	 * Returns the length in milliseconds of the given sound, can be played or loaded
	 */
	public static int soundQuery(int sound, int type, boolean playable) {
	  // The duration is scaled by PRECISION, so callers get a fixed-point value.
	  return Defines.PRECISION * platforms.base.ResourceManager.soundQuery(sound, type, playable);
	}
	
	/**
	 * Loads the given sound for future use..
	 */
	public static void preloadSoundAction(int sound, int type) {
	  platforms.base.ResourceManager.loadSound(sound, type, /* playImmediately = */ false);
	}
	
   public static void stopSound(int sound, int spriteTypeId, int type)
   {
     // The key packs the sprite type into the upper 16 bits and the sound in the lower bits. For
     // example, type 3 with sound 5 gives 0x30005. The sound id must fit in 16 bits or it overlaps
     // the type.
     platforms.base.ResourceManager.stopSound(spriteTypeId << 16 | sound, type);
   }

   public static void stopSoundCategory(int type)
   {
     platforms.base.ResourceManager.stopSoundCategory(type);
   }
   public static void stopAllSounds()
   {
     platforms.base.ResourceManager.stopAllSounds();
   }
   public static boolean isSound(int sound, int type, boolean currentlySounding)
   {
     return platforms.base.ResourceManager.isSound(sound, type, currentlySounding);
   }
	
	/**
	 * Plays the given sound
	 */
	public static void playSoundAction(int sound, int spriteTypeId, int type, boolean loop) {
	  // Uses the same packed key as stopSound, so a sound can only be stopped with the
	  // spriteTypeId it was played with.
	  platforms.base.ResourceManager.playSound(spriteTypeId << 16 | sound, type, loop, 0);
	}

	public static void setWorldPositionX(GameManager gameManager, int x) {
	  gameManager.setWorldPositionX(x);
	}
	
	public static void setWorldPositionY(GameManager gameManager, int y) {
		gameManager.setWorldPositionY(y);
	}
	
	public static void setRelativeSprite(GameManager gameManager, BasicSprite newRelativeSprite, boolean limitShift, int x, int y, int width, int height){
	  // The tracked bounds are static GameManager fields and are set before setRelativeSprite, so
	  // they are already in place when the manager takes up the new sprite.
	  GameManager.TrackedInstancePositionX = x;
	  GameManager.TrackedInstancePositionY = y;
	  GameManager.TrackedInstancePositionWidth = width;
	  GameManager.TrackedInstancePositionHeight = height;
	  gameManager.setRelativeSprite(newRelativeSprite, limitShift);
	 }
	
	public static void setAccelerationX(BasicSprite sprite, int acceleration) {
		sprite.myPhysicalSprite.setAccelerationX(acceleration);
	}

	public static void setAccelerationY(BasicSprite sprite, int acceleration) {
		sprite.myPhysicalSprite.setAccelerationY(acceleration);
	}

	public static void setAcceleration(BasicSprite sprite, int x, int y) {
		sprite.myPhysicalSprite.setAcceleration(x, y);
	}
	
	public static void setBackgroundColor(int newColor){
	  BasicCanvas.Canvas.myCurrentBackColor = newColor;
	 }
	
	public static void setVisibility(BasicSprite sprite, boolean visibility) {
		sprite.myPhysicalSprite.setVisibility(visibility);
	}

	public static void setPositionZ(GameManager gameManager, BasicSprite sprite,
	                          int z, boolean zDirectionUp) {
		// extract current position
		int currentPosition = sprite.myPhysicalSprite.getLogicalZ();
		// The sorted list is reordered only when the depth really changes. zDirectionUp tells the
		// manager which way the sprite moved.
		if (currentPosition != z) {
		  sprite.myPhysicalSprite.setLogicalZ(z);

		  gameManager.replaceSpriteInSortedList(sprite, zDirectionUp);
		}
	}

	public static void setPositionY(BasicSprite sprite, int y) {
	  // Stops any path movement first, so the position set here is not moved on by the path. The
	  // current X is kept.
	  sprite.myPhysicalSprite.stopMovingInPath();
	  sprite.myPhysicalSprite.setPositionPrecise(sprite.myPhysicalSprite.getLogicalX(), y);
	}

	public static void setPositionX(BasicSprite sprite, int x) {
	  sprite.myPhysicalSprite.stopMovingInPath();
	  sprite.myPhysicalSprite.setPositionPrecise(x, sprite.myPhysicalSprite.getLogicalY());
	}

	public static void increaseSpeed(BasicSprite sprite, int length) {
	  sprite.myPhysicalSprite.increaseSpeed(length);
	}

	public static void move(BasicSprite sprite, int x, int y) {
	  // Unlike the setPosition methods, this does not stop path movement.
	  sprite.myPhysicalSprite.movePrecise(x, y);
	}

	public static void setPosition(BasicSprite sprite, int x, int y) {
	  sprite.myPhysicalSprite.stopMovingInPath();
	  sprite.myPhysicalSprite.setPositionPrecise(x, y);
	}

	public static void transformSprite(BasicSprite sprite, int newTransform, boolean relative) {
	  // Relative mode applies newTransform to the sprite's current transform: mirrored when
	  // newTransform mirrors (2, 7, 1 and 4), then turned by newTransform's 0 to 3 quarter turns.
	  if (relative) {
	    int currentTransform = sprite.myPhysicalSprite.getTransform();
	    // Need to mirror the new transform?
	    boolean needToMirror =
	      (newTransform == MovableSprite.TRANS_MIRROR
	       || newTransform == MovableSprite.TRANS_MIRROR_ROT90
	       || newTransform == MovableSprite.TRANS_MIRROR_ROT180
	       || newTransform == MovableSprite.TRANS_MIRROR_ROT270);
	    if (needToMirror) {
	      currentTransform = PhysicalSprite.mirror(currentTransform);
	    }

	    int rotationToAdd;
	    if (newTransform == MovableSprite.TRANS_NONE
	        || newTransform == MovableSprite.TRANS_MIRROR) {
	      rotationToAdd = 0;
	    } else if (newTransform == MovableSprite.TRANS_ROT90
	               || newTransform == MovableSprite.TRANS_MIRROR_ROT90) {
	      rotationToAdd = 1;
	    } else if (newTransform == MovableSprite.TRANS_ROT180
	               || newTransform == MovableSprite.TRANS_MIRROR_ROT180) {
	      rotationToAdd = 2;
	    } else {
	      // The last branch covers the two 270-degree values and any value not listed above, all
	      // as three quarter turns. For example, TRANS_MIRROR_ROT90 mirrors the current transform
	      // and then adds one quarter turn.
	      rotationToAdd = 3;
	    }
	    newTransform = PhysicalSprite.rotateClockwise(currentTransform, rotationToAdd);
	  }

	  sprite.myPhysicalSprite.setTransform(newTransform);
	}
	
	public static void moveSpriteInPath(BasicSprite sprite, int[] path,
	                                    int speed, int amount, int unitType,
	                                    boolean shouldStopAtVertex) {
	  sprite.myPhysicalSprite.startMovingInPath(path, speed, amount, unitType, shouldStopAtVertex);
	}

	public static void stopSpriteInPath(BasicSprite sprite) {
	  sprite.myPhysicalSprite.stopMovingInPath();
	}

	public static void setVelocityY(BasicSprite sprite, int velocityY) {
		sprite.myPhysicalSprite.setVelocityY(velocityY);
	}

	public static void setVelocityX(BasicSprite sprite, int velocityX) {
		sprite.myPhysicalSprite.setVelocityX(velocityX);
	}

	public static void setVelocity(BasicSprite sprite, int velocityX, int velocityY) {
		sprite.myPhysicalSprite.setVelocity(velocityX, velocityY);
	}

	public static void setBackgroundVelocityX(GameManager gameManager, int velocity) {
		// With no background, the velocity change is silently skipped. The same holds for the Y
		// version.
		if (gameManager.getBackground() != null) {
		  gameManager.getBackground().setVelocityX(velocity);
		}
	}

	public static void setBackgroundVelocityY(GameManager gameManager, int velocity) {
	  if (gameManager.getBackground() != null) {
	    gameManager.getBackground().setVelocityY(velocity);
	  }
	}
	
	public static void setWorldVelocityX(GameManager gameManager, int velocity) {
	  gameManager.setWorldVelocityX(velocity);
	}

	public static void setWorldVelocityY(GameManager gameManager, int velocity) {
	  gameManager.setWorldVelocityY(velocity);
	}

	public static void setKeysEnabled(boolean enabled) {
		Defines.KeysEnabled = enabled;
	}
	
	public static void enableSpriteDrawing(GameManager gameManager, int spriteInstanceId) {
	  throw new RuntimeException(ResourceManager.Strings[334]);
	}
	
	public static void disableSpriteDrawing(GameManager gameManager, int spriteInstanceId) {
	  throw new RuntimeException(ResourceManager.Strings[334]);
	}

	public static void destroySpriteDrawing(GameManager gameManager, int spriteInstanceId, boolean firateEvent) {
	  // The sprite is only queued for removal here. A destroyed event is queued as well only when
	  // firateEvent is true.
	  gameManager.addToRemoveQueue(spriteInstanceId);
	  
	  if (firateEvent) {
		gameManager.addToDestroyedEventQueue(spriteInstanceId);
	  } 
	}
	
	public static void setAnimationSequenceRunOnce(GameManager gameManager, BasicSprite sprite, int imageSequence,
	                                               boolean allowRestart) {
	  // Run-once mode plays the sequence once. allowRestart is passed on to decide whether an
	  // ongoing run may begin again.
	  gameManager.setAnimation(sprite, imageSequence, true, allowRestart);
	}

	public static void setAnimationSequence(GameManager gameManager, BasicSprite sprite, int imageSequence) {
	  gameManager.setAnimation(sprite, imageSequence, false, false);
	}

	public static void enterHighScore() {
	  // Only raises the canvas request flag. Nothing happens when high scores are turned off in
	  // Defines.
	  if (Defines.showHighScores) {
	    BasicCanvas.Canvas.myHighScoreRequested = true;
	  }
	}

}
