package LorlaTro.tasks;

/**
 * This class represents a single task schedule storage object 
 */
public final class TimerTaskDescription
{
   /**
    * The id of the task this schedule surrounds
    */
   public int TaskId;
   public int SpriteId;
   public int Uid;

   /**
    * The time after which this task should be executed
    */
   public long Time;
   public boolean GuarenteePrecision;

   /**
    * The int time is widened to long and stored as given, without validation.
    */
   public TimerTaskDescription(int id, int spriteId, int uid, int time, boolean guarentee)
   {
      TaskId = id;
      SpriteId = spriteId;
      Uid = uid;
      Time = time;
      GuarenteePrecision = guarentee;
   }
}
