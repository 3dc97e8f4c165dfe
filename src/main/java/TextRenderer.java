/*
 * Loads texts for id lookup, replaces placeholders, and measures, wraps and draws text with the
 * font sheet chosen by setFont. A bank entry is read through AudioPlayer.getData and split at its
 * 0 bytes into one of ten slots. A text id carries the slot number in its high 16 bits. Strings
 * become ISO-8859-1 bytes before measuring or wrapping, so each character is one byte for the
 * glyph table. setFont must be called before any measuring, palette or drawing call, because they
 * all use the sheet it stores.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Text banks and text drawing. Texts are found by id: bank = id >>> 16, index = id & 0xFFFF.
 * Drawing goes through the current font sheet of ImageBank.layerCache and its glyph engine.
 */
public final class TextRenderer {

   /** Language of the language-dependent resources, set by LoadingController.applyDisplayConfig. */
   public static int mode;

   /** Character code to glyph index, shared by every font sheet (charToGlyph). */
   public static byte[] font = new byte[256];

   /**
    * Ten slots, so the bank part of an id must be 0 to 9 and that slot must already be loaded.
    */
   private static String[][] banks = new String[10][];
   private static Animation current;

   static {
      // Glyphs run from the space: character 32 + i is glyph i; anything else draws as a space.
      for (int c = 32; c < 256; c++) {
         // For example, 'A' (65) becomes glyph 33. Codes below 32 keep 0, which is the space
         // glyph.
         font[c] = (byte) (c - 32);
      }
   }

   // Reads bank entry packId into slot; the entry holds the texts one after another, each ended
   // by a 0 byte.
   public static void loadTextBank(int packId, int slot) {
      byte[] d = AudioPlayer.getData(packId);
      if (d == null) {
         DebugLog.reportError("text bank not found: " + Integer.toHexString(packId));
         return;
      }
      // The first pass counts the terminators to size the array, and the second pass cuts the
      // texts. Bytes after the last 0 are dropped, so "ab\0cd" gives the single text "ab".
      int count = 0;
      for (int i = 0; i < d.length; i++) {
         if (d[i] == 0) {
            count++;
         }
      }
      String[] texts = new String[count];
      int start = 0;
      int n = 0;
      for (int i = 0; i < d.length; i++) {
         if (d[i] == 0) {
            texts[n++] = toText(d, start, i - start);
            start = i + 1;
         }
      }
      // This replaces whatever the slot held. If the entry is missing, the old bank stays in
      // place.
      banks[slot] = texts;
   }

   public static void releaseTextBank(int slot) {
      banks[slot] = null;
   }

   public static String getText(int id) {
      // For example, id 0x20005 reads bank 2, index 5. An unknown id returns an empty string after
      // being reported.
      String[] bank = banks[id >>> 16];
      int index = id & 0xFFFF;
      if (bank == null || index >= bank.length) {
         DebugLog.reportError("text not found: " + Integer.toHexString(id));
         return "";
      }
      return bank[index];
   }

   // Replaces every occurrence of key.
   public static String substitute(String text, String key, String value) {
      int at = text.indexOf(key);
      while (at >= 0) {
         text = text.substring(0, at) + value + text.substring(at + key.length());
         // The search resumes after the inserted value, so a value that contains the key, such as
         // "%s" into "%s%s", cannot loop forever.
         at = text.indexOf(key, at + value.length());
      }
      return text;
   }

   public static void setFont(int n) {
      current = ImageBank.layerCache[n];
   }

   public static void setPalette(int page) {
      current.setCurrentImage(page);
   }

   public static int getLineHeight() {
      return current.getFirstHeight();
   }

   public static int getLineSpacing() {
      return current.lineSpacing;
   }

   public static void advanceLine(int spacing) {
      current.lineSpacing = spacing;
   }

   public static int measureText(String text) {
      // The width comes back through the static Animation.maxLineWidth, not through a return
      // value.
      current.measureText(toBytes(text));
      return Animation.maxLineWidth;
   }

   public static int measureLines(String[] lines) {
      int width = 0;
      for (int i = 0; i < lines.length; i++) {
         width = Math.max(width, measureText(lines[i]));
      }
      return width;
   }

   public static void drawText(Graphics g, String text, int x, int y, int anchor) {
      current.paintText(g, text, x, y, anchor);
   }

   public static void drawText(Graphics g, int id, int x, int y, int anchor) {
      drawText(g, getText(id), x, y, anchor);
   }

   public static int countLines(String text, int width) {
      // Element 0 of the wrap result is the line count. wrap reads element 2i+1 as the end offset
      // of line i.
      return current.wrapText(toBytes(text), width)[0];
   }

   public static String[] wrap(String text, int width) {
      byte[] d = toBytes(text);
      short[] breaks = current.wrapText(d, width);
      String[] lines = new String[breaks[0]];
      int start = 0;
      for (int i = 0; i < lines.length; i++) {
         int end = breaks[i * 2 + 1];
         // A newline at the start of a line is skipped, and Math.max keeps the length at zero or
         // more before trim removes edge spaces.
         if (start < d.length && d[start] == '\n') {
            start++;
         }
         lines[i] = toText(d, start, Math.max(0, end - start)).trim();
         start = end;
      }
      return lines;
   }

   public static void drawLines(Graphics g, String[] lines, int x, int y, int anchor) {
      drawLines(g, lines, x, y, anchor, 0, lines.length);
   }

   // Draws count lines from first on; the vertical anchor places the whole block.
   public static void drawLines(Graphics g, String[] lines, int x, int y, int anchor, int first, int count) {
      int step = getLineHeight() + getLineSpacing();
      // count is clipped so the loop never reads past the end of lines.
      count = Math.min(count, lines.length - first);
      // For example, 3 lines with height 10 and spacing 2 give a step of 12. Anchored at the
      // bottom at y 100, the first line's top is at 64; centred, it is at 82.
      if ((anchor & Graphics.BOTTOM) != 0) {
         y -= step * count;
         anchor = anchor & ~Graphics.BOTTOM | Graphics.TOP;
      } else if ((anchor & Graphics.VCENTER) != 0) {
         y -= step * count >> 1;
         anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
      }
      for (int i = 0; i < count; i++) {
         drawText(g, lines[first + i], x, y + i * step, anchor);
      }
   }

   public static void drawWrapped(Graphics g, String text, int x, int y, int width, int anchor) {
      drawLines(g, wrap(text, width), x, y, anchor);
   }

   public static void drawWrapped(Graphics g, int id, int x, int y, int width, int anchor) {
      drawWrapped(g, getText(id), x, y, width, anchor);
   }

   private static byte[] toBytes(String text) {
      try {
         // ISO-8859-1 maps each character to a single byte. If that encoding is unsupported, the
         // platform default is used.
         return text.getBytes("ISO8859_1");
      } catch (Exception e) {
         return text.getBytes();
      }
   }

   private static String toText(byte[] d, int start, int length) {
      try {
         return new String(d, start, length, "ISO8859_1");
      } catch (Exception e) {
         return new String(d, start, length);
      }
   }
}
