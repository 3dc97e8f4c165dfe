/*
 * Shows a results screen for the current stage with its text and score and, when Sound.awardsGold
 * holds, the level found by Trophies.findGold with an animated image and a message. init loads
 * data and layers, sets phase to -22 and picks the gold level. update is then called every frame:
 * it counts phase up to 0, runs the slide while step goes to 15, and counts phase on to 44, after
 * which a prompt blinks and a key press leaves for screen 13.
 */
import javax.microedition.lcdui.Graphics;

public final class LoadingScreen extends BaseScreen {
   public static int phase;
   public static int step;
   public static Level level;
   public static int posX;
   public static int posY;

   public static void init() {
      LoadingController.initGameData();
      ImageBank.loadBorderLayer();
      ImageBank.loadPlayerLayers();
      // Negative phase is a lead-in of 22 frames in which only the grid layer is drawn.
      phase = -22;
      step = 0;
      level = null;
      if (Sound.awardsGold(GameLogic.stage)) {
         level = Trophies.findGold(GameLogic.stage);
         ImageBank.loadItemLayer(Trophies.indexOf(level), 1);
         level.trigger();
         Achievements.save(4);
      }

   }

   public static void update() {
      if (phase >= 0 && step == 0) {
         // Without a gold level, step jumps straight to 15, so the slide is skipped and the item
         // reaches its final spot in one frame.
         step = level != null ? step + 1 : 15;
         if (level != null) {
            TransitionEffect.start(Trophies.indexOf(level), 0, 4);
         }
      }

      if (phase >= 0 && step <= 15) {
         if (!TransitionEffect.isActive()) {
            // While the effect runs, the item is held at its start; afterwards it moves linearly
            // over 15 steps. At step 5 posX = 98 - 390/15 = 72 and posY = 125 + 250/15 = 141; step
            // 15 gives 20 and 175.
            posX = 98 + -78 * step / 15;
            posY = 125 + 50 * step / 15;
            ++step;
         } else {
            posX = 98;
            posY = 125;
         }
      } else {
         // phase does not advance during the slide, so the 44-frame wait for the prompt starts
         // only once step passes 15.
         ++phase;
      }

      if (phase >= 44 && Input.isPressed(132096)) {
         Navigator.goTo(13);
         // The layers are dropped only on leaving, because draw still uses them.
         ImageBank.gridLayer = null;
         level = null;
         ImageBank.levelLayer = null;
      } else {
         draw(BaseScreen.screenGraphics);
      }

   }

   private static void draw(Graphics g) {
      GfxUtil.fillScreen(g, 0);
      ImageBank.gridLayer.paintGroup(g, 0, 120, 160, 0);
      if (phase >= 0) {
         TextRenderer.setFont(1);
         TextRenderer.setPalette(0);
         String s = TextRenderer.getText(131096 + GameLogic.stage);
         s = TextRenderer.substitute(s, "%1", NameEntry.text);
         TextRenderer.drawWrapped(g, s, 120, 70, 232, 17);
         TextRenderer.drawText(g, TextRenderer.getText(37) + ": " + GameLogic.score, 5, 210, 20);
         if (level != null) {
            if (TransitionEffect.isActive()) {
               TransitionEffect.render(g);
            } else {
               ImageBank.levelLayer.paintGroup(g, 0, posX, posY + 80, 0);
               if (step >= 15) {
                  s = TextRenderer.getText(136);
                  s = TextRenderer.substitute(s, "%1", NameEntry.text);
                  // The wrap width is the space left to the right of the item; at posX 20 it is
                  // 182.
                  TextRenderer.drawWrapped(g, s, posX + 30, posY + 80, 240 - posX - 38, 6);
               }
            }
         }

         if (phase >= 44) {
            ScreenRenderer.drawBlinkPrompt(false);
         }
      }

   }
}
