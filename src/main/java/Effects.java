/**
 * Runs before the dialogs are painted over a state's frame.
 */
public final class Effects {

   // Gives the dialogs the whole screen, whatever clip the state left behind.
   public static void resetClip() {
      // A narrower clip left by a state would cut off the edges of the dialogs.
      BaseScreen.screenGraphics.setClip(0, 0, 240, 320);
   }
}
