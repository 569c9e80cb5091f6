/*
 * Runs per-sprite timers: each pending TimerTaskDescription sits in one stack kept sorted so the
 * task due soonest is on top, and update is called with the time elapsed since the previous call.
 * update first drops tasks listed for cancellation on BasicCanvas.Canvas, then pops every due task
 * and dispatches it to the triggerTimer method matching its TaskId, and finally takes the elapsed
 * time off every task left, so Time reads as time remaining. Each trigger method briefly makes its
 * sprite the current Variables.firstSprite and acts through Actions, Indicators and
 * CustomEventHandler, and many re-arm themselves through Actions.addTimedTask with the sprite's
 * current UID. One instance is shared through getInstance.
 */
package LorlaTro.tasks;

import LorlaTro.BasicCanvas;
import LorlaTro.CustomEventHandler;
import LorlaTro.GameManager;
import LorlaTro.LevelInitData;
import LorlaTro.tools.Actions;
import LorlaTro.tools.BasicSprite;
import LorlaTro.tools.Defines;
import LorlaTro.tools.IUpdatable;
import LorlaTro.tools.Indicators;
import LorlaTro.tools.IntVector;
import LorlaTro.tools.SpriteCollection;
import LorlaTro.tools.SuperMath;
import LorlaTro.tools.Variables;

import java.util.Enumeration;
import java.util.Stack;

import platforms.base.ResourceManager;

public final class MyTimerTask implements IUpdatable
{
	//Singleton
	private static MyTimerTask myTimerTask = null;
	/**
	 * Creates the shared instance on the first call; later calls return that instance and ignore
	 * their arguments, so the manager and canvas passed first stay in use.
	 */
	public static MyTimerTask getInstance(GameManager manager, BasicCanvas canvas)
	{
		if(myTimerTask == null)
			myTimerTask = new MyTimerTask(manager,canvas);
		return myTimerTask;
	}
	/**
	 * Returns null until the two-argument overload has run once.
	 */
	public static MyTimerTask getInstance()
	{
		return myTimerTask;
	}
	private MyTimerTask(GameManager manager, BasicCanvas canvas)
	{
		myManager = manager;
		myCanvas = canvas;
	}

	/**
	 * Holds TimerTaskDescription objects in descending order of Time from index 0 upward, so peek
	 * and pop at the end give the task due soonest; addTask is what maintains this order.
	 */
	private Stack taskStack = new Stack();
	private GameManager myManager;
	private BasicCanvas myCanvas;

	/**
	 * Expects timeElapsed to be the time since the previous call, in the same units as
	 * TimerTaskDescription.Time. Example: with tasks at 10 and 40 and timeElapsed 25, the task at
	 * 10 fires and the task at 40 is left at 15.
	 */
	public void update(long timeElapsed)
	{
		// Remove all canceled tasks from stack
		Enumeration toCancel = BasicCanvas.Canvas.myTimedTasksToCancel.elements();
		while (toCancel.hasMoreElements())
		{
			TimerTaskDescription taskToCancel = (TimerTaskDescription)toCancel.nextElement();
			for (int i = 0; i < taskStack.size(); i++)
			{
				TimerTaskDescription toTrigger = (TimerTaskDescription)taskStack.elementAt(i);
				if (toTrigger.SpriteId == taskToCancel.SpriteId && toTrigger.TaskId == taskToCancel.TaskId
					&& toTrigger.Uid == taskToCancel.Uid)
				{
					taskStack.removeElementAt(i);
					break;
				}
			}
		}

		// The whole elapsed time is kept aside for shortening the remaining tasks after firing; a
		// task that was already overdue fires once and its overshoot is not carried anywhere.
		long handledTime = timeElapsed;

		// getNextTime gives Long.MAX_VALUE on an empty stack, which ends the loop once no due task
		// is left.
		while (getNextTime() <= timeElapsed)
		{
			// The task is popped before its handler runs, so a handler that schedules the same
			// TaskId for this sprite through addTask does not find and remove the running entry.
			TimerTaskDescription task = (TimerTaskDescription)taskStack.pop();
			BasicSprite sprite = myManager.getSprite(task.SpriteId);
			// getSprite may return null or a sprite whose myUID differs from the one the task was
			// scheduled with; such a task is dropped without firing and without error.
			if (sprite != null && sprite.myUID == task.Uid)
				{
				// TaskId selects one of the handlers 0 to 24; any other id throws a
				// RuntimeException out of update after the task has already been popped.
				switch (task.TaskId)
					{
					case 0:
						triggerTimer0(task.SpriteId);
						break;
					case 1:
						triggerTimer1(task.SpriteId);
						break;
					case 2:
						triggerTimer2(task.SpriteId);
						break;
					case 3:
						triggerTimer3(task.SpriteId);
						break;
					case 4:
						triggerTimer4(task.SpriteId);
						break;
					case 5:
						triggerTimer5(task.SpriteId);
						break;
					case 6:
						triggerTimer6(task.SpriteId);
						break;
					case 7:
						triggerTimer7(task.SpriteId);
						break;
					case 8:
						triggerTimer8(task.SpriteId);
						break;
					case 9:
						triggerTimer9(task.SpriteId);
						break;
					case 10:
						triggerTimer10(task.SpriteId);
						break;
					case 11:
						triggerTimer11(task.SpriteId);
						break;
					case 12:
						triggerTimer12(task.SpriteId);
						break;
					case 13:
						triggerTimer13(task.SpriteId);
						break;
					case 14:
						triggerTimer14(task.SpriteId);
						break;
					case 15:
						triggerTimer15(task.SpriteId);
						break;
					case 16:
						triggerTimer16(task.SpriteId);
						break;
					case 17:
						triggerTimer17(task.SpriteId);
						break;
					case 18:
						triggerTimer18(task.SpriteId);
						break;
					case 19:
						triggerTimer19(task.SpriteId);
						break;
					case 20:
						triggerTimer20(task.SpriteId);
						break;
					case 21:
						triggerTimer21(task.SpriteId);
						break;
					case 22:
						triggerTimer22(task.SpriteId);
						break;
					case 23:
						triggerTimer23(task.SpriteId);
						break;
					case 24:
						triggerTimer24(task.SpriteId);
						break;
					default:
						throw new RuntimeException("Invalid timer exception - no such timer" + task.TaskId);
				}
			}
		}

		// Every task on the stack at this point is shortened by the full elapsed time; subtracting
		// the same amount from each keeps the descending order intact.
		for (int i = 0; i < taskStack.size(); i++)
			((TimerTaskDescription)taskStack.elementAt(i)).Time -= handledTime;
	}

	/**
	 * Every trigger method uses the same frame: the caller's Variables.firstSprite is saved,
	 * replaced by the firing sprite so the shared helpers act on it, and restored on the way out.
	 * This one only re-arms task 0 for the same sprite with a delay of 20, passing the sprite's
	 * current myUID along with it.
	 */
	private final void triggerTimer0(int spriteId)
	{
		int tempValue = Variables.firstSprite;
		Variables.firstSprite = spriteId;

		// Restart
		Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
		Actions.addTimedTask(0, Variables.firstSprite, Variables.tempBasicSprite.myUID, 20, false);
		Variables.firstSprite = tempValue;
	}

	/**
	 * Keeps this sprite's horizontal speed in step with the first sprite of its property3
	 * collection and passes speed to group 44. Values here are fixed point with 2880 as one unit,
	 * as comparisons such as property0 == 2880 and n*2880 elsewhere in the class show, so the
	 * correction moves the sprite by one unit.
	 */
	private final void triggerTimer1(int spriteId)
	{
		int tempValue = Variables.firstSprite;
		Variables.firstSprite = spriteId;
		// An empty collection (retrieveFirstSprite gives -1) counts as speed 0. When the speeds
		// differ the position is nudged one unit against the direction of travel: a negative X
		// speed adds 2880, any other speed subtracts it.
		if ((((SpriteCollection)Variables.property3.get(Variables.firstSprite)).retrieveFirstSprite() == -1 ? 0 :
			Indicators.getSpriteVelocityX(myManager, ((SpriteCollection)Variables.property3.get(Variables.firstSprite)).retrieveFirstSprite()))
		!= Indicators.getSpriteVelocityX(myManager, Variables.firstSprite))
		{
			//[~Correct Horizontal Position~]
			if (Indicators.getSpriteVelocityX(myManager, Variables.firstSprite) < 0L)
			{
				CustomEventHandler._correctHorPos__25(Variables.firstSprite, (int)(Indicators.getSpritePositionX(myManager, Variables.firstSprite)+2880L));
			}
			else
			{
				CustomEventHandler._correctHorPos__25(Variables.firstSprite, (int)(Indicators.getSpritePositionX(myManager, Variables.firstSprite)-2880L));
			}
		}

		//[~ForEach Platform Heroe On Plataform and Move Together~]
		IntVector group = GameManager.groupsArray[44];
		// The group's lock counter is raised for the duration of the walk, and entries of -1 are
		// empty slots that are skipped; every group loop in this class follows the same pattern.
		GameManager.groupsLocked[44]++;
		int index;
		for(index=0;index<group.Size;index++)
			if(group.Array[index]!=-1)
			{
				Variables.groupElementIndex = group.Array[index];
				//[~give speed to Heroe On Plataform~]
				CustomEventHandler._givespeed__44(Variables.groupElementIndex);
			}
		GameManager.groupsLocked[44]--;
		// Clamped so the counter never stays below zero after the decrement.
		if(GameManager.groupsLocked[44]<0)GameManager.groupsLocked[44]=0;

		// Only while property0 equals one unit does the task re-arm every 10 and refresh the
		// position; any other value lets this timer lapse.
		if (((Integer)Variables.property0.get(Variables.firstSprite)).intValue() == 2880L)
		{
			//[~Restart~]
			Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
			Actions.addTimedTask(1, Variables.firstSprite, Variables.tempBasicSprite.myUID, 10, false);
			//[~RefreshXY~]
			CustomEventHandler._correctXYPos__25(Variables.firstSprite);
		}

		Variables.firstSprite = tempValue;
	}

	/**
	 * Re-arms itself first, then places every valid member of this sprite's property3 collection
	 * relative to the sprite.
	 */
	private final void triggerTimer2(int spriteId)
	{
		int tempValue = Variables.firstSprite;
		Variables.firstSprite = spriteId;
		//[~Restart~]
		Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
		Actions.addTimedTask(2, Variables.firstSprite, Variables.tempBasicSprite.myUID, 10, false);

		//Save!
		int savedElement = Variables.groupElementIndex;
		// lockCompacting and unlockCompacting bracket the walk and isValid skips dead slots;
		// groupElementIndex is saved and restored around it because the loop overwrites it.
		SpriteCollection collection = ((SpriteCollection)Variables.property3.get(Variables.firstSprite));
		collection.lockCompacting();
		for (int index = 0; index < collection.getLength(); index++)
			if (collection.isValid(index))
			{
				Variables.groupElementIndex = collection.getSprite(index);
				//[~Set Particle Effect to Top~]
				Variables.tempBasicSprite = myManager.getSprite(Variables.groupElementIndex);
				// X is this sprite's X minus a third of the width of the collection's first sprite
				// (2880/8640), Y is its Y plus 0.6 of its own height (1728/2880), both truncated
				// by integer division. Example: width 300 and height 100 give offsets of -100 in X
				// and +60 in Y; with no first sprite the X offset is 0.
				Actions.setPosition(Variables.tempBasicSprite, (int)(Indicators.getSpritePositionX(myManager, Variables.firstSprite)-2880L*((((SpriteCollection)Variables.property3.get(Variables.firstSprite)).retrieveFirstSprite() == -1 ? 0 : Indicators.getSpriteWidth(myManager, ((SpriteCollection)Variables.property3.get(Variables.firstSprite)).retrieveFirstSprite())))/8640L
			), (int)(Indicators.getSpritePositionY(myManager, Variables.firstSprite)+Indicators.getSpriteHeight(myManager, Variables.firstSprite)*1728L/2880L
		));
			}
		collection.unlockCompacting();
		//Reload
		Variables.groupElementIndex = savedElement;

		Variables.firstSprite = tempValue;
	}

	/**
	 * Acts only if any of global_intCloud 103, 104 or 105 is nonzero: it creates two sibling
	 * sprites at fixed positions, sends the second along a path, and schedules task 4 on this
	 * sprite after 6000.
	 */
	private final void triggerTimer3(int spriteId)
	{
		int tempValue = Variables.firstSprite;
		Variables.firstSprite = spriteId;
		if (Variables.global_intCloud[103] != 0L || Variables.global_intCloud[105] != 0L || Variables.global_intCloud[104] != 0L)
		{
			// The ids 174 and 82 passed to the two creators are the same group indices that
			// triggerTimer4 empties.
			int newSpriteId;
			//[~Add Sprite as Brother~]

			//Canvas creation
			newSpriteId = LevelInitData.createCanvasOnlySprite(174, Indicators.getScreenPositionX(myManager), Indicators.getScreenPositionY(myManager),
				Integer.MAX_VALUE, false, true);

			//Save data about father sprite and current sprite (Variables.firstSprite)
			int savedFirstSprite = Variables.firstSprite;
			// firstSprite and fatherSprite are swapped so LevelInitData.onNewSprite sees the new
			// sprite as current with this sprite as its father, then restored before the second
			// creation reuses the same frame.
			int savedFatherSprite = Variables.fatherSprite;

			//[~Initial Settings~]
			Variables.fatherSprite = Variables.firstSprite;
			Variables.firstSprite = newSpriteId;

			// Handle (local) initialization
			LevelInitData.onNewSprite(newSpriteId);
			Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
			Actions.setPosition(Variables.tempBasicSprite, 201600, 662400);

			//Now we need to restore the previous values of the current sprite and father sprite

			Variables.firstSprite = savedFirstSprite;
			Variables.fatherSprite = savedFatherSprite;

			//[~Add Sprite as Brother~]

			//Animatable Sprite creation
			newSpriteId = LevelInitData.createAnimatableSprite(82, Indicators.getScreenPositionX(myManager), Indicators.getScreenPositionY(myManager),
				Integer.MAX_VALUE, false, 2, true);

			//Save data about father sprite and current sprite (Variables.firstSprite)
			savedFirstSprite = Variables.firstSprite;
			savedFatherSprite = Variables.fatherSprite;

			//[~Initial Settings~]
			Variables.fatherSprite = Variables.firstSprite;
			Variables.firstSprite = newSpriteId;

			// Handle (local) initialization
			LevelInitData.onNewSprite(newSpriteId);
			Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
			Actions.setPosition(Variables.tempBasicSprite, 316800, 910080);
			//[~Move To Path~]
			Actions.moveSpriteInPath(Variables.tempBasicSprite, Variables.__arraydataInt[6], 30*2880, 0, 3, true);

			//Now we need to restore the previous values of the current sprite and father sprite

			Variables.firstSprite = savedFirstSprite;
			Variables.fatherSprite = savedFatherSprite;

			Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
			// Uses the restored firstSprite, so task 4 is bound to this sprite rather than to
			// either new one.
			Actions.addTimedTask(4, Variables.firstSprite, Variables.tempBasicSprite.myUID, 6000, false);
		}

		Variables.firstSprite = tempValue;
	}

	/**
	 * Destroys every live member of group 174 and then of group 82; the index variable is reused
	 * across both loops.
	 */
	private final void triggerTimer4(int spriteId)
	{
		int tempValue = Variables.firstSprite;
		Variables.firstSprite = spriteId;

		//[~ForEach Sprite_1 Hole in Boosters Message~]
		IntVector group = GameManager.groupsArray[174];
		GameManager.groupsLocked[174]++;
		int index;
		for(index=0;index<group.Size;index++)
			if(group.Array[index]!=-1)
			{
				Variables.groupElementIndex = group.Array[index];
				//[~Remove Sprite~]
				Actions.destroySpriteDrawing(myManager, Variables.groupElementIndex, true);
			}
		GameManager.groupsLocked[174]--;
		if(GameManager.groupsLocked[174]<0)GameManager.groupsLocked[174]=0;

		group = GameManager.groupsArray[82];
		GameManager.groupsLocked[82]++;
		for(index=0;index<group.Size;index++)
			if(group.Array[index]!=-1)
			{
				Variables.groupElementIndex = group.Array[index];
				//[~Remove Sprite~]
				Actions.destroySpriteDrawing(myManager, Variables.groupElementIndex, true);
			}
		GameManager.groupsLocked[82]--;
		if(GameManager.groupsLocked[82]<0)GameManager.groupsLocked[82]=0;

		Variables.firstSprite = tempValue;
	}

	/**
	 * Gives every member of group 46 the same velocity built from SuperMath.getVectorX and
	 * getVectorY with arguments 0 and 518400, the Y part negated.
	 */
	private final void triggerTimer5(int spriteId)
	{
		int tempValue = Variables.firstSprite;
		Variables.firstSprite = spriteId;
		IntVector group = GameManager.groupsArray[46];
		GameManager.groupsLocked[46]++;
		int index;
		for(index=0;index<group.Size;index++)
			if(group.Array[index]!=-1)
			{
				Variables.groupElementIndex = group.Array[index];
				//[~Change Ball Sprite Speed To Go Away~]
				Variables.tempBasicSprite = myManager.getSprite(Variables.groupElementIndex);
				Actions.setVelocity(Variables.tempBasicSprite, (int)SuperMath.getVectorX(0L, 518400L), -(int)SuperMath.getVectorY(0L, 518400L));
			}
		GameManager.groupsLocked[46]--;
		if(GameManager.groupsLocked[46]<0)GameManager.groupsLocked[46]=0;

		Variables.firstSprite = tempValue;
	}

	/**
	 * Same as triggerTimer5 but for group 50.
	 */
	private final void triggerTimer6(int spriteId)
	{
		int tempValue = Variables.firstSprite;
		Variables.firstSprite = spriteId;

		IntVector group = GameManager.groupsArray[50];
		GameManager.groupsLocked[50]++;
		int index;
		for(index=0;index<group.Size;index++)
			if(group.Array[index]!=-1)
			{
				Variables.groupElementIndex = group.Array[index];
				//[~Change Ball Sprite Speed To Go Away~]
				Variables.tempBasicSprite = myManager.getSprite(Variables.groupElementIndex);
				Actions.setVelocity(Variables.tempBasicSprite, (int)SuperMath.getVectorX(0L, 518400L), -(int)SuperMath.getVectorY(0L, 518400L));
			}
		GameManager.groupsLocked[50]--;
		if(GameManager.groupsLocked[50]<0)GameManager.groupsLocked[50]=0;

		Variables.firstSprite = tempValue;
	}

	/**
	 * Runs _randomizeCloud__34 two or three times depending on a random draw, then re-arms with a
	 * fresh random delay, so it repeats until the sprite check in update fails or the task is
	 * cancelled.
	 */
	private final void triggerTimer7(int spriteId)
	{
		int tempValue = Variables.firstSprite;
		Variables.firstSprite = spriteId;
		// A draw between 0 and one unit plus getRandomSlotRounded(0); only a strictly positive
		// total takes the two-call branch.
		if ((long)Indicators.genRandomPrecision(0, 0L, 2880L) + Indicators.getRandomSlotRounded(0) > 0L)
		{
			//[~Randomize Cloud~]
			CustomEventHandler._randomizeCloud__34(Variables.firstSprite);
			//[~Randomize Cloud~]
			CustomEventHandler._randomizeCloud__34(Variables.firstSprite);
		}
		else
		{
			//[~Randomize Cloud~]
			CustomEventHandler._randomizeCloud__34(Variables.firstSprite);
			//[~Randomize Cloud~]
			CustomEventHandler._randomizeCloud__34(Variables.firstSprite);
			//[~Randomize Cloud~]
			CustomEventHandler._randomizeCloud__34(Variables.firstSprite);
		}

		//[~Restart~]
		Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
		//[~Start New Timer (for X + Random)~]
		Actions.addTimedTask(7, Variables.firstSprite, Variables.tempBasicSprite.myUID,
			Defines.unPrecise(Indicators.genRandomPrecision(0, 23040L, 28800L) + Indicators.getRandomSlotRounded(0) * 2880000L / 2880L), false);

		Variables.firstSprite = tempValue;
	}

	/**
	 * Same scheme as triggerTimer7 with _randomizeCloud__5 and task id 8.
	 */
	private final void triggerTimer8(int spriteId)
	{
		int tempValue = Variables.firstSprite;
		Variables.firstSprite = spriteId;
		if ((long)Indicators.genRandomPrecision(0, 0L, 2880L) + Indicators.getRandomSlotRounded(0) > 0L)
		{
			//[~Randomize Cloud~]
			CustomEventHandler._randomizeCloud__5(Variables.firstSprite);
			//[~Randomize Cloud~]
			CustomEventHandler._randomizeCloud__5(Variables.firstSprite);
		}
		else
		{
			//[~Randomize Cloud~]
			CustomEventHandler._randomizeCloud__5(Variables.firstSprite);
			//[~Randomize Cloud~]
			CustomEventHandler._randomizeCloud__5(Variables.firstSprite);
			//[~Randomize Cloud~]
			CustomEventHandler._randomizeCloud__5(Variables.firstSprite);
		}

		//[~Restart~]
		Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
		//[~Start New Timer (for X + Random)~]
		Actions.addTimedTask(8, Variables.firstSprite, Variables.tempBasicSprite.myUID,
			Defines.unPrecise(Indicators.genRandomPrecision(0, 23040L, 28800L) + Indicators.getRandomSlotRounded(0) * 2880000L / 2880L), false);

		Variables.firstSprite = tempValue;
	}

	/**
	 * Reverses the platform's horizontal speed and sets property13 to one unit, then passes the
	 * velocity on. The reversal comes first, so the riders in group 25 and the members of the
	 * property7 collection all receive the already inverted speed.
	 */
	private final void triggerTimer9(int spriteId)
	{
		int tempValue = Variables.firstSprite;
		Variables.firstSprite = spriteId;
		//[~Reverse Platform (invert speed)~]
		Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
		Actions.setVelocityX(Variables.tempBasicSprite, Indicators.getSpriteVelocityX(myManager, Variables.firstSprite)*-1);
		//[~Property13 = 2880~]
		Variables.property13.put(Variables.firstSprite, new Integer(2880));

		// Here property3 is read as an Integer; only a value of exactly one unit moves group 25
		// along.
		if (((Integer)Variables.property3.get(Variables.firstSprite)).intValue() == 2880L)
		{
			//[~ForEach Platform Hero On Platform~]
			IntVector group = GameManager.groupsArray[25];
			GameManager.groupsLocked[25]++;
			int index;
			for(index=0;index<group.Size;index++)
				if(group.Array[index]!=-1)
				{
					Variables.groupElementIndex = group.Array[index];
					//[~Move with platform~]
					CustomEventHandler._moveWithPlatform__25(Variables.groupElementIndex, Indicators.getSpriteVelocityX(myManager, Variables.firstSprite), Indicators.getSpriteVelocityY(myManager, Variables.firstSprite));
				}
			GameManager.groupsLocked[25]--;
			if(GameManager.groupsLocked[25]<0)GameManager.groupsLocked[25]=0;
		}

		//Save!
		int savedElement = Variables.groupElementIndex;
		// Each valid member of the property7 collection copies this sprite's X and Y velocity
		// unchanged.
		SpriteCollection collection = ((SpriteCollection)Variables.property7.get(Variables.firstSprite));
		collection.lockCompacting();
		for (int index = 0; index < collection.getLength(); index++)
			if (collection.isValid(index))
			{
				Variables.groupElementIndex = collection.getSprite(index);
				//[~Specific Set Velocity~]
				Variables.tempBasicSprite = myManager.getSprite(Variables.groupElementIndex);
				Actions.setVelocity(Variables.tempBasicSprite, Indicators.getSpriteVelocityX(myManager, Variables.firstSprite)+0, Indicators.getSpriteVelocityY(myManager, Variables.firstSprite)+0);
			}
		collection.unlockCompacting();
		//Reload
		Variables.groupElementIndex = savedElement;
		//[~Restart~]
		Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
		// The next reversal comes after abs(2880*property9/property10) scaled by 2880000/2880,
		// i.e. 1000, then passed through Defines.unPrecise with true as the last flag. Example:
		// property9 = 10*2880 and property10 = 2*2880 give 14400, then 14400000 before unPrecise.
		// A property10 of 0 makes the long division throw ArithmeticException.
		Actions.addTimedTask(9, Variables.firstSprite, Variables.tempBasicSprite.myUID,
			Defines.unPrecise(Math.abs(2880L*((Integer)Variables.property9.get(Variables.firstSprite)).intValue()
			/((Integer)Variables.property10.get(Variables.firstSprite)).intValue())*2880000L/2880L), true);

		Variables.firstSprite = tempValue;
	}

	/**
	 * Loads the basic sounds for the sprite and does not re-arm.
	 */
	private final void triggerTimer10(int spriteId)
	{
		int tempValue = Variables.firstSprite;
		Variables.firstSprite = spriteId;
		//[~LoadSound~]
		CustomEventHandler._loadBasicSounds__62(Variables.firstSprite);

		Variables.firstSprite = tempValue;
	}

	/**
	 * Advances a seconds and minutes clock held in global_intVolatile[2] and [3] in steps of 2880,
	 * but only while property0 is 0. It re-arms every 1000 before looking at the clock, so it
	 * keeps running even on the tick that creates the failed dialog.
	 */
	private final void triggerTimer11(int spriteId)
	{
		int tempValue = Variables.firstSprite;
		Variables.firstSprite = spriteId;
		// Example: seconds at 58*2880 become 59*2880 and go to _displayTimer__38; seconds at
		// 59*2880 with minutes at 3*2880 roll over to 4*2880 and 0; seconds at 59*2880 with
		// minutes at 9*2880 create the level failed dialog for each group 23 member. Seconds still
		// below 10 units after the increment go to _handleDigits__38 instead.
		if (((Integer)Variables.property0.get(Variables.firstSprite)).intValue() == 0L)
		{
			//[~Restart~]
			Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
			//[~setTimer(1 Seconds);~]
			Actions.addTimedTask(11, Variables.firstSprite, Variables.tempBasicSprite.myUID, 1000, true);
			//[~if global_intVolatile[2] < 59*2880~]
			if (Variables.global_intVolatile[2] < 59*2880)
			{
				//[~Increment global_intVolatile[2]~]
				Variables.global_intVolatile[2]=Variables.global_intVolatile[2]+2880;
				//[~if global_intVolatile[2] < 10~]
				if (Variables.global_intVolatile[2] < 10*2880)
				{
					//[~Handle Digits~]
					CustomEventHandler._handleDigits__38(Variables.firstSprite);
				}
				else
				{
					//[~Display Timer~]
					CustomEventHandler._displayTimer__38(Variables.firstSprite);
				}
			}
			else if (Variables.global_intVolatile[3] < 9*2880)
			{
				//[~Increment global_intVolatile[3] (Min)~]
				Variables.global_intVolatile[3]=Variables.global_intVolatile[3]+2880;
				//[~Set global_intVolatile[2] (0)~]
				Variables.global_intVolatile[2]=0;
				//[~Display Timer~]
				CustomEventHandler._displayTimer__38(Variables.firstSprite);
				// After a minute rollover, text slots 0 and 5 of the sprite's canvas are set from
				// ResourceManager.Strings 92 and 93.
				myManager.getSpriteCanvas(Variables.firstSprite).setText(0, ResourceManager.Strings[92]);
				myManager.getSpriteCanvas(Variables.firstSprite).setText(5, ResourceManager.Strings[93]);
			}
			else
			{
				//[~ForEach Dialog~]
				IntVector group = GameManager.groupsArray[23];
				GameManager.groupsLocked[23]++;
				int index;
				for(index=0;index<group.Size;index++)
					if(group.Array[index]!=-1)
					{
						Variables.groupElementIndex = group.Array[index];
						//[~Create Level Failed Dialog~]
						CustomEventHandler._createLevelFailedDialog__23(Variables.groupElementIndex);
					}
				GameManager.groupsLocked[23]--;
				if(GameManager.groupsLocked[23]<0)GameManager.groupsLocked[23]=0;
			}
		}

		Variables.firstSprite = tempValue;
	}

	/**
	 * Resumes the timer through _continueTimer__38 and then destroys each member of group 156.
	 */
	private final void triggerTimer12(int spriteId)
	{
		int tempValue = Variables.firstSprite;
		Variables.firstSprite = spriteId;

		//[~Continue Timer~]
		CustomEventHandler._continueTimer__38(Variables.firstSprite);
		//[~ForEach Sprite_1 Tip Timer Hole Singular~]
		IntVector group = GameManager.groupsArray[156];
		GameManager.groupsLocked[156]++;
		int index;
		for(index=0;index<group.Size;index++)
			if(group.Array[index]!=-1)
			{
				Variables.groupElementIndex = group.Array[index];
				//[~Destroy~]
				CustomEventHandler._destroy__156(Variables.groupElementIndex);
			}
		GameManager.groupsLocked[156]--;
		if(GameManager.groupsLocked[156]<0)GameManager.groupsLocked[156]=0;

		Variables.firstSprite = tempValue;
	}

	/**
	 * Places each member of group 156 at this sprite's X minus 17 units and Y plus 2 units,
	 * re-arming every 10 while property0 equals one unit.
	 */
	private final void triggerTimer13(int spriteId)
	{
		int tempValue = Variables.firstSprite;
		Variables.firstSprite = spriteId;

		//[~ForEach Sprite_1 Tip Timer Hole Singular~]
		IntVector group = GameManager.groupsArray[156];
		GameManager.groupsLocked[156]++;
		int index;
		for(index=0;index<group.Size;index++)
			if(group.Array[index]!=-1)
			{
				Variables.groupElementIndex = group.Array[index];
				//[~Change Sprite Position (X,Y) To (-17*2880,2*2880)~]
				Variables.tempBasicSprite = myManager.getSprite(Variables.groupElementIndex);
				Actions.setPosition(Variables.tempBasicSprite, (int)(Indicators.getSpritePositionX(myManager, Variables.firstSprite)-17*2880L
		), (int)(Indicators.getSpritePositionY(myManager, Variables.firstSprite)+2*2880L
		));
			}
		GameManager.groupsLocked[156]--;
		if(GameManager.groupsLocked[156]<0)GameManager.groupsLocked[156]=0;

		if (((Integer)Variables.property0.get(Variables.firstSprite)).intValue() == 2880L)
		{
			//[~Restart~]
			Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
			Actions.addTimedTask(13, Variables.firstSprite, Variables.tempBasicSprite.myUID, 10, false);
		}

		Variables.firstSprite = tempValue;
	}

	/**
	 * Clears global_intVolatile[11] and the property13 of every group 25 member; elsewhere in this
	 * class triggerTimer9 sets property13 to one unit for a single platform.
	 */
	private final void triggerTimer14(int spriteId)
	{
		int tempValue = Variables.firstSprite;
		Variables.firstSprite = spriteId;

		//[~Set global_intVolatile[11] to 0~]
		Variables.global_intVolatile[11]=0;
		//[~ForEach Platform~]
		IntVector group = GameManager.groupsArray[25];
		GameManager.groupsLocked[25]++;
		int index;
		for(index=0;index<group.Size;index++)
			if(group.Array[index]!=-1)
			{
				Variables.groupElementIndex = group.Array[index];
				//[~Property13 = 0~]
				Variables.property13.put(Variables.groupElementIndex, new Integer(0));
			}
		GameManager.groupsLocked[25]--;
		if(GameManager.groupsLocked[25]<0)GameManager.groupsLocked[25]=0;

		Variables.firstSprite = tempValue;
	}

	/**
	 * Zeroes property1 of each member of this sprite's property1 collection, resets
	 * global_intVolatile[6], runs four separate passes over group 23 and finally zeroes property1
	 * for group 40.
	 */
	private final void triggerTimer15(int spriteId)
	{
		int tempValue = Variables.firstSprite;
		Variables.firstSprite = spriteId;

		//Save!
		int savedElement = Variables.groupElementIndex;
		// This sprite's property1 is read as a SpriteCollection, while its members get an Integer
		// 0 under the same key.
		SpriteCollection collection = ((SpriteCollection)Variables.property1.get(Variables.firstSprite));
		collection.lockCompacting();
		for (int index = 0; index < collection.getLength(); index++)
			if (collection.isValid(index))
			{
				Variables.groupElementIndex = collection.getSprite(index);
				//[~Property1 = 0~]
				Variables.property1.put(Variables.groupElementIndex, new Integer(0));
			}
		collection.unlockCompacting();
		//Reload
		Variables.groupElementIndex = savedElement;
		//[~Set global_intVolatile[6] to 0~]
		Variables.global_intVolatile[6]=0;
		//Creates the dialogs accordingly
		//[~ForEach Dialog If Level Completed -static~]
		IntVector group = GameManager.groupsArray[23];
		// Each step runs for every dialog before the next begins, in the order stars, coins,
		// saving stars, creating the complete dialog, so saving and the dialog only run after
		// every dialog's stars and coins are computed.
		GameManager.groupsLocked[23]++;
		int index;
		for(index=0;index<group.Size;index++)
			if(group.Array[index]!=-1)
			{
				Variables.groupElementIndex = group.Array[index];
				//[~Calc Stars~]
				CustomEventHandler._calcStars__23(Variables.groupElementIndex);
			}
		GameManager.groupsLocked[23]--;
		if(GameManager.groupsLocked[23]<0)GameManager.groupsLocked[23]=0;

		//[~ForEach Dialog If Level Completed -static~]
		group = GameManager.groupsArray[23];
		GameManager.groupsLocked[23]++;
		for(index=0;index<group.Size;index++)
			if(group.Array[index]!=-1)
			{
				Variables.groupElementIndex = group.Array[index];
				//[~Calc Coins Earned~]
				CustomEventHandler._calcCoinsEarned__23(Variables.groupElementIndex);
			}
		GameManager.groupsLocked[23]--;
		if(GameManager.groupsLocked[23]<0)GameManager.groupsLocked[23]=0;

		//[~ForEach Dialog If Level Completed -static~]
		group = GameManager.groupsArray[23];
		GameManager.groupsLocked[23]++;
		for(index=0;index<group.Size;index++)
			if(group.Array[index]!=-1)
			{
				Variables.groupElementIndex = group.Array[index];
				//[~Save New Stars~]
				CustomEventHandler._saveNewStars__23(Variables.groupElementIndex);
			}
		GameManager.groupsLocked[23]--;
		if(GameManager.groupsLocked[23]<0)GameManager.groupsLocked[23]=0;

		//[~ForEach Dialog If Level Completed -static~]
		group = GameManager.groupsArray[23];
		GameManager.groupsLocked[23]++;
		for(index=0;index<group.Size;index++)
			if(group.Array[index]!=-1)
			{
				Variables.groupElementIndex = group.Array[index];
				//[~Create Level Complete Dialog~]
				CustomEventHandler._createLevelCompleteDialog__23(Variables.groupElementIndex);
			}
		GameManager.groupsLocked[23]--;
		if(GameManager.groupsLocked[23]<0)GameManager.groupsLocked[23]=0;

		//[~ForEach Light Slot~]
		group = GameManager.groupsArray[40];
		GameManager.groupsLocked[40]++;
		for(index=0;index<group.Size;index++)
			if(group.Array[index]!=-1)
			{
				Variables.groupElementIndex = group.Array[index];
				//[~Change Flashlight slot counter to 0~]
				Variables.property1.put(Variables.groupElementIndex, new Integer(0));
			}
		GameManager.groupsLocked[40]--;
		if(GameManager.groupsLocked[40]<0)GameManager.groupsLocked[40]=0;

		Variables.firstSprite = tempValue;
	}

	/**
	 * Calls _CreateMovingFlame__33 for each valid member of this sprite's property1 collection.
	 */
	private final void triggerTimer16(int spriteId)
	{
		int tempValue = Variables.firstSprite;
		Variables.firstSprite = spriteId;

		//[~ForEach Flashlight Walking~]

		//Save!
		int savedElement = Variables.groupElementIndex;
		SpriteCollection collection = ((SpriteCollection)Variables.property1.get(Variables.firstSprite));
		collection.lockCompacting();
		for (int index = 0; index < collection.getLength(); index++)
			if (collection.isValid(index))
			{
				Variables.groupElementIndex = collection.getSprite(index);
				//[~Create Moving Flame~]
				CustomEventHandler._CreateMovingFlame__33(Variables.groupElementIndex);
			}
		collection.unlockCompacting();
		//Reload
		Variables.groupElementIndex = savedElement;
		Variables.firstSprite = tempValue;
	}

	/**
	 * Makes each member of the property1 collection a screen-relative sprite, converting its world
	 * position by subtracting the screen position and keeping its width and height, then destroys
	 * this sprite itself.
	 */
	private final void triggerTimer17(int spriteId)
	{
		int tempValue = Variables.firstSprite;
		Variables.firstSprite = spriteId;

		//[~ForEach Flashlight Return to old values~]

		//Save!
		int savedElement = Variables.groupElementIndex;
		SpriteCollection collection = ((SpriteCollection)Variables.property1.get(Variables.firstSprite));
		collection.lockCompacting();
		for (int index = 0; index < collection.getLength(); index++)
			if (collection.isValid(index))
			{
				Variables.groupElementIndex = collection.getSprite(index);
				//[~Set Sprite Relative With Position~]
				Variables.tempBasicSprite = myManager.getSprite(Variables.groupElementIndex);
				Actions.setRelativeSprite(myManager, Variables.tempBasicSprite, false, Indicators.getSpritePositionX(myManager, Variables.groupElementIndex
		)-Indicators.getScreenPositionX(myManager), Indicators.getSpritePositionY(myManager, Variables.groupElementIndex
		)-Indicators.getScreenPositionY(myManager), Indicators.getSpriteWidth(myManager, Variables.groupElementIndex
		), Indicators.getSpriteHeight(myManager, Variables.groupElementIndex
		));
			}
		collection.unlockCompacting();
		//Reload
		Variables.groupElementIndex = savedElement;

		//[~Remove Sprite~]
		Actions.destroySpriteDrawing(myManager, Variables.firstSprite, true);

		Variables.firstSprite = tempValue;
	}

	/**
	 * Destroys the firing sprite; triggerTimer20 does the same.
	 */
	private final void triggerTimer18(int spriteId)
	{
		int tempValue = Variables.firstSprite;
		Variables.firstSprite = spriteId;

		//[~Remove Sprite~]
		Actions.destroySpriteDrawing(myManager, Variables.firstSprite, true);

		Variables.firstSprite = tempValue;
	}

	/**
	 * Sets a random velocity on each axis, each a draw between -288000 and 288000 (plus or minus
	 * 100 units) plus getRandomSlotRounded(0).
	 */
	private final void triggerTimer19(int spriteId)
	{
		int tempValue = Variables.firstSprite;
		Variables.firstSprite = spriteId;

		//[~Change Sprite Speed Randomly~]
		Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
		Actions.setVelocity(Variables.tempBasicSprite, (int)((long)Indicators.genRandomPrecision(0, -288000L, 288000L) + Indicators.getRandomSlotRounded(0)
		) + 0, (int)((long)Indicators.genRandomPrecision(0, -288000L, 288000L) + Indicators.getRandomSlotRounded(0)
		) + 0);

		Variables.firstSprite = tempValue;
	}

	/**
	 * Identical to triggerTimer18.
	 */
	private final void triggerTimer20(int spriteId)
	{
		int tempValue = Variables.firstSprite;
		Variables.firstSprite = spriteId;

		//[~Remove Sprite~]
		Actions.destroySpriteDrawing(myManager, Variables.firstSprite, true);

		Variables.firstSprite = tempValue;
	}

	/**
	 * Moves on to the level after BasicCanvas.Canvas.myCurrentLevel; the sprite id is set and
	 * restored but not used.
	 */
	private final void triggerTimer21(int spriteId)
	{
		int tempValue = Variables.firstSprite;
		Variables.firstSprite = spriteId;

		//[~Next Level~]
		BasicCanvas.Canvas.setNextLevel(BasicCanvas.Canvas.myCurrentLevel + 1, false, false);

		Variables.firstSprite = tempValue;
	}

	/**
	 * Raises property0 by 5 units per firing, reports it through _progressUpdate__1 and re-arms
	 * every 300 while the new value is at most 100 units. Example: from 0 the 20th firing reaches
	 * 100*2880 and still re-arms, so a 21st firing reports 105*2880 and stops.
	 */
	private final void triggerTimer22(int spriteId)
	{
		int tempValue = Variables.firstSprite;
		Variables.firstSprite = spriteId;
		//[~Property0 (+5)~]
		Variables.property0.put(Variables.firstSprite, new Integer(((Integer)Variables.property0.get(Variables.firstSprite)).intValue()+5*2880));

		//[~_progressUpdate()~]
		CustomEventHandler._progressUpdate__1(Variables.firstSprite, (int)(long)((Integer)Variables.property0.get(Variables.firstSprite)).intValue(), 0L);

		//[~if Property0 <= 100~]
		if (((Integer)Variables.property0.get(Variables.firstSprite)).intValue() <= 100*2880)
		{
			//[~Restart~]
			Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
			Actions.addTimedTask(22, Variables.firstSprite, Variables.tempBasicSprite.myUID, 300, false);
		}

		Variables.firstSprite = tempValue;
	}

	private final void triggerTimer23(int spriteId)
	{
		int tempValue = Variables.firstSprite;
		Variables.firstSprite = spriteId;

		//[~ForEach ColorBox~]
		IntVector group = GameManager.groupsArray[208];
		GameManager.groupsLocked[208]++;
		int index;
		for(index=0;index<group.Size;index++)
			if(group.Array[index]!=-1)
			{
				Variables.groupElementIndex = group.Array[index];
				//[~Fade Out~]
				CustomEventHandler._FadeOut__208(Variables.groupElementIndex);
			}
		GameManager.groupsLocked[208]--;
		if(GameManager.groupsLocked[208]<0)GameManager.groupsLocked[208]=0;

		//[~ForEach Sprite_1 Drops~]
		group = GameManager.groupsArray[205];
		GameManager.groupsLocked[205]++;
		for(index=0;index<group.Size;index++)
			if(group.Array[index]!=-1)
			{
				Variables.groupElementIndex = group.Array[index];
				//[~Fade Out~]
				CustomEventHandler._FadeOut__205(Variables.groupElementIndex);
			}
		GameManager.groupsLocked[205]--;
		if(GameManager.groupsLocked[205]<0)GameManager.groupsLocked[205]=0;

		Variables.firstSprite = tempValue;
	}

	/**
	 * Grows property0 by one unit per firing up to 15 units; at exactly 14 units it also shows
	 * text for group 203 and adds two sibling sprites. Example: from 0 the 14th firing reaches
	 * 14*2880 and builds the siblings, the 15th reaches 15*2880, and the next one finds the limit
	 * and does nothing.
	 */
	private final void triggerTimer24(int spriteId)
	{
		int tempValue = Variables.firstSprite;
		Variables.firstSprite = spriteId;

		//[~if Property0 < 15*2880~]
		if (((Integer)Variables.property0.get(Variables.firstSprite)).intValue() < 15*2880)
		{
			//[~Restart~]
			Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
			// The re-arm is scheduled before the increment, so the firing that reaches 15 units
			// still queues one more call, which then stops. Canvas param 1 below is width/2 minus
			// property1/2 with integer division; width 200 and property1 100 give 50.
			Actions.addTimedTask(24, Variables.firstSprite, Variables.tempBasicSprite.myUID,
				Defines.unPrecise(124800L),
				false);

			//[~Increment Property0 (1)~]
			Variables.property0.put(Variables.firstSprite, new Integer(((Integer)Variables.property0.get(Variables.firstSprite)).intValue()+1*2880));
			//[~_Set_w()~]
			CustomEventHandler._Set_w__206(Variables.firstSprite, (int)(long)((Integer)Variables.property0.get(Variables.firstSprite)).intValue());
			//[~Set canvas param 1 (Sprite width/2-Property1/2)~]
			myManager.getSpriteCanvas(Variables.firstSprite).setParam(0, 1, (int)(2880L*Indicators.getSpriteWidth(myManager, Variables.firstSprite)/(2*2880)-2880L*((Integer)Variables.property1.get(Variables.firstSprite)).intValue()/(2*2880)), false);
			//[~Set canvas param 2 (0)~]
			myManager.getSpriteCanvas(Variables.firstSprite).setParam(0, 2, 0, false);
			//[~Set canvas param 3 (Property1)~]
			myManager.getSpriteCanvas(Variables.firstSprite).setParam(0, 3, (int)(long)((Integer)Variables.property1.get(Variables.firstSprite)).intValue(), false);

			//[~if Property0 == 14*2880~]
			if (((Integer)Variables.property0.get(Variables.firstSprite)).intValue() == 14*2880)
			{
				//[~ForEach Lightings~]
				IntVector group = GameManager.groupsArray[203];
				GameManager.groupsLocked[203]++;
				int index;
				for(index=0;index<group.Size;index++)
					if(group.Array[index]!=-1)
					{
						Variables.groupElementIndex = group.Array[index];
						//[~_ShowText()~]
						CustomEventHandler._ShowText__203(Variables.groupElementIndex, (int)(long)((Integer)Variables.property14.get(Variables.firstSprite)).intValue());
					}
				GameManager.groupsLocked[203]--;
				if(GameManager.groupsLocked[203]<0)GameManager.groupsLocked[203]=0;

				// Unlike triggerTimer3, groupElementIndex is also saved and pointed at each new
				// sprite while it is initialised.
				int newSpriteId, savedFirstSprite, savedFatherSprite, savedGroupElement;

				//[~Add Sprite as Brother~]
				newSpriteId = myManager.append(BasicSprite.CreateAnimatable(Variables.__arraydataShort[1], 207, 8, 72, 72, Indicators.getScreenPositionX(myManager),
					Indicators.getScreenPositionY(myManager), Integer.MAX_VALUE, null, false));

				//Save data about father sprite and current sprite (Variables.firstSprite)
				savedFirstSprite = Variables.firstSprite;
				savedFatherSprite = Variables.fatherSprite;
				savedGroupElement = Variables.groupElementIndex;

				//[~Initial Settings~]
				Variables.fatherSprite = Variables.firstSprite;
				Variables.firstSprite = newSpriteId;
				Variables.groupElementIndex = newSpriteId;

				// Handle (local) initialization
				LevelInitData.onNewSprite(newSpriteId);


				//[~Change Pos Abs_Local~]
				Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
				// Brother 1 sits 13 units left of the father and is centred vertically on it, then
				// raised 4 units (11520 = 4*2880); 2880*h/5760 is h/2. Its Z becomes 4 units and
				// it copies the father's property14.
				Actions.setPosition(Variables.tempBasicSprite, (int)(Indicators.getSpritePositionX(myManager, Variables.fatherSprite)-13*2880L
				), (int)(
					Indicators.getSpritePositionY(myManager, Variables.fatherSprite)+2880L*Indicators.getSpriteHeight(myManager, Variables.fatherSprite)/5760L-2880L*Indicators.getSpriteHeight(myManager, Variables.firstSprite)/5760L-11520L
				));
				//[~Change Z~]
				Actions.setPositionZ(myManager, Variables.tempBasicSprite, 4*2880, true);
				//[~Property14 = Property14.Brother 1~]
				Variables.property14.put(Variables.firstSprite, new Integer((int)(long)((Integer)Variables.property14.get(Variables.fatherSprite)).intValue()));

				//Now we need to restore the previous values of the current sprite and father sprite
				Variables.firstSprite = savedFirstSprite;
				Variables.fatherSprite = savedFatherSprite;
				Variables.groupElementIndex = savedGroupElement;

				//[~Add Sprite as Brother~]
				newSpriteId = myManager.append(BasicSprite.CreateAnimatable(Variables.__arraydataShort[2], 205, 8, 138, 32, Indicators.getScreenPositionX(myManager),
					Indicators.getScreenPositionY(myManager), Integer.MAX_VALUE, null, false));

				//Save data about father sprite and current sprite (Variables.firstSprite)
				savedFirstSprite = Variables.firstSprite;
				savedFatherSprite = Variables.fatherSprite;
				savedGroupElement = Variables.groupElementIndex;

				//[~Initial Settings~]
				Variables.fatherSprite = Variables.firstSprite;
				Variables.firstSprite = newSpriteId;
				Variables.groupElementIndex = newSpriteId;

				// Handle (local) initialization
				LevelInitData.onNewSprite(newSpriteId);


				//[~set pos abs [Local]~]
				Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
				// Brother 2 is right aligned inside the father with a 10 unit inset, X = fatherX +
				// fatherWidth - ownWidth - 10 units, and centred vertically without the extra
				// shift; its Z becomes 7 units.
				Actions.setPosition(Variables.tempBasicSprite, (int)((long)Indicators.getSpritePositionX(myManager, Variables.fatherSprite)+Indicators.getSpriteWidth(myManager, Variables.fatherSprite)-Indicators.getSpriteWidth(myManager, Variables.firstSprite)-10*2880L
				), (int)(
					Indicators.getSpritePositionY(myManager, Variables.fatherSprite)+2880L*Indicators.getSpriteHeight(myManager, Variables.fatherSprite)/5760L-2880L*Indicators.getSpriteHeight(myManager, Variables.firstSprite)/5760L
				));
				//[~Change Z~]
				Actions.setPositionZ(myManager, Variables.tempBasicSprite, 7*2880, true);
				//[~Property14 = Property14.Brother 2~]
				Variables.property14.put(Variables.firstSprite, new Integer((int)(long)((Integer)Variables.property14.get(Variables.fatherSprite)).intValue()));

				//Now we need to restore the previous values of the current sprite and father sprite
				Variables.firstSprite = savedFirstSprite;
				Variables.fatherSprite = savedFatherSprite;
				Variables.groupElementIndex = savedGroupElement;
			}
		}

		Variables.firstSprite = tempValue;
	}

	/**
	 * Replaces any pending task with the same TaskId, SpriteId and Uid, then inserts the new one
	 * in front of the first entry whose Time is not greater, so among equal times the one added
	 * earlier pops first. Example: stack [50, 30, 10] with 10 on top; adding 30 gives [50, 30new,
	 * 30old, 10], and pops run 10, 30old, 30new, 50.
	 */
	public void addTask(TimerTaskDescription task)
	{
		int size = taskStack.size();

		// Remove previous task with the same IDs
		for (int i = 0; i < size; i++)
		{
			TimerTaskDescription taskIter = (TimerTaskDescription)taskStack.elementAt(i);
			if (taskIter.TaskId == task.TaskId && taskIter.SpriteId == task.SpriteId && taskIter.Uid == task.Uid)
			{
				taskStack.removeElementAt(i);
				// size follows the shrinking stack so the insertion scan below uses the current
				// length.
				size--;
			}
		}

		// Keep the stack sorted
		for (int i = 0; i < size; i++)
		{
			if (task.Time >= ((TimerTaskDescription)taskStack.elementAt(i)).Time)
			{
				taskStack.insertElementAt(task, i);
				return;
			}
		}

		// Reached when the stack is empty or the new Time is smaller than every other; the task
		// becomes the next one due.
		taskStack.push(task);
	}

	/**
	 * Drops every pending task of a sprite whatever its TaskId or Uid; the index steps back after
	 * each removal so the element that shifted into place is checked too.
	 */
	public void removeTasksWithSpriteId(int spriteId)
	{
		for (int i = 0; i < taskStack.size(); i++)
		{
			if (((TimerTaskDescription)taskStack.elementAt(i)).SpriteId == spriteId)
			{
				taskStack.removeElementAt(i);
				i--;
			}
		}
	}

	/**
	 * Drops all pending tasks without firing any of them.
	 */
	public void clearTasksStack()
	{
		taskStack.removeAllElements();
	}

	/**
	 * Scans from the top, soonest first, and returns the Time of the first task flagged
	 * GuarenteePrecision, or Long.MAX_VALUE when none is flagged or the stack is empty.
	 */
	public long getNextGuarenteedTime()
	{
		long l = Long.MAX_VALUE;
		if (taskStack.size() != 0)
		{
			// Return the first timer with GuarenteePrecision == true
			for (int i = taskStack.size() - 1; i >= 0; i--)
			{
				TimerTaskDescription next = (TimerTaskDescription)taskStack.elementAt(i);
				if (next.GuarenteePrecision)
					return next.Time;
			}
			return l;
		}
		else
		{
			return l;
		}
	}

	/**
	 * Time until the soonest task, read from the top without removing it; Long.MAX_VALUE when
	 * nothing is pending, which update relies on to end its loop.
	 */
	public long getNextTime()
	{
		return taskStack.size() == 0 ? Long.MAX_VALUE : ((TimerTaskDescription)taskStack.peek()).Time;
	}
}
