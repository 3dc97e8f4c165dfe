/*
 * Holds the MIDlet-wide static state and the main loop. startLoop shows the canvas and starts a
 * thread on it. runLoop repaints about every 45 ms until stopLoop clears looping. renderFrame
 * receives each frame's Graphics, updates timing, runs the current screen's state handler and then
 * ages the key state. Key events become bit flags gathered in Input.pressed and Input.released
 * between frames; renderFrame folds them into Input.held and clears them after the frame, so a
 * press stays in Input.pressed for a single frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class BaseScreen {

   public static GloftBLST midlet;
   public static Canvas canvas;
   public static boolean running;
   public static boolean paused;
   public static boolean looping;
   public static long currentTime;
   public static long frameDelta;
   public static long totalTime;
   public static long frameStart;
   public static int frameCount;
   public static int fps;
   public static long fpsWindowStart;
   /**
    * Length in milliseconds of the window over which fps is sampled.
    */
   public static long fpsWindow = 2000L;
   public static long lastFrameTime;
   public static boolean showFps;
   public static boolean inputLocked;
   public static int updateCount;
   public static Graphics screenGraphics;

   public static void setCanvas(Canvas c) {
      canvas = c;
   }

   /**
    * Once running is set, further calls do nothing.
    */
   public static void startLoop() {
      if (running) {
         return;
      }

      running = true;
      looping = true;
      fpsWindowStart = System.currentTimeMillis();
      lastFrameTime = System.currentTimeMillis();
      GameStateMachine.goToTitle();
      Display.getDisplay(midlet).setCurrent(canvas);
      // The canvas must implement Runnable, or this cast throws.
      Thread thread = new Thread((Runnable)canvas);
      thread.start();
   }

   public static void pause() {
      paused = true;
      MusicPlayer.pausePlayback();
   }

   public static void pauseGame() {
      pause();
   }

   public static void onResume() {
      // Music resumes only on screen 4; other screens stay silent until they start it.
      if (Navigator.currentScreen() == 4) {
         MusicPlayer.resumePlayback();
      }
   }

   public static void runLoop() {
      while (looping) {
         long loopStart = System.currentTimeMillis();
         canvas.repaint();
         canvas.serviceRepaints();
         // aim for roughly 45 ms per frame
         long sleepTime = Math.max(0L, 45L - (System.currentTimeMillis() - loopStart));
         if (sleepTime >= 0L) {
            try {
               Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
            }
         }
      }

      // After stopLoop ends the loop, the display is cleared and the MIDlet is destroyed on this
      // thread.
      Display.getDisplay(midlet).setCurrent(null);
      midlet.destroyApp(true);
   }

   public static void renderFrame(Graphics g) {
      currentTime = System.currentTimeMillis();
      frameDelta = currentTime - lastFrameTime;
      lastFrameTime = currentTime;
      totalTime += frameDelta;
      screenGraphics = g;
      // Drawing is limited to the 240x320 screen.
      screenGraphics.setClip(0, 0, 240, 320);

      // Keys pressed since the last frame count as held from this frame on.
      Input.held = Input.held | Input.pressed;
      frameStart = System.currentTimeMillis();

      try {
         // While the debug log is being drawn, the game state is not advanced.
         if (!DebugLog.drawLog()) {
            GameStateMachine.handleState(Navigator.currentScreen(), 1);
            updateCount++;
         }
      } catch (Exception e) {
         DebugLog.logException(e);
         DebugLog.showLog();
      } catch (OutOfMemoryError e) {
         DebugLog.log("WOOPS! OUT OF MEMORY!");
         DebugLog.logError(e);
         DebugLog.showLog();
      } catch (Error e) {
         DebugLog.logError(e);
         DebugLog.showLog();
      }

      if (showFps) {
         int x = 194;
         int y = 8;
         int w = 36;
         int h = 24;
         screenGraphics.setColor(0);
         screenGraphics.fillRect(x, y, w, h);
         screenGraphics.setColor(0xFFFFFF);
         screenGraphics.drawRect(x, y, w, h);
         screenGraphics.setColor(0xff00);
         screenGraphics.drawString("" + fps, x + 4, y + 4, 0);
      }

      // Released keys stop counting as held, and pressed and released are cleared so that each
      // event is seen once.
      Input.held &= ~Input.released;
      Input.pressed = 0;
      Input.released = 0;
      // After more than 4 frames without a press, lastKey is cleared, so a later press of the same
      // key is no longer matched against it.
      Input.repeatTimer++;
      if (Input.repeatTimer == 4) {
      } else if (Input.repeatTimer > 4) {
         Input.lastKey = 0;
      }

      try {
         Thread.sleep(10L);
      } catch (Exception e) {
      }

      frameCount++;

      long fpsWindowEnd = currentTime - fpsWindowStart;
      if (fpsWindowEnd > fpsWindow) {
         // Frames times 10000 over the elapsed milliseconds gives ten times the frame rate: 45
         // frames in 2000 ms give 225.
         fps = (int)(frameCount * 10000 / fpsWindowEnd);
         frameCount = 0;
         fpsWindowStart = currentTime;
      }
   }

   public static int keyCodeToFlag(int code) {
      // The sign is dropped, so negative and positive codes map alike; 48-57, 35 and 42 are the
      // MIDP number, pound and star key codes. Unknown codes are logged and return 0, which sets
      // no flag; for example, -5 maps to 131072.
      int code2 = Math.abs(code);
      int flag = 0;
      switch (code2) {
         case 1:
            flag = 2;
            break;
         case 2:
            flag = 4;
            break;
         case 3:
            flag = 8;
            break;
         case 4:
            flag = 16;
            break;
         case 5:
            flag = 131072;
            break;
         case 6:
            flag = 262144;
            break;
         case 7:
            flag = 524288;
            break;
         case 35:
            flag = 32768;
            break;
         case 42:
            flag = 65536;
            break;
         case 48:
            flag = 32;
            break;
         case 49:
            flag = 64;
            break;
         case 50:
            flag = 128;
            break;
         case 51:
            flag = 256;
            break;
         case 52:
            flag = 512;
            break;
         case 53:
            flag = 1024;
            break;
         case 54:
            flag = 2048;
            break;
         case 55:
            flag = 4096;
            break;
         case 56:
            flag = 8192;
            break;
         case 57:
            flag = 16384;
            break;
         default:
            DebugLog.log("Unknown key code:" + code2);
      }
      return flag;
   }

   public static void onKeyPressed(int keyCode) {
      int flag = keyCodeToFlag(keyCode);
      // Pressing the same key again while Input.isRepeatWindow() holds clears lastKey instead of
      // setting it.
      Input.lastKey = Input.lastKey == flag && Input.isRepeatWindow() ? 0 : flag;
      Input.repeatTimer = 0;
      Input.pressed |= flag;
   }

   public static void onKeyReleased(int keyCode) {
      // Releases are gathered until renderFrame removes them from the held keys.
      Input.released |= keyCodeToFlag(keyCode);
   }

   public static void stopLoop() {
      looping = false;
   }
}
