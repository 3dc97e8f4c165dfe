/**
 * Board layouts and the story's stage settings. A layout is the 104 inner cells in row-major
 * order, each a Tile layout code (0 empty, colour c as c + 1).
 */
public final class Layouts {

   // Mode of each story slot; slot 7 is the stage's boss.
   private static final int[] STORY_MODES = { 0, 1, 2, 3, 4, 5, 6, 0 };

   /**
    * Shape index of bank 0, taken modulo the 16 shapes. Shape 0 holds the tutorial's group of
    * three around cell (5, 13); the others start empty.
    */
   public static void load(int bank, int index) {
      // Inner cell (c, r), 1-based on 8 columns and 13 rows, is at (r - 1) * 8 + c - 1. For
      // example, (5, 13) is index 100.
      byte[] cells = new byte[Board.snapshotSize];
      // Indexes 0, 16, 32 and so on all give the tutorial shape.
      if (index % 16 == 0) {
         for (int col = 4; col <= 6; col++) {
            // Code 2 is plain colour 1.
            cells[12 * 8 + col - 1] = 2;
         }
      }
      apply(cells);
   }

   // The nine boards of mode 2 start empty: both sides feed them.
   public static void loadPuzzle(int index) {
      apply(new byte[Board.snapshotSize]);
   }

   /**
    * Lines level 0..31: 1 + level / 4 rows of three tiles at the bottom, neighbouring rows in
    * different colours, and a move limit of two moves more than there are rows.
    */
   public static void loadLines(int level) {
      byte[] cells = new byte[Board.snapshotSize];
      // Levels 0-3 give one row and level 31 gives eight. Row i counts up from the bottom row 13.
      int rows = 1 + level / 4;
      for (int i = 0; i < rows; i++) {
         for (int col = 1; col <= 3; col++) {
            // Colours cycle over GameLogic.colors. With 3 colours the rows from the bottom get
            // codes 1, 2, 3, 1 and so on.
            cells[(12 - i) * 8 + col - 1] = (byte) (1 + i % GameLogic.colors);
         }
      }
      apply(cells);
      // Set after apply. For example, level 31 has 8 rows and a limit of 10.
      GameLogic.lineGoal = rows + 2;
   }

   public static void loadScripted(int bank, int index, boolean twoSided) {
      load(bank, index);
   }

   /**
    * Story stage 0..7, slot 0..7: the mode of the slot, colours and gravity by stage, items, the
    * stage's three pieces on slots 0, 2 and 4 (each won by an objective) and a time limit on the
    * boss slot 7, whose win gives the stage's boss trophy.
    */
   public static void loadStory(int stage, int slot) {
      int mode = STORY_MODES[slot];
      GameLogic.setMode(mode);
      // Stage 0 has 3 colours and gravity 5. Stage 7 has 6 colours, capped at Tile.colorCount, and
      // gravity 2.
      GameLogic.colors = Math.min(3 + stage / 2, Tile.colorCount);
      GameLogic.gravity = Math.max(1, 5 - stage / 2);
      GameLogic.itemInterval = 8;
      // Weight 1 stays 0 until colours reach 4, from stage 2 on.
      GameLogic.bonusWeights[1] = GameLogic.colors >= 4 ? 100 : 0;
      GameLogic.bonusWeights[2] = 100;
      GameLogic.bonusWeights[3] = 100;
      GameLogic.bonusWeights[4] = 100;
      if (mode == 3) {
         GameLogic.level = stage;
      } else if (mode == 4) {
         // The distance runs from 8 at stage 0 to 22 at stage 7.
         GameLogic.goalDistance = 8 + 2 * stage;
      }
      if (slot == 7) {
         GameLogic.timeLimit = 1320;
         GameLogic.currentPiece = Trophies.findSilver(stage);
      } else if (slot % 2 == 0 && slot <= 4) {
         GameLogic.currentPiece = Trophies.findByGroup(stage, slot / 2);
         ObjectiveManager.start(3, 3, -1, -1, 44, 1320);
      }
   }

   private static void apply(byte[] cells) {
      Board.loadState(cells);
      // This runs after loadState, so the tiles just loaded are the ones given Board.direction.
      Board.assignOwner(Board.direction);
   }
}
