/*
 * Checks the rules of a free-play level of mode 0 by writing board, score and gauge fields
 * directly, then pressing keys or waiting for frames. Before each test, Phone.level puts such a
 * level in play. Changes to state the frame also reads are made while holding BaseScreen.canvas,
 * so they land between two frames. The tests cover group removal and scoring, the gauge release,
 * winning and losing, turn countdowns, entity records, queued hints, transition colours and the
 * pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class GameTest {

   // Plain tiles: colour c is code c + 1, in row-major order over the inner 8 x 13 cells.
   private static byte[] board(int row, int[] codes) {
      byte[] cells = new byte[104];
      for (int i = 0; i < codes.length; i++) {
         cells[(row - 1) * 8 + i] = (byte) codes[i];
      }
      return cells;
   }

   // Puts a board in place between two frames, with no new tiles coming in.
   private static void setBoard(byte[] cells) {
      synchronized (BaseScreen.canvas) {
         // Spawning goes off before the cells are loaded, so no incoming tile changes the board
         // under test. Owners and paths are then rebuilt from the new cells.
         GameLogic.allowSpawn = false;
         Board.loadState(cells);
         Board.assignOwner(Board.direction);
         Board.resetPaths();
      }
   }

   @Before
   public void level() throws Exception {
      Phone.level();
      assertEquals(10, Navigator.currentScreen());
      assertEquals(0, GameLogic.mode);
   }

   @Test
   public void aGroupOfThreeIsRemovedAndScoredAPairIsNot() throws Exception {
      // Bottom row: three of colour 0 in columns 1 to 3, a pair of colour 1 in columns 5 and 6,
      // and a single tile in column 8. Cursor columns count from 1.
      setBoard(board(13, new int[] { 1, 1, 1, 0, 2, 2, 0, 3 }));
      int score = GameLogic.score;
      CursorGame.cursorX = 5;
      CursorGame.cursorY = 13;
      // Firing on the pair changes neither the score nor its tiles.
      Phone.press(-5);
      assertEquals(score, GameLogic.score);
      assertEquals(1, Board.getCell(5, 13).state);
      CursorGame.cursorX = 2;
      Phone.press(-5);
      int colors = GameLogic.colors;
      // For example, with 4 colours: 3 * ((3 + 24) / 2) = 39, plus (4 - 3) * 10 = 10, gives 49
      // points for the group of three.
      assertEquals(score + 3 * ((3 + 6 * colors) / 2) + (colors - 3) * 10, GameLogic.score);
      // Removal finishes some frames after the score, so the cells are checked later.
      Thread.sleep(500);
      assertEquals(0, Board.getCell(1, 13).state);
      assertEquals(0, Board.getCell(3, 13).state);
      assertEquals(1, Board.getCell(5, 13).state);
   }

   @Test
   public void aFullGaugeReleasedWithStarClearsTheGroups() throws Exception {
      // Colour 0 has row 12 columns 1 to 3 plus row 13 column 3, and colour 2 has row 13 columns 4
      // to 7: two groups of four. What stays is the colour 1 pair, a colour 1 single and a colour
      // 2 single: 4 tiles.
      setBoard(board(12, new int[] { 1, 1, 1, 0, 2, 2, 0, 0, 3, 2, 1, 3, 3, 3, 3, 0 }));
      GameLogic.gauge = 100;
      // Waits at most 3 s for the full gauge to be noticed before star (key 42) releases it.
      for (int i = 0; i < 60 && !GameLogic.gaugeTriggered; i++) {
         Thread.sleep(50);
      }
      Phone.press(42);
      Thread.sleep(800);
      assertEquals(0, GameLogic.gauge);
      // the groups of four are gone, the pair and the two singles stay
      int left = 0;
      for (int c = 1; c <= 8; c++) {
         for (int r = 1; r <= 13; r++) {
            left += Board.getCell(c, r).state;
         }
      }
      assertEquals(4, left);
   }

   @Test
   public void reachingTheTargetScoreWinsTheLevel() throws Exception {
      GameLogic.score = GameLogic.targetScore;
      Thread.sleep(300);
      assertEquals(1, GameLogic.result);
   }

   @Test
   public void tilesPushedPastTheFarEdgeLoseTheLevelToTheLosersJingle() throws Exception {
      MusicPlayer.setEnabled(true);
      int[] full = new int[104];
      for (int i = 0; i < 104; i++) {
         // code = 1 + (i + i / 8) % 2 alternates along a row and flips each row: cell 0 gets 1,
         // cell 1 gets 2, and cell 8, below cell 0, gets 2. No two neighbours match, so nothing
         // can be cleared.
         full[i] = 1 + (i + i / 8) % 2;
      }
      setBoard(board(1, full));
      synchronized (BaseScreen.canvas) {
         // Spawning is turned back on and a drop is forced onto the full board; result 2 is the
         // loss.
         GameLogic.allowSpawn = true;
         GameLogic.forceDrop();
      }
      long end = System.currentTimeMillis() + 15000;
      while (GameLogic.result == 0 && System.currentTimeMillis() < end) {
         Thread.sleep(50);
      }
      assertEquals(2, GameLogic.result);
      // the outro starts after a second
      Thread.sleep(1500);
      assertTrue(MusicPlayer.resumePlayback());
   }

   @Test
   public void eachTurnCountsDownEveryCellWhicheverCornerTheScanStartsFrom() throws Exception {
      synchronized (BaseScreen.canvas) {
         // The scan direction is saved and restored in finally, because the running level keeps
         // using it.
         int direction = Board.direction;
         try {
            // From 2, each cell must reach exactly 1 for every direction. A scan that skips a cell
            // or visits one twice fails here.
            for (int d = 1; d <= 4; d++) {
               Board.direction = d;
               for (int i = 0; i < Board.cells.length; i++) {
                  Board.cells[i].countdown = 2;
               }
               Board.advanceTurn(false);
               for (int i = 0; i < Board.cells.length; i++) {
                  assertEquals("direction " + d + ", cell " + i, 1, Board.cells[i].countdown);
               }
            }
         } finally {
            Board.direction = direction;
            for (int i = 0; i < Board.cells.length; i++) {
               Board.cells[i].countdown = 0;
            }
         }
      }
   }

   @Test
   public void effectsOutliveAScoreTextThatRisesOffTheScreen() throws Exception {
      synchronized (BaseScreen.canvas) {
         EntityPool.clear();
         EntityPool.spawnHazard(100, 12, 3);
         EntityPool.spawnBurstA(100, 100);
         EntityPool.spawnHazard(100, 200, 3);
         EntityPool.update();
         // Of the three records spawned, two must remain after one update, with KIND_FIREWORK_R in
         // the first slot.
         assertEquals(2, EntityPool.recordCount);
         assertEquals(EntityPool.KIND_FIREWORK_R, EntityPool.records[0]);
         EntityPool.clear();
      }
   }

   @Test
   public void hintsThatQualifyInOneUpdateAreAllQueued() throws Exception {
      synchronized (BaseScreen.canvas) {
         // Both settings are restored in finally, so the level's hints stay as they were.
         boolean enabled = StoryScript.enabled;
         int shown = StoryScript.triggerFlags;
         try {
            StoryScript.enabled = true;
            StoryScript.triggerFlags = 0;
            Board.pendingA = 0;
            GameLogic.clearTimer = 0;
            // A count of 1 on every side lets several hints qualify in one update; all 6 must be
            // queued at once.
            for (int side = 1; side <= 7; side++) {
               Board.sideCountB[side] = 1;
            }
            StoryScript.updateStory();
            assertEquals(6, StoryScript.getQueueSize());
         } finally {
            StoryScript.resetStory();
            StoryScript.enabled = enabled;
            StoryScript.triggerFlags = shown;
         }
      }
   }

   @Test
   public void theSpinsBarsBlendTowardWhiteInThirds() throws Exception {
      int[] colors;
      synchronized (BaseScreen.canvas) {
         TransitionEffect.startSpin();
         // The colours array is private, so it is read by reflection. reset then stops the effect
         // so the level goes on.
         Field f = TransitionEffect.class.getDeclaredField("colors");
         f.setAccessible(true);
         colors = (int[]) f.get(null);
         TransitionEffect.reset();
      }
      // Entries 2 and 4 are entry 0 blended 33% and 66% toward white.
      assertEquals(GfxUtil.blendColor(colors[0], 0xFFFFFF, 33), colors[2]);
      assertEquals(GfxUtil.blendColor(colors[0], 0xFFFFFF, 66), colors[4]);
   }

   @Test
   public void theLeftSoftKeyPausesTheLevelAndResumeGoesOn() throws Exception {
      // The left soft key opens pause screen 3. Fire on its first entry resumes, back to state 10.
      Phone.press(-6);
      assertTrue(MenuScreen2.isBusy());
      assertEquals(3, MenuScreen2.screenId);
      Phone.press(-5);
      assertTrue(!MenuScreen2.isBusy());
      assertEquals(10, Navigator.currentScreen());
   }
}
