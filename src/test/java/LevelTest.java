import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class LevelTest {

   @Before
   public void level() throws Exception {
      Phone.level();
   }

   // Starts a level as the menus and the map do: the level settings, then the level-loading
   // state, whose prompt is answered with fire.
   private static void start(boolean story, int mode, int stage, int slot) throws InterruptedException {
      synchronized (BaseScreen.canvas) {
         GameLogic.storyMode = story;
         GameLogic.tutorialStep = -1;
         GameLogic.setStageSlot(stage, slot);
         GameLogic.setMode(mode);
         Navigator.goTo(8);
      }
      Thread.sleep(1500);
      Phone.press(-5);
      Phone.waitFor(10, 3000);
      // play starts after the 66 frames of the intro banner
      for (int i = 0; i < 100 && GameLogic.introFrames < 66; i++) {
         Thread.sleep(50);
      }
   }

   // Waits for the level's result, closing the story's message boxes on the way.
   private static void waitForResult() throws InterruptedException {
      for (int i = 0; i < 100 && GameLogic.result == 0; i++) {
         if (AdService.isActive() || TransitionEffect.isActive() || StoryScript.getQueueSize() > 0) {
            Phone.press(-5);
         }
         Thread.sleep(100);
      }
   }

   @Test
   public void eachFreePlayModeSwitchesOnItsRules() throws Exception {
      start(false, 1, 0, 0);
      assertTrue(GameLogic.hasSlowdown);
      start(false, 2, 0, 0);
      assertTrue(GameLogic.twoPlayer);
      start(false, 3, 0, 0);
      assertFalse(GameLogic.allowSpawn);
      assertTrue(GameLogic.lineGoal > 0);
      assertEquals(3, countTiles());
      start(false, 4, 0, 0);
      assertTrue(GameLogic.autoRefill);
      start(false, 5, 0, 0);
      assertTrue(GameLogic.delayedSettle);
      start(false, 6, 0, 0);
      assertTrue(GameLogic.randomEvents);
      start(false, 7, 0, 0);
      assertEquals(3960, GameLogic.timeLimit);
      start(false, 8, 0, 0);
      assertFalse(GameLogic.progressEnabled);
      start(false, 0, 0, 0);
      assertFalse(GameLogic.twoPlayer || GameLogic.hasSlowdown || GameLogic.autoRefill);
   }

   private static int countTiles() {
      int n = 0;
      for (int i = 0; i < Board.cells.length; i++) {
         n += Board.cells[i].state;
      }
      return n;
   }

   @Test
   public void aStoryBossWinAwardsTheStageTrophy() throws Exception {
      Trophies.resetStates();
      start(true, 0, 0, 7);
      assertTrue(GameLogic.bossLevel);
      assertTrue(GameLogic.timeLimit > 0);
      GameLogic.timeElapsed = GameLogic.timeLimit;
      waitForResult();
      assertEquals(1, GameLogic.result);
      assertTrue(Trophies.findSilver(0).isDone());
   }

   @Test
   public void aModeWonInTheStoryOpensInFreePlay() throws Exception {
      GameLogic.resetState();
      assertFalse(GameLogic.hasFlag(1));
      start(true, 0, 0, 1);
      assertEquals(1, GameLogic.mode);
      GameLogic.score = GameLogic.targetScore;
      waitForResult();
      assertEquals(1, GameLogic.result);
      assertTrue(GameLogic.hasFlag(1));
   }

   @Test
   public void linesModeLosesWhenTheMoveLimitIsSpentWithTilesLeft() throws Exception {
      synchronized (BaseScreen.canvas) {
         GameLogic.setLevel(4, true);
      }
      start(false, 3, 0, 0);
      assertEquals(6, countTiles());
      // the last move allowed clears one of the two rows (the rows slide toward the middle)
      GameLogic.lineCount = GameLogic.lineGoal - 1;
      CursorGame.cursorX = 3;
      CursorGame.cursorY = 13;
      Phone.press(-5);
      waitForResult();
      assertEquals(2, GameLogic.result);
   }
}
