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
         // The settings go in before state 8, under the canvas lock, so the loading state starts
         // with them.
         GameLogic.storyMode = story;
         GameLogic.tutorialStep = -1;
         GameLogic.setStageSlot(stage, slot);
         GameLogic.setMode(mode);
         Navigator.goTo(8);
      }
      // This waits for the loading prompt; fire answers it, then up to 3 s are allowed for state
      // 10, the level.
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
      // This waits at most 10 s, 100 steps of 100 ms.
      for (int i = 0; i < 100 && GameLogic.result == 0; i++) {
         // Any of these would hold the level, so fire closes it.
         if (AdService.isActive() || TransitionEffect.isActive() || StoryScript.getQueueSize() > 0) {
            Phone.press(-5);
         }
         Thread.sleep(100);
      }
   }

   @Test
   public void eachFreePlayModeSwitchesOnItsRules() throws Exception {
      // Each start replaces the running level with stage 0, slot 0 in free play.
      start(false, 1, 0, 0);
      assertTrue(GameLogic.hasSlowdown);
      start(false, 2, 0, 0);
      assertTrue(GameLogic.twoPlayer);
      start(false, 3, 0, 0);
      assertFalse(GameLogic.allowSpawn);
      assertTrue(GameLogic.lineGoal > 0);
      // A mode 3 level at the default setting starts with 3 tiles.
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
      // Mode 0 comes last, so the flags of the other modes are seen cleared.
      start(false, 0, 0, 0);
      assertFalse(GameLogic.twoPlayer || GameLogic.hasSlowdown || GameLogic.autoRefill);
   }

   // Plain tiles, colour c as code c + 1, over the inner 8 x 13 cells in row-major order from
   // cell first on; no new tiles come in.
   private static void setBoard(int first, int[] codes) {
      byte[] cells = new byte[104];
      for (int i = 0; i < codes.length; i++) {
         cells[first + i] = (byte) codes[i];
      }
      GameLogic.allowSpawn = false;
      Board.loadState(cells);
      // Tiles are given to the stack opposite the active side.
      Board.assignOwner(Board.OPPOSITE_DIR[GameLogic.activeSide]);
   }

   @Test
   public void modes1To4EndAsTheirRulesSay() throws Exception {
      // no hint boxes, which hold the game
      StoryScript.enabled = false;
      // mode 1: after a side switch the board is sorted, then lines come again
      start(false, 1, 0, 0);
      synchronized (BaseScreen.canvas) {
         // three full rows, and two tiles that fall on them and gather toward the middle
         int[] codes = new int[40];
         // first = 64 is the start of row 9. codes[6..7] land in columns 7 and 8 of row 9, and
         // codes[16..39] fill rows 11 to 13.
         codes[6] = 1;
         codes[7] = 1;
         for (int i = 16; i < 40; i++) {
            codes[i] = 1 + i % 3;
         }
         setBoard(64, codes);
      }
      Thread.sleep(500);
      synchronized (BaseScreen.canvas) {
         // lines keep coming from above: the sort packs the last row from the right
         GameLogic.switchSide(1);
      }
      // This waits up to 2 s for the countdown to run out.
      for (int i = 0; i < 40 && GameLogic.countdown > 0; i++) {
         Thread.sleep(50);
      }
      assertEquals(0, GameLogic.countdown);

      // mode 2: a tile on an edge's path belongs to that edge's stack, items as line tiles
      start(false, 2, 0, 0);
      synchronized (BaseScreen.canvas) {
         for (int i = 0; i < 40; i++) {
            // The cooldown is cleared before every call so each of the 40 calls may place an item.
            GameLogic.itemCooldown = 0;
            GameLogic.spawnItem();
         }
         for (int side = 1; side <= 2; side++) {
            // paths[side] holds cell indexes into Board.cells.
            for (int i = 0; i < Board.paths[side].length; i++) {
               Tile t = Board.cells[Board.paths[side][i]];
               if (t.state == 1) {
                  assertEquals(side, t.owner);
               }
            }
         }
      }

      // mode 4: no sweep before the player's first move; the fresh board holds groups
      start(false, 4, 0, 0);
      int goal = GameLogic.goalDistance;
      Thread.sleep(1500);
      assertEquals(goal, GameLogic.goalDistance);
      assertEquals(0, GameLogic.score);
      // fire takes a group or starts a slide, right slides
      Phone.press(-5);
      Phone.press(-4);
      Thread.sleep(1000);
      assertTrue(GameLogic.score > 0);

      // mode 3: the last group, fired while the wait for a move still runs, wins
      start(false, 3, 0, 0);
      synchronized (BaseScreen.canvas) {
         // Index 96 is the start of row 13: code 1 in columns 1 to 3, code 2 in columns 5 to 7.
         setBoard(96, new int[] { 1, 1, 1, 0, 2, 2, 2 });
      }
      // cells 3 and 6 hold one group each, whether or not the rows have slid toward the middle
      Thread.sleep(300);
      CursorGame.cursorX = 3;
      CursorGame.cursorY = 13;
      Phone.press(-5);
      // This polls every 5 ms, for up to 2 s, for the short window with nothing pending and
      // settleTimer in 1..5, so the second fire lands inside the wait.
      for (int i = 0; i < 400 && !(Board.pendingA == 0 && GameLogic.settleTimer > 0 && GameLogic.settleTimer <= 5); i++) {
         Thread.sleep(5);
      }
      CursorGame.cursorX = 6;
      Phone.press(-5);
      waitForResult();
      assertEquals(1, GameLogic.result);
      // a level of mode 0 again, as the other tests begin
      start(false, 0, 0, 0);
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
      // Trophy states are cleared so the silver trophy can only come from this win.
      Trophies.resetStates();
      start(true, 0, 0, 7);
      assertTrue(GameLogic.bossLevel);
      assertTrue(GameLogic.timeLimit > 0);
      // In a boss level, running out the time limit gives result 1, a win.
      GameLogic.timeElapsed = GameLogic.timeLimit;
      waitForResult();
      assertEquals(1, GameLogic.result);
      assertTrue(Trophies.findSilver(0).isDone());
   }

   @Test
   public void aModeWonInTheStoryOpensInFreePlay() throws Exception {
      // Flag 1 is cleared first, so only the win below can set it.
      GameLogic.resetState();
      assertFalse(GameLogic.hasFlag(1));
      start(true, 0, 0, 1);
      // Story slot 1 of stage 0 plays mode 1, and the win must set flag 1.
      assertEquals(1, GameLogic.mode);
      GameLogic.score = GameLogic.targetScore;
      waitForResult();
      assertEquals(1, GameLogic.result);
      assertTrue(GameLogic.hasFlag(1));
   }

   @Test
   public void linesModeLosesWhenTheMoveLimitIsSpentWithTilesLeft() throws Exception {
      synchronized (BaseScreen.canvas) {
         // Level 4 starts the lines mode with 6 tiles.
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
