/*
 * Runs the in-game screen each frame. updateFrame advances the board, entities, game logic and
 * cursor unless a message box, queued story or transition effect holds them; it still updates the
 * story, message and loader panels, then draws. drawFrame repaints the play area only while
 * forceRedraw or needsRedraw is set. Because updateFrame sets forceRedraw at its end, a full
 * redraw happens every frame unless AdService.updateMessage clears the flag first. shake and flash
 * set short frame counters that drawFrame consumes.
 */
import javax.microedition.lcdui.Graphics;

public final class Chance extends BaseScreen {

   public static boolean showBackground = true;
   public static boolean updateBoard = true;
   public static boolean paintBoard = true;
   public static boolean needsRedraw;
   public static boolean forceRedraw;
   public static boolean drawDone;
   /**
    * Frames left of random jitter applied to the whole frame in drawFrame.
    */
   public static int shakeFrames;
   /**
    * Frames left in which drawFrame paints a white screen instead of the game.
    */
   public static int flashFrames;
   /**
    * Translation used only for the board border, set to (-2, 20) on each full redraw.
    */
   public static int offsetX;
   public static int offsetY;

   /**
    * Returns true with a probability of chance in 1000.
    */
   public static boolean rollChance(int chance) {
      if (GfxUtil.randomRange(0, 1000) < chance) {
         return true;
      } else {
         return false;
      }
   }

   public static void initGame() {
      Board.reset();
      EntityPool.allocate();
      GameLogic.init();
      AdService.reset();
      Trophies.init();
      Transition.loadData();
   }

   /**
    * Clears effects, popups, cursor and entities before restarting the stage; z is passed as the
    * first argument to GameLogic.startStage.
    */
   public static void resetGame(boolean z) {
      shakeFrames = 0;
      Transition.timer = 0;
      TransitionEffect.reset();
      Popup.hidePopup();
      CursorGame.reset();
      EntityPool.clear();
      GameLogic.startStage(z, true);
      Loader.reset();
      AdService.clearState();
      StoryScript.resetStory();
   }

   public static void updateFrame() {
      if (!MenuScreen2.isBusy()) {
         // A frame taken by the debug menu skips the whole update and draw.
         if (DebugMenu.paintMenu(BaseScreen.screenGraphics)) {
            return;
         }

         // && binds tighter than ||, so gameplay runs when no message and no queued story are
         // pending, or at any time a popup is active.
         if (!AdService.isActive() && StoryScript.getQueueSize() <= 0 || Popup.isActive()) {
            if (!TransitionEffect.isActive()) {
               if (updateBoard) {
                  Board.advanceTurn(CursorGame.editMode);
               }

               EntityPool.update();
               int state = Navigator.currentScreen();
               GameLogic.update();
               // stop if the update switched to another state
               if (Navigator.currentScreen() != state) {
                  return;
               }

               CursorGame.update();
               Transition.tick();
            }

            Popup.updatePopup();
         }

         // These panels update every frame, even while gameplay is held, so they can finish and
         // let it resume.
         StoryScript.updateStory();
         AdService.updateMessage();
         Loader.update();
         // This key pauses music and switches the menu to screen 3.
         if (Input.isPressed(262144)) {
            MusicPlayer.pausePlayback();
            MenuScreen2.switchScreen(3);
         }

         if (GameLogic.tutorialStep == 0 && Input.isPressed(524288)) {
            MenuScreen2.showMenu(72, 72);
         }
      }

      // updateMessage has already run, so a visible message box can suppress this redraw.
      if (forceRedraw || needsRedraw) {
         drawFrame();
      }

      // The message box and story overlay are drawn after the board, so they stay on top even on
      // frames with no board redraw.
      AdService.drawMessage(BaseScreen.screenGraphics);
      StoryScript.paintOverlay(BaseScreen.screenGraphics);
      if (!MenuScreen2.isBusy()) {
         if (GameLogic.tutorialStep == 0) {
            TitleRenderer.drawItemIcons(BaseScreen.screenGraphics, 3, -1, -1, 73);
         } else {
            TitleRenderer.drawItemIcons(BaseScreen.screenGraphics, 3, -1, -1, -1);
         }
      }

      // Requests a redraw for the next frame unless something clears the flag first.
      forceRedraw = true;
   }

   private static void drawFrame() {
      Graphics g = BaseScreen.screenGraphics;
      // A flash replaces the frame with white; shake and all other drawing are skipped while it
      // lasts.
      if (flashFrames > 0) {
         flashFrames--;
         g.setColor(0xFFFFFF);
         g.fillRect(0, 0, 240, 320);
      } else {
         int shakeX = 0;
         int shakeY = 0;
         if (shakeFrames > 0) {
            shakeX += GfxUtil.randomRange(-1, 2);
            shakeY += GfxUtil.randomRange(-1, 2);
            shakeFrames--;
         }

         // The whole frame is offset by the jitter until the translation is reset near the end.
         g.translate(shakeX, shakeY);
         drawDone = false;
         if (ImageBank.sideLayer != null) {
            if (showBackground) {
               ImageBank.sideLayer.paintGroup(g, 0, 18, 40, 0);
            }

            // With a side image, every tile is flagged for repaint on each full redraw.
            Tile.repaintAll = 1;
         } else if (showBackground) {
            // plain border around the board area
            g.setColor(0x40A040);
            g.fillRect(0, 0, 240, 40);
            g.fillRect(0, 40, 18, 260);
            g.fillRect(178, 40, 62, 260);
            g.fillRect(0, 300, 240, 260);
         }

         // Corner art index: 0 with both progress bar and gauge, plus 1 without progress and plus
         // 2 without gauge, giving 0 to 3.
         int animIndex = 0;
         if (GameLogic.progressEnabled) {
            animIndex = 0;
         } else {
            animIndex = 1;
         }

         if (GameLogic.gaugeEnabled) {
            animIndex += 0;
         } else {
            animIndex += 2;
         }

         int x = 120;
         int y = 160;
         ImageBank.cornerLayer.paintGroup(g, animIndex, x, y, 0);
         needsRedraw = false;
         drawDone = true;
         offsetX = -2;
         offsetY = 20;
         // Board layers 0 and 1 are each clipped to the 160x260 board at (18, 40), and the clip is
         // restored after each one.
         GfxUtil.pushClip(g);
         g.clipRect(18, 40, 160, 260);
         if (paintBoard) {
            Board.paint(g, 0);
         }

         GfxUtil.popClip(g);
         GfxUtil.pushClip(g);
         g.clipRect(18, 40, 160, 260);
         if (paintBoard) {
            Board.paint(g, 1);
         }

         GfxUtil.popClip(g);
         g.translate(offsetX, offsetY);
         Board.paintBorder(g);
         g.translate(-offsetX, -offsetY);
         ScreenRenderer.drawMeter(g);
         Transition.render(g);
         Loader.drawFrame(g);
         ScreenRenderer.drawLabels(g);
         ScreenRenderer.drawStatusText(g);
         if (!MenuScreen2.isBusy()) {
            ScreenRenderer.drawBanner(g);
         }

         ScreenRenderer.drawGauge(g);
         EntityPool.render(g);
         CursorGame.paint(g);
         ScreenRenderer.drawIntroOverlay(g);
         // Resets the translation to the origin, so the transition effect, popup and menu shading
         // are not shaken.
         g.translate(-g.getTranslateX(), -g.getTranslateY());
         TransitionEffect.render(g);
         Popup.paintPopup(g);
         if (MenuScreen2.isBusy()) {
            // darken the frame with diagonal lines behind the menu
            g.setColor(0);

            // Each line rises 240 pixels across the width, so start rows must run past 560 for the
            // lines to reach the bottom-right corner.
            for (int y1 = 0; y1 < 640; y1 += 2) {
               g.drawLine(0, y1, 240, y1 - 240);
            }
         }

         DebugMenu.drawOverlay();
      }

   }

   /**
    * Sets both redraw flags and a full tile repaint, so the next frame repaints everything.
    */
   public static void requestRedraw() {
      needsRedraw = true;
      forceRedraw = true;
      Tile.repaintAll = 1;
   }

   /**
    * Two frames of jitter, together with a vibration.
    */
   public static void shake() {
      shakeFrames = 2;
      MusicPlayer.vibrate();
   }

   public static void flash() {
      flashFrames = 2;
   }
}
