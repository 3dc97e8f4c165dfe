/*
 * Confirms the main menu's exit entry and checks that its prompt is screen 9, that confirming
 * moves to state 14, and that the game loop stops.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class ExitTest {

   @Test
   public void exitConfirmedEndsTheLoop() throws Exception {
      Phone.mainMenu();
      // Exit is the last entry; its confirmation starts on "no"
      Phone.press(-1);
      Phone.press(-5);
      assertEquals(9, MenuScreen2.screenId);
      Phone.press(-1);
      Phone.press(-5);
      Thread.sleep(500);
      assertEquals(14, Navigator.currentScreen());
      assertFalse(BaseScreen.looping);
   }
}
