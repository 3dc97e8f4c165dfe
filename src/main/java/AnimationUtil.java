import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation of a sheet from a small state buffer: [0] animation, [1] frame, [2] ticks
 * spent in the frame, [3] 1 once the end was reached.
 */
public final class AnimationUtil {

   public static byte[] createState() {
      return new byte[4];
   }

   public static void setState(byte[] state, int anim) {
      state[0] = (byte) anim;
      state[1] = 0;
      state[2] = 0;
      state[3] = 0;
   }

   public static int getState(byte[] state) {
      // The & 0xFF reads the byte as 0..255, so animations and frames up to 255 fit.
      return state[0] & 0xFF;
   }

   public static int frame(byte[] state) {
      return state[1] & 0xFF;
   }

   public static boolean isDone(byte[] state) {
      return state[3] != 0;
   }

   // One tick: a frame lasts the time byte the sheet gives it; after the last frame the
   // animation stays on it, or starts again when loop is set.
   public static void updateFrame(Animation sheet, byte[] state, boolean loop) {
      int anim = state[0] & 0xFF;
      int frame = state[1] & 0xFF;
      int ticks = (state[2] & 0xFF) + 1;
      // A frame time of 0 or 1 advances the frame on every tick.
      if (ticks >= sheet.getFrameIndex(anim, frame)) {
         ticks = 0;
         if (++frame >= sheet.getGroupFrame(anim)) {
            // Once set, the done flag stays set even while looping. Only setState clears it.
            state[3] = 1;
            // Without loop, the frame steps back and stays on the last one.
            frame = loop ? 0 : frame - 1;
         }
      }
      state[1] = (byte) frame;
      state[2] = (byte) ticks;
   }

   public static void drawAnimation(Graphics g, Animation sheet, byte[] state, int x, int y, int transform) {
      sheet.paintCell(g, state[0] & 0xFF, state[1] & 0xFF, x, y, transform);
   }
}
