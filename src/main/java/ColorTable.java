/**
 * Constant tables of track numbers, sheet ids, stage palette numbers and two rows of eight map
 * positions; as interface fields they are implicitly public, static and final.
 */
public interface ColorTable {
   int[] modeTracks = new int[]{9, 10, 11, 12, 13, 14, 15, 16, 17};
   int[] storyTracks = new int[]{9, 11, 10, 15, 16, 17};
   int[] storyPuzzleTracks = new int[]{12, 14, 13};
   int[] sideSheetIds = new int[]{262144, 327680, 393216, 458752, 524288, 589824, 589825, 655360};
   int[] titleSheetIds = new int[]{851968, 917504, 851968, 917504, 851968, 917504, 851968, 917504};
   int[] stagePalettes = new int[]{2, 0, 1, 3, 0, 1, 3, 2};
   int[][] mapPositions = new int[][]{new int[]{25, 72, 33, 108, 162, 147, 198, 216}, new int[]{112, 146, 198, 195, 230, 134, 180, 148}};
}
