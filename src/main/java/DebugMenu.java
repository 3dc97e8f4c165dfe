/*
 * Draws a paged on-screen debug menu over the game and applies the switch chosen by key press.
 * paintMenu is called once per frame: while menuPage is 0 it does nothing and returns false;
 * otherwise it clears the screen and draws the current page. Every entry goes through drawItem,
 * which places the entry on the next line and reports whether that line's key mask was pressed, so
 * drawing and input checking happen in one pass. Choosing an entry closes the menu unless the
 * action restores menuPage. One key steps through pages 1 to 5, and stepping past the last page
 * closes the menu.
 */
import javax.microedition.lcdui.Graphics;

public final class DebugMenu extends BaseScreen {
   public static boolean cheatsEnabled = false;
   public static boolean menuOpen = false;
   public static boolean menuRequested = false;
   public static int menuPage;
   private static int frameCount;
   /**
    * Zero-based round for the jump entries, kept between 0 and 7 and shown plus one, so 7 reads as
    * Round 8.
    */
   private static int jumpRound = 7;
   /**
    * Board snapshot used by the edit mode toggle; it is allocated and filled on first use.
    */
   private static byte[] savedBoard;
   /**
    * Starts at -1 so the first "next shape" loads layout 0; no bounds are checked when it is
    * stepped in either direction.
    */
   public static int shapeIndex = -1;
   /**
    * Index of the next menu line to draw; it sets both the line's vertical position and which
    * keyMasks entry it answers to.
    */
   private static int lineIndex;
   private static Graphics graphics;
   private static int[] keyMasks = new int[]{0, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32};

   // Each menu line is selected by the key mask at the same index.
   private static boolean drawItem(String text) {
      int fontHeight = graphics.getFont().getHeight();
      String label = text;
      if (lineIndex > 0) {
         text = "" + lineIndex + ") " + text;
      }

      graphics.drawString(text, 2, lineIndex * fontHeight, 0);
      boolean pressed = Input.isPressed(keyMasks[lineIndex]);
      lineIndex = (lineIndex + 1) % keyMasks.length;
      // A chosen entry shows its label, closes the menu by zeroing menuPage and asks for a redraw;
      // callers that must keep the menu open set menuPage back afterwards.
      if (pressed) {
         Popup.showMessage(label, false);
         menuPage = 0;
         Chance.requestRedraw();
      }

      return pressed;
   }

   private static String onOff(boolean flag) {
      return flag ? "enabled" : "disabled";
   }

   public static boolean paintMenu(Graphics g) {
      // Counted on every call, even while the menu is closed.
      ++frameCount;
      if (menuPage == 0) {
         return false;
      } else {
         // This key advances the page; going past page 5 lands in the final else branch, which
         // closes the menu.
         if (Input.isPressed(65536)) {
            ++menuPage;
         }

         GfxUtil.fillScreen(g, 0);
         g.setColor(16711935);
         g.drawRect(0, 0, 239, 319);
         // Each frame restarts line numbering and hands g to drawItem through the shared static
         // field.
         lineIndex = 0;
         graphics = g;
         graphics.setColor(16777215);
         // The page is kept so the round-stepping entries can undo the closing done by drawItem.
         // Because the branch is chosen before any entry runs, the rest of the page is still drawn
         // this frame after an entry closes the menu.
         int page = menuPage;
         if (menuPage == 1) {
            drawItem("Image set switches:");
            if (drawItem("previous jump round")) {
               jumpRound = Math.max(jumpRound - 1, 0);
               menuPage = page;
            }

            // The slot is set one below the chosen zero-based round before finishing with 1; for
            // jumpRound 3, shown as Round 4, slot becomes 2.
            if (drawItem("jump to Round: " + (jumpRound + 1))) {
               GameLogic.slot = jumpRound - 1;
               GameLogic.finish(1);
            }

            if (drawItem("next jump round")) {
               jumpRound = Math.min(jumpRound + 1, 7);
               menuPage = page;
            }

            if (drawItem("win current level")) {
               GameLogic.finish(1);
            }

            if (drawItem("full power")) {
               GameLogic.addGauge(100);
               Popup.showMessage("full power!", false);
            }

            if (drawItem("next shape")) {
               Board.resetPaths();
               Board.setAllCells(true);
               // Both shape entries rebuild the board the same way and differ only in the
               // direction shapeIndex is stepped before Layouts.load.
               Layouts.load(0, ++shapeIndex);
               GameLogic.countdown = 4;
               Popup.showMessage("shape " + shapeIndex, false);
            }

            if (drawItem("previous shape")) {
               Board.resetPaths();
               Board.setAllCells(true);
               Layouts.load(0, --shapeIndex);
               GameLogic.countdown = 4;
               Popup.showMessage("shape " + shapeIndex, false);
            }
         } else if (menuPage == 2) {
            drawItem("Gameplay switches:");
            if (drawItem("more links")) {
               // No limits are applied to lockTurns or colors here; the popup shows the new value.
               ++GameLogic.lockTurns;
               Popup.showMessage("links to remove: " + GameLogic.lockTurns, false);
            }

            if (drawItem("few links")) {
               --GameLogic.lockTurns;
               Popup.showMessage("links to remove: " + GameLogic.lockTurns, false);
            }

            if (drawItem("more colors")) {
               ++GameLogic.colors;
               Popup.showMessage("colors: " + GameLogic.colors, false);
            }

            if (drawItem("few colors")) {
               --GameLogic.colors;
               Popup.showMessage("colors: " + GameLogic.colors, false);
            }

            if (drawItem("auto fire")) {
               CursorGame.autoFire = !CursorGame.autoFire;
               Popup.showMessage("auto fire " + onOff(CursorGame.autoFire), false);
            }

            if (drawItem("auto move")) {
               CursorGame.autoMove = !CursorGame.autoMove;
               Popup.showMessage("auto move " + onOff(CursorGame.autoMove), false);
            }

            if (drawItem("smart move")) {
               CursorGame.smartMove = !CursorGame.smartMove;
               Popup.showMessage("smart move " + onOff(CursorGame.smartMove), false);
            }

            if (drawItem("edit mode")) {
               CursorGame.editMode = !CursorGame.editMode;
               GameLogic.result = 0;
               // On the first toggle the current board is captured, so switching edit mode on for
               // the first time loads back the same board.
               if (savedBoard == null) {
                  savedBoard = new byte[Board.snapshotSize];
                  Board.saveState(savedBoard);
               }

               // Entering edit mode clears history and restores the stored board; leaving stores
               // the board, so edits come back the next time edit mode is entered, and play in
               // between is replaced.
               if (CursorGame.editMode) {
                  Board.clearHistory();
                  Board.loadState(savedBoard);
               } else {
                  Board.saveState(savedBoard);
               }

               Popup.showMessage("edit mode " + onOff(CursorGame.editMode), false);
            }

            if (drawItem("selector loop")) {
               CursorGame.wrapAround = !CursorGame.wrapAround;
               Popup.showMessage("selector loop " + onOff(CursorGame.wrapAround), false);
            }

            if (drawItem("continuous nuke")) {
               Transition.useAltColors = !Transition.useAltColors;
               Popup.showMessage("continuous nuke " + onOff(Transition.useAltColors), false);
            }
         } else if (menuPage == 3) {
            drawItem("Debug switches:");
            if (drawItem("auto spawn")) {
               GameLogic.allowSpawn = !GameLogic.allowSpawn;
               Popup.showMessage("auto spawn " + onOff(GameLogic.allowSpawn), false);
            }

            if (drawItem("kill all")) {
               Board.setAllCells(false);
            }

            if (drawItem("change spawning direction")) {
               GameLogic.switchSide(-1);
            }

            if (drawItem("sort squared")) {
               GameLogic.fastMode = !GameLogic.fastMode;
               Popup.showMessage("sort squared " + onOff(GameLogic.fastMode), false);
            }

            if (drawItem("sort cubes")) {
               GameLogic.startCountdown(false);
            }

            if (drawItem("tomatoe!!!")) {
               GameLogic.spawnEffect(0);
            }

            if (drawItem("electrifier!!!")) {
               GameLogic.spawnEffect(1);
            }

            if (drawItem("color thief!!!")) {
               GameLogic.spawnEffect(2);
            }

            if (drawItem("rays!")) {
               TransitionEffect.start(0, -1, ImageBank.pageIndex);
            }
         } else if (menuPage == 4) {
            drawItem("Sound switches:");
            if (drawItem("turn on/off")) {
               MusicPlayer.setEnabled(!MusicPlayer.isEnabled());
               Popup.showMessage("sound " + onOff(MusicPlayer.isEnabled()), false);
            }

            if (drawItem("play midi")) {
               MusicPlayer.playTrack(9, false);
               Popup.showMessage("playing midi", false);
            }

            if (drawItem("play wav")) {
               Popup.showMessage("playing sound", false);
            }
         } else if (menuPage == 5) {
            drawItem("Performance switches:");
            if (drawItem("show fps")) {
               BaseScreen.showFps = !BaseScreen.showFps;
            }

            if (drawItem("paint background")) {
               Chance.showBackground = !Chance.showBackground;
               Popup.showMessage("paint background " + onOff(Chance.showBackground), false);
            }

            if (drawItem("update board")) {
               Chance.updateBoard = !Chance.updateBoard;
               Popup.showMessage("update board " + onOff(Chance.updateBoard), false);
            }

            if (drawItem("paint board")) {
               Chance.paintBoard = !Chance.paintBoard;
               Popup.showMessage("paint board " + onOff(Chance.paintBoard), false);
            }

            drawItem("blocks");
            if (drawItem("cell background")) {
               Tile.cellBackground = !Tile.cellBackground;
               Popup.showMessage("cell bkg " + onOff(Tile.cellBackground), false);
            }
         } else {
            menuPage = 0;
         }

         // When an entry or the page step closed the menu, keys are cleared before normal play
         // resumes.
         if (menuPage == 0) {
            Input.clearKeys();
         }

         // True whenever the menu was painted this frame, including the frame on which it closed.
         return true;
      }
   }

   public static void drawOverlay() {
      // The title frame is drawn on the shared screen graphics only while menuRequested is set.
      if (menuRequested) {
         TitleRenderer.drawFrame(BaseScreen.screenGraphics);
      }

   }
}
