/*
 * Checks the state the runner's boot reaches: navigator screen 3, MenuScreen2 busy on screen 1,
 * and the debug log hidden.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class StartTest {

   @Test
   public void theFrameLoopBootsToTheSoundPrompt() throws Exception {
      assertEquals(3, Navigator.currentScreen());
      assertTrue(MenuScreen2.isBusy());
      assertEquals(1, MenuScreen2.screenId);
      assertFalse(DebugLog.visible);
   }
}
