/**
 * Key state as bit flags (see BaseScreen.keyCodeToFlag). BaseScreen fills pressed and released
 * from the key events and clears them after every frame.
 */
public final class Input {

   public static int held;
   public static int pressed;
   public static int released;
   public static int repeatTimer;
   public static int lastKey;

   // True on the frame a key of the mask went down.
   public static boolean isPressed(int mask) {
      // pressed is cleared after every frame, so this holds for one frame only.
      return (pressed & mask) != 0;
   }

   public static boolean isHeld(int mask) {
      return (held & mask) != 0;
   }

   public static boolean isRepeatWindow() {
      // True while repeatTimer is under 4.
      return repeatTimer < 4;
   }

   public static void clearKeys() {
      // held is cleared too, so a key still down counts only after its next key event.
      held = 0;
      pressed = 0;
      released = 0;
   }
}
