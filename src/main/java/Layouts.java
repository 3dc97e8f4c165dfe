/**
 * Board layouts and the story's stage settings.
 */
public final class Layouts {

   public static void load(int bank, int index) {
   }

   public static void loadPuzzle(int index) {
   }

   public static void loadLines(int level) {
   }

   public static void loadScripted(int bank, int index, boolean twoSided) {
   }

   public static void loadStory(int stage, int slot) {
   }
}
