/**
 * Key presses and waits for tests that run in the phone (see PhoneRunner).
 */
public final class Phone {

   // Waits until the state machine is in state, at most ms milliseconds.
   public static boolean waitFor(int state, long ms) throws InterruptedException {
      long end = System.currentTimeMillis() + ms;
      while (Navigator.currentScreen() != state && System.currentTimeMillis() < end) {
         Thread.sleep(20);
      }
      return Navigator.currentScreen() == state;
   }

   // One press and release of a device key code, a frame apart.
   public static void press(int code) throws InterruptedException {
      BaseScreen.onKeyPressed(code);
      Thread.sleep(150);
      BaseScreen.onKeyReleased(code);
      Thread.sleep(150);
   }
}
