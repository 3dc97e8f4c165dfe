/*
 * Checks TextRenderer's text lookup and wrapping: ids give non-empty text, substitute replaces its
 * placeholder, and wrapped lines never measure wider than the width asked for.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class TextTest {

   @Test
   public void textsComeByIdFromTheirBanks() throws Exception {
      String menu = TextRenderer.getText(11);
      // An id with bits set above the low 16, expected to give text different from id 11.
      String stage = TextRenderer.getText(0x20008);
      assertFalse(menu.length() == 0);
      assertFalse(menu.equals(stage));
      // Substituting "2500" for "%1" must leave no "%1" behind and put "2500" in its place.
      assertEquals(-1, TextRenderer.substitute(TextRenderer.getText(113), "%1", "2500").indexOf("%1"));
      assertTrue(TextRenderer.substitute(TextRenderer.getText(113), "%1", "2500").indexOf("2500") >= 0);
   }

   @Test
   public void wrappedLinesFitTheWidth() throws Exception {
      TextRenderer.setFont(0);
      String text = "one two three four five six seven eight nine ten eleven twelve";
      String[] lines = TextRenderer.wrap(text, 60);
      assertTrue(lines.length > 1);
      for (int i = 0; i < lines.length; i++) {
         assertTrue(lines[i], TextRenderer.measureText(lines[i]) <= 60);
      }
      // glyphs that carry an x offset widen a line as much in the wrap as in the drawing
      synchronized (BaseScreen.canvas) {
         Animation font = ImageBank.layerCache[0];
         short[] plain = font.offsetX;
         // A fresh array replaces offsetX, and the finally block puts the original reference back,
         // so the shared font is unchanged even if an assertion fails.
         font.offsetX = new short[plain.length];
         // Index 0 keeps offset 0, and every other glyph gets 2.
         for (int i = 1; i < plain.length; i++) {
            font.offsetX[i] = 2;
         }
         try {
            lines = TextRenderer.wrap(text, 60);
            for (int i = 0; i < lines.length; i++) {
               assertTrue(lines[i], TextRenderer.measureText(lines[i]) <= 60);
            }
         } finally {
            font.offsetX = plain;
         }
      }
   }
}
