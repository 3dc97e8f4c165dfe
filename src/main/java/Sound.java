/**
 * Whether the stage just finished awards its gold trophy now.
 */
public final class Sound {

   public static boolean hasSound(int stage) {
      Level gold = Trophies.findGold(stage);
      return gold != null && !gold.isDone();
   }
}
