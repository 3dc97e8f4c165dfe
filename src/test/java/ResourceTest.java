import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class ResourceTest {

   @Test
   public void packedIdsLoadSheetsAndAbsentIdsGiveNull() throws Exception {
      Animation logo = ImageCache.load(0x230000, -1);
      assertNotNull(logo);
      assertTrue(logo.getGroupFrame(0) > 0);
      // the board frame: four groups drawn at (120, 160)
      Animation frame = ImageCache.load(0xD0000, 1);
      assertEquals(16, frame.getFrameWidth(3, 0));
      assertNull(ImageCache.load(0x230009, -1));
      assertNull(ImageCache.load(0x7F0000, -1));
      assertEquals(240, AudioPlayer.loadImage(0x1F0000).getWidth());
   }
}
