/**
 * Leaving a finished level.
 */
public final class Results {

   // Nothing is left to compute: the results screen reads its figures from GameLogic.
   public static void prepare() {
   }
}
