/*
 * Checks that game state written by Achievements.save survives a reload through Achievements.load.
 * It also checks that choosing a new game keeps its wipe of story progress, that unlocks earned
 * when a level ends are kept, and that a deleted slot store reads as not saved. Each test sets
 * static game state, has it saved, overwrites it in memory, then calls restart to reload all seven
 * slots before asserting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class SaveTest {

   @Test
   public void slotsSavedLoadBack() throws Exception {
      NameEntry.text = "ANNA";
      GameLogic.bestScoreB[1] = 4321;
      GameLogic.maxStage = 3;
      GameLogic.maxSlot = 5;
      GameLogic.addFlag(6);
      StoryScript.enabled = false;
      // Saves every slot, so the test passes whichever slot holds each of the values set above.
      for (int i = 0; i < 7; i++) {
         Achievements.save(i);
      }
      // Each value is changed away from what was saved, so the assertions below can only pass if
      // loading restores it.
      NameEntry.text = "";
      GameLogic.bestScoreB[1] = 0;
      GameLogic.maxStage = 0;
      GameLogic.maxSlot = 0;
      GameLogic.flags = 0;
      StoryScript.enabled = true;
      // slot 5 is saved empty; loading it logs nothing
      DebugLog.log("loading");
      restart();
      // Reads the private logLines field by reflection; entry 0 must still be the marker logged
      // just before restart.
      Field log = DebugLog.class.getDeclaredField("logLines");
      log.setAccessible(true);
      assertEquals("loading", ((String[]) log.get(null))[0]);
      assertEquals("ANNA", NameEntry.text);
      assertEquals(4321, GameLogic.bestScoreB[1]);
      assertEquals(3, GameLogic.maxStage);
      assertEquals(5, GameLogic.maxSlot);
      assertTrue(GameLogic.hasFlag(6));
      assertFalse(StoryScript.enabled);
      assertTrue(GameStateMachine.hasSavedStory());
   }

   // Loads every slot, as the game does when it starts.
   private static void restart() {
      // Seven must match the save loop in slotsSavedLoadBack, or a saved slot would go unread.
      for (int i = 0; i < 7; i++) {
         Achievements.load(i);
      }
   }

   @Test
   public void aNewGameWipeIsKept() throws Exception {
      Phone.mainMenu();
      GameLogic.maxStage = 2;
      // Saves progress with a nonzero maxStage, so Play reaches screen 7, the same screen newStory
      // in StoryTest branches on.
      Results.saveProgress();
      // Play offers Continue or New game; New game, yes
      Phone.choose(0);
      assertEquals(7, MenuScreen2.screenId);
      Phone.press(-2);
      Phone.press(-5);
      Phone.press(-1);
      Phone.press(-5);
      assertEquals(6, MenuScreen2.screenId);
      // The in-memory maxStage is set back to 2 before reloading, so the false below can only come
      // from what the new-game choice saved.
      GameLogic.maxStage = 2;
      restart();
      assertFalse(GameStateMachine.hasSavedStory());
      Phone.press(-7);
   }

   @Test
   public void whatALevelsEndUnlocksIsKept() throws Exception {
      // Holds the canvas monitor across the state changes and reloads, so no code synchronizing on
      // the canvas can interleave with them.
      synchronized (BaseScreen.canvas) {
         // lines level 9 reached: the lines trophy
         Trophies.resetStates();
         GameLogic.storyMode = false;
         GameLogic.tutorialStep = -1;
         GameLogic.currentPiece = null;
         GameLogic.setMode(3);
         GameLogic.maxLevel = 1;
         GameLogic.setLevel(8, true);
         GameLogic.completeSlot();
         // Trophy states are cleared after completeSlot, so isDone below can only come from the
         // reload.
         Trophies.resetStates();
         restart();
         assertTrue(Trophies.findByTier(6).isDone());
         // the story's last level, on hard: modes 7 and 8 and the hard difficulty open
         GameLogic.storyMode = true;
         GameLogic.setMode(0);
         GameLogic.difficulty = 2;
         GameLogic.setStageSlot(7, 7);
         GameLogic.completeSlot();
         // Clears the flags, bonus, stage and difficulty before reloading, so the assertions after
         // the block test what completeSlot saved.
         GameLogic.flags = 0;
         GameLogic.bonusUnlocked = false;
         GameLogic.maxStage = 0;
         GameLogic.difficulty = 0;
         restart();
      }
      assertTrue(GameLogic.hasFlag(8));
      assertTrue(GameLogic.bonusUnlocked);
      assertEquals(8, GameLogic.maxStage);
      assertEquals(2, GameLogic.difficulty);
   }

   @Test
   public void aSlotNeverSavedReadsAsNotSaved() throws Exception {
      // Removes the "slot3" store outright, so slot 3 has never been saved as far as the store can
      // show.
      RecordStore.deleteRecordStore("slot3");
      assertFalse(Achievements.isSaved(3));
      // With that store gone, no saved story is reported either.
      assertFalse(GameStateMachine.hasSavedStory());
      // Saving recreates the store, so the same slot then reads as saved.
      Achievements.save(3);
      assertTrue(Achievements.isSaved(3));
   }
}
