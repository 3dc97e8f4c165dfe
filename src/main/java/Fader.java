/**
 * The fade at the end of a level's outro.
 */
public final class Fader {

   // The outro's last frames keep the picture as it is: the placeholder art has nothing to fade.
   public static void update() {
   }
}
