import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {

   @Test
   public void theFrameLoopBootsToTheSoundPrompt() throws Exception {
      Phone.boot();
      assertTrue("boot reaches the sound prompt", Phone.waitFor(3, 15000));
      assertTrue(MenuScreen2.isBusy());
      assertFalse(DebugLog.visible);
   }
}
