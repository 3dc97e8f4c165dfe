import javax.microedition.lcdui.Image;

/**
 * Reader of the packed resources. An id is (archive << 16) | entry; bit 0x10000000 marks an
 * entry that depends on the language, kept in the archive file of that language. An archive
 * file, "/" + hex archive (+ "." + language), holds: u16 entry count, count + 1 u32 offsets
 * from the start of the file, then the entries. The last archive read stays in memory until
 * release().
 */
public final class AudioPlayer {

   private static String openName;
   private static byte[] openData;

   public static void init() {
      release();
   }

   public static void release() {
      openName = null;
      openData = null;
   }

   // The bytes of entry id, or null where the archive or the entry is absent.
   public static byte[] getData(int id) {
      // The archive number is 12 bits; the language bit lies above them. For example, id
      // 0x10030005 reads entry 5 of "/3." plus the language.
      String name = "/" + Integer.toHexString(id >>> 16 & 0xFFF);
      if ((id & 0x10000000) != 0) {
         name += "." + TextRenderer.mode;
      }
      // Only one archive is cached, so alternating between two archives reads the file each time.
      if (!name.equals(openName)) {
         release();
         openData = ResourceLoader.read(name);
         // openName stays null, so the next call tries the file again.
         if (openData == null) {
            return null;
         }
         openName = name;
      }
      int entry = id & 0xFFFF;
      int count = (openData[0] & 0xFF) | (openData[1] & 0xFF) << 8;
      if (entry >= count) {
         return null;
      }
      int start = readInt(openData, 2 + entry * 4);
      // An entry ends where the next one starts. The table has count + 1 offsets, so the last
      // entry has an end too.
      int end = readInt(openData, 2 + entry * 4 + 4);
      // The caller gets its own copy, not a view of the cached archive.
      byte[] out = new byte[end - start];
      System.arraycopy(openData, start, out, 0, out.length);
      return out;
   }

   public static Image loadImage(int id) {
      byte[] d = getData(id);
      if (d == null) {
         return null;
      }
      return Image.createImage(d, 0, d.length);
   }

   private static int readInt(byte[] d, int i) {
      return (d[i] & 0xFF) | (d[i + 1] & 0xFF) << 8 | (d[i + 2] & 0xFF) << 16 | (d[i + 3] & 0xFF) << 24;
   }
}
