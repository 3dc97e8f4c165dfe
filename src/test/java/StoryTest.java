import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class StoryTest {

   // Play (new game, confirmed, where a story is saved), easy, the name "a", then the tutorial
   // prompt.
   private static void newStory() throws InterruptedException {
      Phone.mainMenu();
      Phone.choose(0);
      // Screen 7 comes up when a story is already saved; otherwise Play leads straight to screen
      // 6.
      if (MenuScreen2.screenId == 7) {
         Phone.press(-2);
         Phone.press(-5);
         Phone.press(-1);
         Phone.press(-5);
      }
      assertEquals(6, MenuScreen2.screenId);
      Phone.press(-5);
      assertTrue(Phone.waitFor(15, 2000));
      // Key code 50 is the 2 key, whose first letter is a; the pause lets it settle before fire.
      Phone.press(50);
      Thread.sleep(1500);
      Phone.press(-5);
      assertEquals(10, MenuScreen2.screenId);
   }

   // In state, once its prompt shows after ms, goes on with fire.
   private static void answer(int state, long ms) throws InterruptedException {
      assertTrue(Phone.waitFor(state, 5000));
      Thread.sleep(ms);
      Phone.press(-5);
   }

   @Test
   public void aNewStoryRunsThroughTheIntroAndTheMapToItsFirstLevel() throws Exception {
      MusicPlayer.setEnabled(true);
      newStory();
      // "no" to the tutorial: the newspaper intro, then the map
      Phone.press(-2);
      Phone.press(-5);
      answer(27, 4500);
      // the map's pause menu, left with back, plays the map's music again
      assertTrue(Phone.waitFor(17, 5000));
      // The pause lets the map's music start; -6 opens the pause menu, screen 16, and -7 leaves
      // it.
      Thread.sleep(1500);
      Phone.press(-6);
      assertEquals(16, MenuScreen2.screenId);
      Phone.press(-7);
      // Reflection reads the player: leaving the menu must leave it STARTED, not merely existing.
      Field player = MusicPlayer.class.getDeclaredField("currentPlayer");
      player.setAccessible(true);
      assertEquals(Player.STARTED, ((Player) player.get(null)).getState());
      Phone.press(-5);
      answer(8, 1500);
      assertTrue(Phone.waitFor(10, 2000));
      assertTrue(GameLogic.storyMode);
      assertEquals(0, GameLogic.stage);
      assertEquals(0, GameLogic.slot);
   }

   @Test
   public void theTutorialIsSkippedWithTheRightSoftKey() throws Exception {
      newStory();
      Phone.press(-5);
      answer(27, 4500);
      answer(8, 1500);
      assertTrue(Phone.waitFor(10, 5000));
      // tutorialStep is 0 while the tutorial runs and -1 once skipped; screen 9 asks to confirm
      // the skip.
      assertEquals(0, GameLogic.tutorialStep);
      Thread.sleep(1000);
      Phone.press(-7);
      assertEquals(9, MenuScreen2.screenId);
      Phone.press(-1);
      Phone.press(-5);
      assertTrue(Phone.waitFor(17, 5000));
      assertEquals(-1, GameLogic.tutorialStep);
   }
}
