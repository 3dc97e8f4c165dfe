/**
 * The last save before the program ends.
 */
public final class ScoreScreen {

   public static void saveAll() {
      // Slots 0 to 6, including slot 5, which is written as an empty record.
      for (int i = 0; i < 7; i++) {
         Achievements.save(i);
      }
   }
}
