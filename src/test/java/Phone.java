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

   // One press and release of a device key code, each seen by at least two frames.
   public static void press(int code) throws InterruptedException {
      BaseScreen.onKeyPressed(code);
      // Each edge waits two game updates so the game sees the key both down and up.
      frames(2);
      BaseScreen.onKeyReleased(code);
      frames(2);
   }

   private static void frames(int n) throws InterruptedException {
      // This waits at most 2 s for n more updates, then a further 60 ms.
      int end = BaseScreen.updateCount + n;
      for (int i = 0; i < 100 && BaseScreen.updateCount < end; i++) {
         Thread.sleep(20);
      }
      Thread.sleep(60);
   }

   // To the main menu (state 5, screen 2): from the boot prompts, from the main menu's own
   // screens with the back key, from a level or the map through the pause menu's "main menu",
   // or from the retry prompt's "no".
   public static void mainMenu() throws InterruptedException {
      // This gives up silently after 30 attempts.
      for (int i = 0; i < 30; i++) {
         int state = Navigator.currentScreen();
         boolean menu = MenuScreen2.isBusy();
         if (state == 5 && menu && MenuScreen2.screenId == 2) {
            // the menu takes keys once it has settled
            Thread.sleep(500);
            return;
         }
         // States 3 and 4 are the boot prompts, answered with fire.
         if (state == 3 || state == 4) {
            press(-5);
         } else if (menu && MenuScreen2.screenId == 12) {
            press(-2);
            press(-5);
         } else if (state == 10 && !menu && GameLogic.result == 0 || state == 17 && !menu) {
            // the pause menu's "main menu" (in a story level "back to map" comes first), confirmed
            press(-6);
            // "Main menu" is entry 4 in a level and entry 3 on the map. Up then fire confirms,
            // since the confirmation starts on "no".
            choose(state == 10 ? 4 : 3);
            press(-1);
            press(-5);
         } else {
            // Anything else goes back one step.
            press(-7);
         }
         Thread.sleep(300);
      }
   }

   // From the main menu into a free-play level: the mode at index pos of the list, easy.
   public static void freePlay(int pos) throws InterruptedException {
      press(-2);
      press(-5);
      for (int i = 0; i < pos; i++) {
         press(-2);
      }
      press(-5);
      press(-5);
      waitFor(8, 3000);
   }

   // A free-play level of mode 0 in play: from the boot prompts, the main menu or a level that
   // has ended (a lost one is left through the retry prompt's "no").
   public static void level() throws InterruptedException {
      // This gives up after 60 s without failing.
      long end = System.currentTimeMillis() + 60000;
      while (System.currentTimeMillis() < end) {
         int state = Navigator.currentScreen();
         boolean menu = MenuScreen2.isBusy();
         // The level counts as ready only once the intro banner's 66 frames have passed.
         if (state == 10 && !menu && GameLogic.result == 0 && GameLogic.mode == 0 && GameLogic.introFrames >= 66) {
            return;
         }
         if (menu && MenuScreen2.screenId == 12) {
            press(-2);
            press(-5);
         } else if (state == 5 && menu && MenuScreen2.screenId == 2) {
            freePlay(0);
         } else if (state == 10 && GameLogic.result == 0 && GameLogic.mode != 0) {
            // a level of another mode: leave it for the main menu
            mainMenu();
         } else if (state != 10 || GameLogic.result != 0) {
            press(-5);
         }
         Thread.sleep(200);
      }
   }

   // A menu keeps its cursor where it was left: up to the first entry, down to this one, fire.
   public static void choose(int entry) throws InterruptedException {
      // The cursor climbs at most 10 entries.
      for (int i = 0; i < 10 && MenuScreen2.cursor != 0; i++) {
         press(-1);
      }
      for (int i = 0; i < entry; i++) {
         press(-2);
      }
      press(-5);
   }
}
