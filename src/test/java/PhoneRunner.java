import java.lang.reflect.Method;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator's headless phone: the game starts once per test run,
 * as the start command starts it, and the test class is loaded by the MIDlet's class loader so
 * that it reaches the running game's classes. Tests begin at the sound prompt.
 */
public final class PhoneRunner extends BlockJUnit4ClassRunner {

   private static ClassLoader midlet;

   public PhoneRunner(Class<?> test) throws Exception {
      // Only the name of the given class is used; the runner works on the copy loaded by the
      // MIDlet's loader.
      super(boot().loadClass(test.getName()));
   }

   /**
    * Synchronized so that test classes built at once start a single emulator.
    */
   private static synchronized ClassLoader boot() throws Exception {
      if (midlet == null) {
         new Thread() {
            public void run() {
               // Record stores are kept in memory, so no saved data survives from an earlier run.
               Headless.main(new String[] { "--rms", "memory", "--appclasspath", "target/test-classes",
                     "--resizableDevice", "240", "320", "GloftBLST", "--propertiesjad", "blocks.jad" });
            }
         }.start();
         // This waits with no time limit for the MIDlet to exist.
         while (MIDletBridge.getCurrentMIDlet() == null) {
            Thread.sleep(50);
         }
         midlet = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
         // JUnit's annotations must be the runner's own, not copies in the MIDlet's loader.
         String[] shared = { "org.junit.Test", "org.junit.Before", "org.junit.runner.RunWith" };
         for (int i = 0; i < shared.length; i++) {
            ((MIDletClassLoader) midlet).disableClassPreporcessing(shared[i]);
         }
         // Navigator is reached by reflection because it lives in the MIDlet's loader, not the
         // runner's.
         Method screen = midlet.loadClass("Navigator").getMethod("currentScreen");
         long end = System.currentTimeMillis() + 20000;
         // This waits up to 20 s for state 3, the sound prompt, where tests begin.
         while (((Integer) screen.invoke(null)).intValue() != 3 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
         }
      }
      return midlet;
   }
}
