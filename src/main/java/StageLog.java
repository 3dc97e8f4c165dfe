/**
 * Story hooks at the start and end of a level.
 */
public final class StageLog {

   // Nothing is logged at the start of a stage.
   public static void begin(int stage) {
   }

   // Unlocks the mode just won in free play and queues the boss texts.
   public static void end(int stage) {
      // Both effects go through StoryScript.advanceStep; the stage number is not passed on.
      StoryScript.advanceStep();
   }
}
