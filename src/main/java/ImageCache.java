/**
 * Builds sprite sheets from the packed resources.
 */
public final class ImageCache {

   // The sheet of entry id with the palette pages of pageMask, or null where it is absent.
   public static Animation load(int id, int pageMask) {
      byte[] d = AudioPlayer.getData(id);
      if (d == null) {
         return null;
      }
      Animation sheet = new Animation();
      // getData returns a fresh copy, so the sheet does not share the cached archive.
      sheet.loadSheet(d, 0, pageMask);
      return sheet;
   }
}
