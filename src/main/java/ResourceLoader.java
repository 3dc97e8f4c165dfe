import java.io.InputStream;

/**
 * Reads a parts archive from the jar: u16 part count, one u32 length per part, then the parts.
 * All numbers are little-endian.
 */
public final class ResourceLoader {

   private static byte[] archive;
   private static int[] partStart;

   // False where the archive is missing or unreadable.
   public static boolean openArchive(String path, boolean keep) {
      byte[] all = read(path);
      if (all == null) {
         return false;
      }
      int count = (all[0] & 0xFF) | (all[1] & 0xFF) << 8;
      partStart = new int[count + 1];
      // The parts start after the header. For example, a count of 3 puts the first part at 2 + 12
      // = 14.
      partStart[0] = 2 + count * 4;
      for (int i = 0; i < count; i++) {
         int p = 2 + i * 4;
         int length = (all[p] & 0xFF) | (all[p + 1] & 0xFF) << 8 | (all[p + 2] & 0xFF) << 16 | (all[p + 3] & 0xFF) << 24;
         // partStart[i + 1] is where part i ends, so part i spans partStart[i] to partStart[i +
         // 1].
         partStart[i + 1] = partStart[i] + length;
      }
      // Replaced only on success, so a failed open keeps the archive already open.
      archive = all;
      return true;
   }

   // The whole of a jar resource, or null where it is missing or unreadable.
   static byte[] read(String path) {
      try {
         InputStream in = ResourceLoader.class.getResourceAsStream(path);
         if (in == null) {
            return null;
         }
         byte[] buf = new byte[4096];
         byte[] all = new byte[0];
         int n;
         // The loop stops on -1 at the end of the stream and on a read of 0. Each chunk grows the
         // array by exactly what was read.
         while ((n = in.read(buf)) > 0) {
            byte[] grown = new byte[all.length + n];
            System.arraycopy(all, 0, grown, 0, all.length);
            System.arraycopy(buf, 0, grown, all.length, n);
            all = grown;
         }
         in.close();
         return all;
      } catch (Exception e) {
         return null;
      }
   }

   // A fresh copy of one part, its first byte at 0.
   public static byte[] loadPart(int index, boolean keep) {
      // index runs from 0 to count - 1 of the open archive.
      byte[] part = new byte[partStart[index + 1] - partStart[index]];
      System.arraycopy(archive, partStart[index], part, 0, part.length);
      return part;
   }

   public static void closeArchive() {
      archive = null;
      partStart = null;
   }
}
