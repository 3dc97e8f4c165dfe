/**
 * Leaving a finished story level.
 */
public final class Results {

   // The story progress has just moved on to the next slot or stage: it is kept.
   public static void saveProgress() {
      // Only slot 3 is written. Trophies and best scores keep their last save.
      Achievements.save(3);
   }
}
