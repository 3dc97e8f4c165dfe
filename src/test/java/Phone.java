import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once per test run in MicroEmulator's headless phone, on the system class
 * loader, so that tests reach the game's classes directly; boot returns at the sound prompt.
 */
public final class Phone {

   private static boolean started;

   public static synchronized void boot() throws Exception {
      if (started) {
         return;
      }
      started = true;
      new Thread() {
         public void run() {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                  "--resizableDevice", "240", "320", "GloftBLST", "--propertiesjad", "blocks.jad" });
         }
      }.start();
      while (MIDletBridge.getCurrentMIDlet() == null || BaseScreen.screenGraphics == null) {
         Thread.sleep(50);
      }
      // Loading done: the sound prompt is up.
      waitFor(3, 20000);
   }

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
