/*
 * Saves and restores game state, one record store per slot named "slot" plus the slot number, each
 * holding a single record with id 1. save writes the slot's fields through a DataOutputStream in a
 * fixed order, and load reads them back into the same static fields in that same order. reset puts
 * some of a slot's fields back to first-run values and then calls save. load first asks isSaved,
 * so a slot that was never saved leaves its fields unchanged. Errors are passed to DebugLog and
 * not rethrown, so callers cannot tell that a save or load failed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The save layer: seven slots, each kept in its own record store. 0 settings, 1 player name,
 * 2 best scores of modes 7 and 8, 3 story settings and progress, 4 trophies, 5 unused,
 * 6 unlocked modes and the lines level reached.
 */
public final class Achievements {

   // Saves slot n.
   public static void save(int n) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         // Each case's write order and types must match the reads in load exactly, or every later
         // field is misread. Slot 5, and any other number without a case, writes nothing, so an
         // empty record is stored.
         switch (n) {
            case 0:
               out.writeInt(TextRenderer.mode);
               out.writeBoolean(StoryScript.enabled);
               break;
            case 1:
               out.writeUTF(NameEntry.text);
               break;
            case 2:
               // The two tables are interleaved as A0, B0, A1, B1, A2, B2, which is six ints or 24
               // bytes.
               for (int i = 0; i < 3; i++) {
                  out.writeInt(GameLogic.bestScoreA[i]);
                  out.writeInt(GameLogic.bestScoreB[i]);
               }
               break;
            case 3:
               out.writeInt(StoryScript.triggerFlags);
               out.writeInt(GameLogic.difficulty);
               out.writeInt(GameLogic.maxStage);
               out.writeInt(GameLogic.maxSlot);
               out.writeInt(GameLogic.totalScore);
               out.writeInt(GameLogic.storyTrack);
               out.writeInt(GameLogic.storyAltTrack);
               break;
            case 4:
               out.write(Trophies.saveStates());
               break;
            case 6:
               // writeShort keeps only the low 16 bits of flags.
               out.writeShort(GameLogic.flags);
               out.writeInt(GameLogic.maxLevel);
               out.writeBoolean(GameLogic.bonusUnlocked);
               break;
         }
         byte[] data = bytes.toByteArray();
         // Passing true creates the store if it is absent. The first save adds a record, which is
         // record 1 in a new store, and later saves overwrite record 1.
         RecordStore store = RecordStore.openRecordStore("slot" + n, true);
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
         store.closeRecordStore();
      } catch (Exception e) {
         DebugLog.logException(e);
      }
   }

   // Loads slot n, where it was saved.
   public static void load(int n) {
      // Opening with create set to false throws for a store that does not exist, so the check
      // comes first.
      if (!isSaved(n)) {
         return;
      }
      try {
         // The whole record is in memory, so the store is closed before any parsing.
         RecordStore store = RecordStore.openRecordStore("slot" + n, false);
         byte[] data = store.getRecord(1);
         store.closeRecordStore();
         if (data == null) {
            return;
         }
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
         switch (n) {
            case 0:
               TextRenderer.mode = in.readInt();
               StoryScript.enabled = in.readBoolean();
               break;
            case 1:
               NameEntry.text = in.readUTF();
               break;
            case 2:
               for (int i = 0; i < 3; i++) {
                  GameLogic.bestScoreA[i] = in.readInt();
                  GameLogic.bestScoreB[i] = in.readInt();
               }
               break;
            case 3:
               StoryScript.triggerFlags = in.readInt();
               GameLogic.difficulty = in.readInt();
               GameLogic.maxStage = in.readInt();
               GameLogic.maxSlot = in.readInt();
               GameLogic.totalScore = in.readInt();
               GameLogic.storyTrack = in.readInt();
               GameLogic.storyAltTrack = in.readInt();
               break;
            case 4:
               // Trophy states are parsed from the raw record starting at offset 0, not through
               // the stream.
               Trophies.loadStates(data, 0);
               break;
            case 6:
               GameLogic.flags = in.readShort();
               GameLogic.maxLevel = in.readInt();
               GameLogic.bonusUnlocked = in.readBoolean();
               break;
         }
      } catch (Exception e) {
         // If the record is too short, the fields already read keep their new values and the rest
         // keep their old ones.
         DebugLog.logException(e);
      }
   }

   // Puts slot n back to its first-run values and saves them.
   public static void reset(int n) {
      // Only the listed fields are reset. In slot 0, StoryScript.enabled keeps its value, and in
      // slot 3, difficulty, totalScore and the two tracks keep theirs. Those values are saved as
      // they are.
      switch (n) {
         case 0:
            TextRenderer.mode = 0;
            break;
         case 1:
            NameEntry.text = "";
            break;
         case 2:
            for (int i = 0; i < 3; i++) {
               GameLogic.bestScoreA[i] = 0;
               GameLogic.bestScoreB[i] = 0;
            }
            break;
         case 3:
            StoryScript.triggerFlags = 0;
            GameLogic.maxStage = 0;
            GameLogic.maxSlot = 0;
            break;
         case 4:
            Trophies.resetStates();
            break;
         case 6:
            GameLogic.flags = 0;
            // flags is rebuilt from zero with exactly three bits set through addFlag.
            GameLogic.addFlag(0);
            GameLogic.addFlag(3);
            GameLogic.addFlag(2);
            GameLogic.maxLevel = 1;
            break;
      }
      // The save runs for every slot number, including those with no reset case.
      save(n);
   }

   // Whether slot n has been saved.
   public static boolean isSaved(int n) {
      // listRecordStores returns null when the suite has no record stores, which is why the loop
      // tests for null.
      String[] names = RecordStore.listRecordStores();
      for (int i = 0; names != null && i < names.length; i++) {
         if (names[i].equals("slot" + n)) {
            return true;
         }
      }
      return false;
   }
}
