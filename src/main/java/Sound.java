/**
 * Whether the stage just finished awards its gold trophy now: once every other trophy of the
 * stage is won.
 */
public final class Sound {

   public static boolean awardsGold(int stage) {
      Level gold = Trophies.findGold(stage);
      // A gold trophy already won gives false, so it is awarded only once.
      return gold != null && !gold.isDone()
            && Trophies.countUnlocked(stage, true) == Trophies.countUnlocked(stage, false) - 1;
   }
}
