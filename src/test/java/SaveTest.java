import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
      for (int i = 0; i < 7; i++) {
         Achievements.unlock(i);
      }
      NameEntry.text = "";
      GameLogic.bestScoreB[1] = 0;
      GameLogic.maxStage = 0;
      GameLogic.maxSlot = 0;
      GameLogic.flags = 0;
      StoryScript.enabled = true;
      for (int i = 0; i < 7; i++) {
         Achievements.markUnlocked(i);
      }
      assertEquals("ANNA", NameEntry.text);
      assertEquals(4321, GameLogic.bestScoreB[1]);
      assertEquals(3, GameLogic.maxStage);
      assertEquals(5, GameLogic.maxSlot);
      assertTrue(GameLogic.hasFlag(6));
      assertFalse(StoryScript.enabled);
      assertTrue(GameStateMachine.isEffectsBlocked());
   }

   @Test
   public void aSlotNeverSavedReadsAsNotSaved() throws Exception {
      RecordStore.deleteRecordStore("slot3");
      assertFalse(Achievements.isMuted(3));
      assertFalse(GameStateMachine.isEffectsBlocked());
      Achievements.unlock(3);
      assertTrue(Achievements.isMuted(3));
   }
}
