/*
 * Plays full-screen ray and bar animations, optionally with the level image drawn over them, as a
 * frame-counted state machine. start, startSpin or startFlash set the pattern, origin and colors
 * and mark the effect active. render is then called every frame and dispatches to one draw method
 * by pattern; each draw method advances frame and clears active on its last frame. A key press
 * after frame 22, or a full gauge release, ends the effect early through stop. The static fields
 * hold the state of a single running effect.
 */
import javax.microedition.lcdui.Graphics;

public final class TransitionEffect extends BaseScreen {
   private static boolean active = false;
   private static int imageRes;
   private static int originX;
   private static int originY;
   private static int offsetY;
   private static int scroll;
   private static int frame;
   private static int pattern;
   /**
    * Last pattern chosen by mode -1; it stays -1 until the first random pick.
    */
   private static int patternIndex = -1;
   /**
    * Pairs of bars still to be launched by drawFallingBars.
    */
   private static int remaining;
   private static int baseColor;
   private static int bgColor;
   private static int[] colors;
   private static int[] ys;
   private static int[] xs;
   private static int[] velocities;
   /**
    * Four rows of eight ray angles in degrees, passed to GfxUtil.sin and cos; rows 1 and 2 are
    * equal and differ only in how they are drawn.
    */
   private static final int[][] patterns = new int[][]{{0, 100, 260, 20, 150, 180, 80, 290}, {20, 200, 70, 250, 110, 290, 160, 340}, {20, 200, 70, 250, 110, 290, 160, 340}, {20, 70, 110, 160, 200, 250, 290, 340}};

   public static void reset() {
      imageRes = -1;
      active = false;
   }

   public static boolean isActive() {
      return active;
   }

   /**
    * Mode -1 cycles through patterns 0 to 3, starting from a random one; modes 0 to 3 pick the
    * pattern directly. Pattern 4, drawSpin, is started by startSpin.
    */
   public static void start(int image, int mode, int color) {
      // prepare resets the counters only when nothing is running, so starting again mid-effect
      // continues from the current frame.
      prepare();
      originX = 98;
      originY = 125;
      imageRes = image;
      Popup.showPopup(3);
      if (mode == -1) {
         if (patternIndex == -1) {
            // The random pick is stepped once more, so the first pattern used is (pick + 1) mod 4.
            patternIndex = GfxUtil.randomRange(0, 5);
         }

         patternIndex = (patternIndex + 1) % 4;
         mode = patternIndex;
      }

      pattern = mode;
      // A color outside 0 to 4 keeps the previous baseColor.
      switch(color) {
      case 0:
         baseColor = 255;
         break;
      case 1:
         baseColor = '\uff00';
         break;
      case 2:
         baseColor = 16711680;
         break;
      case 3:
         baseColor = 16776960;
         break;
      case 4:
         baseColor = 0;
      }

      bgColor = 16777215;
      colors = new int[patterns[pattern].length];
      // Rays come in pairs that share one blend weight, stepping 100, 60, 30 and 0 from the first
      // pair to the last.
      colors[0] = GfxUtil.blendColor(baseColor, bgColor, 100);
      colors[1] = GfxUtil.blendColor(baseColor, bgColor, 100);
      colors[2] = GfxUtil.blendColor(baseColor, bgColor, 60);
      colors[3] = GfxUtil.blendColor(baseColor, bgColor, 60);
      colors[4] = GfxUtil.blendColor(baseColor, bgColor, 30);
      colors[5] = GfxUtil.blendColor(baseColor, bgColor, 30);
      colors[6] = GfxUtil.blendColor(baseColor, bgColor, 0);
      colors[7] = GfxUtil.blendColor(baseColor, bgColor, 0);
   }

   /**
    * Clears imageRes, which start sets again right after.
    */
   private static void prepare() {
      if (!active) {
         active = true;
         imageRes = -1;
         frame = 0;
         scroll = 0;
         offsetY = 0;
      }
   }

   /**
    * Pattern 0: the rays rotate 9 degrees per frame and grow by 9 through frame 16, to 153. They
    * hold until frame 32 and then shrink by 13 per frame from frame 33, reaching 0 at frame 44,
    * the last frame the image is drawn. The effect ends at frame 48.
    */
   private static void drawSlideDown(Graphics g) {
      for(int i = 0; i < patterns[pattern].length; ++i) {
         drawSegment(g, originX, originY, patterns[pattern][i] + scroll, offsetY, colors[i], false, 5);
      }

      scroll += 9;
      if (frame <= 16) {
         if (imageRes >= 0) {
            ImageBank.levelLayer.paintGroup(g, 0, originX, originY, 0);
         }

         offsetY += 9;
      } else if (frame <= 32) {
         if (imageRes >= 0) {
            ImageBank.levelLayer.paintGroup(g, 0, originX, originY, 0);
         }
      } else if (frame <= 48) {
         if (frame <= 44 && imageRes >= 0) {
            ImageBank.levelLayer.paintGroup(g, 0, originX, originY, 0);
         }

         offsetY -= 13;
         if (offsetY < 0) {
            offsetY = 0;
         }
      }

      if (frame >= 48) {
         active = false;
         imageRes = -1;
      }

      ++frame;
   }

   /**
    * Pattern 1 in three stages: the still rays grow by 13 per frame through frame 16, the fan
    * turns them into horizontal bars through frame 27, and the bars fly apart until frame 38.
    */
   private static void drawFallingBars(Graphics g) {
      if (frame <= 16) {
         for(int i = 0; i < patterns[pattern].length; ++i) {
            drawSegment(g, originX, originY, patterns[pattern][i], offsetY, colors[i], false, 5);
         }

         if (imageRes >= 0) {
            ImageBank.levelLayer.paintGroup(g, 0, originX, originY, 0);
         }

         offsetY += 13;
      } else if (frame <= 27) {
         drawFan(g, originX, originY);
         if (imageRes >= 0) {
            ImageBank.levelLayer.paintGroup(g, 0, originX, originY, 0);
         }

         scroll += 9;
         if (frame == 27) {
            // Set up once, on the last fan frame, for the flying stage: four pairs, all starting
            // at originY.
            remaining = patterns[pattern].length >> 1;
            velocities = new int[patterns[pattern].length];
            ys = new int[patterns[pattern].length];

            for(int i = 0; i < ys.length; ++i) {
               ys[i] = originY;
            }
         }
      } else if (frame <= 38) {
         if (remaining > 0) {
            // One pair is released per frame from the front: with remaining at 4, bars 0 and 1 get
            // -20 and 20, then bars 2 and 3, until all four pairs move.
            velocities[velocities.length - (remaining << 1)] = -20;
            velocities[velocities.length - (remaining << 1) + 1] = 20;
            --remaining;
         }

         for(int i = 0; i < patterns[pattern].length; ++i) {
            ys[i] += velocities[i];
            // Bars are drawn only while on screen, as 240 by 5 strips.
            if (ys[i] >= 0 && ys[i] < 320) {
               g.setColor(colors[i]);
               g.fillRect(0, ys[i], 240, 5);
            }
         }
      }

      if (frame >= 38) {
         active = false;
         imageRes = -1;
      }

      ++frame;
   }

   /**
    * Patterns 2 and 3: with eight rays s is 15/8 = 1, so the drawn range [a, b) gains one ray per
    * frame up to frame 8, then loses one from the front and is empty from frame 16. The effect
    * ends at frame 20, and dir reverses the color order.
    */
   private static void drawSweep(Graphics g, boolean dir) {
      int n = patterns[pattern].length;
      int s = 15 / n;
      int a = Math.max(0, frame / s - n);
      int b = Math.min(frame / s, n);

      for(int i = a; i < b; ++i) {
         drawSegment(g, originX, originY, patterns[pattern][i], 320, dir ? colors[colors.length - i - 1] : colors[i], false, 5);
      }

      if (imageRes >= 0) {
         ImageBank.levelLayer.paintGroup(g, 0, originX, originY, 0);
      }

      if (frame >= 20) {
         active = false;
         imageRes = -1;
      }

      ++frame;
   }

   /**
    * When offsetY is 20 or less every angle stays 0, so all rays are drawn as bars right of x.
    * Otherwise, with pattern 1, ray 20 gives 20 - scroll and clamps to 0 at scroll 27, ray 110
    * rises to 180, and ray 340 passes 360 and becomes 0.
    */
   private static void drawFan(Graphics g, int x, int y) {
      for(int i = 0; i < patterns[pattern].length; ++i) {
         int a = 0;
         if (offsetY > 20) {
            // Each ray turns towards the nearest horizontal and stops there.
            if (patterns[pattern][i] >= 0 && patterns[pattern][i] <= 90) {
               a = (patterns[pattern][i] - scroll) % 360;
               if (a < 0) {
                  a = 0;
               }
            } else if (patterns[pattern][i] >= 180 && patterns[pattern][i] <= 270) {
               a = (patterns[pattern][i] - scroll) % 360;
               if (a < 180) {
                  a = 180;
               }
            } else if (patterns[pattern][i] >= 90 && patterns[pattern][i] <= 180) {
               a = patterns[pattern][i] + scroll;
               a = a > 180 ? 180 : a % 360;
            } else if (patterns[pattern][i] >= 270 && patterns[pattern][i] <= 360) {
               a = patterns[pattern][i] + scroll;
               a = a > 360 ? 0 : a % 360;
            }
         }

         // Angles 0 and 180 are drawn as 5-pixel horizontal bars, from x to the right edge or from
         // the left edge to x, instead of as triangles.
         if (a == 0) {
            g.setColor(colors[i]);
            g.fillRect(x, y, 240 - x, 5);
         } else if (a == 180) {
            g.setColor(colors[i]);
            g.fillRect(0, y, x, 5);
         } else {
            drawSegment(g, x, y, a, offsetY, colors[i], false, 5);
         }
      }

   }

   /**
    * Fills a thin triangle from (x, y) to the two points at distance r along angles a and a +
    * offset; GfxUtil.sin and cos results are divided by 1000. With clip, an endpoint below 0 moves
    * to margin and one past 240 or 320 moves to that limit minus margin.
    */
   private static void drawSegment(Graphics g, int x, int y, int a, int r, int color, boolean clip, int offset) {
      int x2 = x + r * GfxUtil.sin(a) / 1000;
      int y2 = y + r * GfxUtil.cos(a) / 1000;
      int x3 = x + r * GfxUtil.sin(a + offset) / 1000;
      int y3 = y + r * GfxUtil.cos(a + offset) / 1000;
      if (clip) {
         int margin = 5;
         int MAX_X = 240;
         int MAX_Y = 320;
         int cx = x2 < 0 ? margin : x2;
         int nx = x3 < 0 ? margin : x3;
         int cy = y2 < 0 ? margin : y2;
         int ny = y3 < 0 ? margin : y3;
         cx = cx > MAX_X ? MAX_X - margin : cx;
         nx = nx > MAX_X ? MAX_X - margin : nx;
         cy = cy > MAX_Y ? MAX_Y - margin : cy;
         ny = ny > MAX_Y ? MAX_Y - margin : ny;
         x2 = cx;
         x3 = nx;
         y2 = cy;
         y3 = ny;
      }

      g.setColor(color);
      g.fillTriangle(x, y, x2, y2, x3, y3);
   }

   public static void render(Graphics g) {
      if (active) {
         switch(pattern) {
         case 0:
            drawSlideDown(g);
            break;
         case 1:
            drawFallingBars(g);
            break;
         case 2:
            drawSweep(g, false);
            break;
         case 3:
            drawSweep(g, true);
            break;
         case 4:
            drawSpin(g);
         }

         // frame has already been advanced by the draw method above, so this check starts on the
         // draw call made at frame 22.
         if (frame > 22 && Input.isPressed(16777215)) {
            stop();
            return;
         }

         // With the gauge full and triggered and no tutorial step running, this key ends the
         // effect and releases the gauge.
         if (GameLogic.gaugeTriggered && GameLogic.gauge == 100 && Input.isPressed(65536) && GameLogic.tutorialStep == -1) {
            stop();
            GameLogic.releaseGauge();
         }
      }

   }

   /**
    * Unlike the end reached inside each draw method, this also resets Popup.activeKind.
    */
   private static void stop() {
      active = false;
      imageRes = -1;
      Popup.activeKind = -1;
   }

   /**
    * Sets every field directly instead of through prepare, so it always restarts from frame 0 with
    * origin (98, 90) and pattern 4. A pageIndex outside 0 to 3 keeps the previous baseColor.
    */
   public static void startSpin() {
      active = true;
      imageRes = -1;
      frame = 0;
      scroll = 0;
      offsetY = 0;
      originX = 98;
      originY = 90;
      pattern = 4;
      switch(ImageBank.pageIndex) {
      case 0:
         baseColor = 2237183;
         break;
      case 1:
         baseColor = 2293538;
         break;
      case 2:
         baseColor = 16720418;
         break;
      case 3:
         baseColor = 16776994;
      }

      bgColor = 16777215;
      colors = new int[6];

      for(int i = 0; i < 6; i += 2) {
         // Three pairs blended with weights 0, 33 and 66, from i / 2 * 100 / 3 for i = 0, 2 and 4.
         colors[i] = GfxUtil.blendColor(baseColor, bgColor, i / 2 * 100 / 3);
         colors[i + 1] = colors[i];
      }

      remaining = 3;
      // New arrays start at zero, so the bars have no velocity and only the assignments in
      // drawSpin move them.
      velocities = new int[6];
      xs = new int[6];
      ys = new int[6];

      for(int i = 0; i < 6; ++i) {
         ys[i] = originY;
      }

   }

   /**
    * Pattern 4, ending at frame 47: bars 0 and 1 stay on originY, while the pairs 2-3 and 4-5 use
    * spreads 10 and 21. Frames 0 to 11 scale the spread by cos(frame * 90 / 11), frames 12 to 36
    * scale it by 300 plus a cos-based term in thousandths, and frames 37 to 47 slide the bars
    * sideways.
    */
   private static void drawSpin(Graphics g) {
      int n = colors.length;

      for(int i = 0; i < n; ++i) {
         ys[i] += velocities[i];
         g.setColor(colors[i]);
         g.fillRect(xs[i], ys[i], 240, 3);
      }

      if (frame == 1) {
         Tile.speedStep = 5;
      } else if (frame == 10) {
         Tile.speedStep = 3;
      } else if (frame == 20 || frame == 30 || frame == 35) {
         Tile.speedStep = 2;
      }

      int x;
      if (frame <= 11) {
         x = 10;

         for(int i = 1; i < n >> 1; ++i) {
            int d = x * GfxUtil.cos(frame * 90 / 11) / 1000;
            ys[i * 2] = originY + d;
            ys[i * 2 + 1] = originY - d;
            x += 10 + i;
         }
      } else {
         int d;
         int j;
         if (frame <= 36) {
            j = frame - 11;
            d = 300 + Math.abs(GfxUtil.cos(15 * j + 90)) * 600 / 1000;
            x = 10;

            for(int i = 1; i < n >> 1; ++i) {
               int offset = x * d / 1000;
               ys[i * 2] = originY + offset;
               ys[i * 2 + 1] = originY - offset;
               x += 10 + i;
            }
         } else if (frame <= 47) {
            j = frame - 36;
            // The slide distance grows linearly to 240 at frame 47; at j = 1 it is 24000 / 11 /
            // 100 = 21.
            d = 240 * j * 100 / 11 / 100;
            int d2 = -1;
            xs[0] = d;

            for(int i = 0; i < n; ++i) {
               // d2 flips sign on even indices only, giving xs of d, d, -d, -d, d, d, so the pairs
               // slide alternately right and left.
               d2 = (i % 2 == 0 ? -1 : 1) * d2;
               xs[i] = d * d2;
            }
         }
      }

      if (frame >= 47) {
         active = false;
         imageRes = -1;
      }

      ++frame;
   }

   /**
    * Starts the same slide-down rays as pattern 0 at a given point with a fixed color; unlike
    * start, it shows no popup and does not set imageRes.
    */
   public static void startFlash(int x, int y) {
      prepare();
      originX = x;
      originY = y;
      pattern = 0;
      baseColor = 16776960;
      bgColor = 16777215;
      colors = new int[patterns[pattern].length];
      colors[0] = GfxUtil.blendColor(baseColor, bgColor, 100);
      colors[1] = GfxUtil.blendColor(baseColor, bgColor, 100);
      colors[2] = GfxUtil.blendColor(baseColor, bgColor, 60);
      colors[3] = GfxUtil.blendColor(baseColor, bgColor, 60);
      colors[4] = GfxUtil.blendColor(baseColor, bgColor, 30);
      colors[5] = GfxUtil.blendColor(baseColor, bgColor, 30);
      colors[6] = GfxUtil.blendColor(baseColor, bgColor, 0);
      colors[7] = GfxUtil.blendColor(baseColor, bgColor, 0);
   }
}
