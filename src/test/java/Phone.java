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

   // From the boot prompts or the main menu's own screens to the main menu (state 5, screen 2).
   public static void mainMenu() throws InterruptedException {
      for (int i = 0; i < 20; i++) {
         int state = Navigator.currentScreen();
         if (state == 5 && MenuScreen2.isBusy() && MenuScreen2.screenId == 2) {
            return;
         }
         press(state == 3 || state == 4 ? -5 : -7);
         Thread.sleep(200);
      }
   }
}
