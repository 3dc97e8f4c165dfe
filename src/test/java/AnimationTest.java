/*
 * Checks animation timing and the fixed-point trig helpers inside the running phone. One test sums
 * the per-frame values of group 0 and steps a one-shot state and a looping state by exactly that
 * many updates. The other checks that sine and cosine are scaled by 1000.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class AnimationTest {

   @Test
   public void anAnimationEndsAfterItsFrameTimesOrLoops() throws Exception {
      Animation sheet = ImageCache.load(0x230000, -1);
      // total is the sum of group 0's per-frame values, taken as update counts, so the one-shot
      // state must finish on its last update and not one earlier.
      int total = 0;
      for (int f = 0; f < sheet.getGroupFrame(0); f++) {
         total += sheet.getFrameIndex(0, f);
      }
      byte[] once = AnimationUtil.createState();
      byte[] loop = AnimationUtil.createState();
      AnimationUtil.setState(once, 0);
      AnimationUtil.setState(loop, 0);
      for (int t = 0; t < total - 1; t++) {
         AnimationUtil.updateFrame(sheet, once, false);
      }
      assertFalse(AnimationUtil.isDone(once));
      AnimationUtil.updateFrame(sheet, once, false);
      assertTrue(AnimationUtil.isDone(once));
      // Once done, a one-shot animation stays on its last frame.
      assertEquals(sheet.getGroupFrame(0) - 1, AnimationUtil.frame(once));
      for (int t = 0; t < total; t++) {
         AnimationUtil.updateFrame(sheet, loop, true);
      }
      assertTrue(AnimationUtil.isDone(loop));
      // After one full pass a looping state reports done but has wrapped back to frame 0.
      assertEquals(0, AnimationUtil.frame(loop));
   }

   @Test
   public void sineAndCosineOfAnAngleInDegrees() throws Exception {
      // Results are scaled by 1000: sin 30° = 0.5 gives 500, and sin 210° = -0.5 gives -500.
      assertEquals(500, GfxUtil.sin(30));
      assertEquals(-500, GfxUtil.sin(210));
      assertEquals(500, GfxUtil.cos(60));
   }
}
