import javax.microedition.lcdui.Graphics;

/**
 * One cell of the 10 x 15 board.
 */
public final class Tile {

   public static int colorCount = 6;
   public static int maxLevel = 6;
   public static int[] tileVariants = { 0, 1, 2, 3, 4, 5 };
   public static int[] buttonFrames = { 0, 1, 2, 3, 4, 5, 6, 7 };
   public static int[] tileKinds = new int[8];
   public static int layout = 3;
   public static int tileMode = 3;
   public static boolean allowInput = true;
   public static boolean active;
   public static boolean instantMoves;
   public static boolean reset;
   public static int swapDirection;
   public static int trackedPiece;
   public static int frameNo;
   public static int repaintCount;
   public static int repaintAll;
   public static int speedStep;
   public static int minCol, maxCol, minRow, maxRow;

   public byte col, row, valid, stamp;
   public byte dirty, needsUpdate, flash, highlight, marked, linked;
   public int countdown, wait;
   public byte groupId;
   public int state;
   public int owner;
   public byte link = -1;
   public int kind;
   public int bitsA, bitsB, frozen, aux, rotSteps, lastDir, zone;

   public static int randomColor() {
      return GfxUtil.randomRange(0, GameLogic.colors);
   }

   public static String colorName(int color, boolean plural) {
      return "";
   }

   public void resetTile() {
      state = 0;
      link = -1;
      kind = 0;
      owner = 0;
   }

   public void fall() {
   }

   public boolean isBlocked() {
      return valid != 0;
   }

   public void refresh(boolean score, boolean effects, boolean energy) {
      state = 0;
   }

   public boolean settleStep() {
      return true;
   }

   public void lockIn() {
   }

   public void paint(Graphics g, int pass) {
   }

   public int colorOf() {
      return 0;
   }

   public void tickState() {
   }

   public void resetFlags() {
   }

   public int pointsA() {
      return 40 + row * 20 - 20;
   }

   public int pointsB() {
      return 18 + col * 20 - 20;
   }

   public int getTargetX() {
      return pointsB();
   }

   public int getTargetY() {
      return pointsA();
   }

   public void setDirection(int dir) {
      owner = dir;
   }

   public boolean canChain(Tile other) {
      return false;
   }

   public void orient(int dir) {
   }

   public void clear() {
   }

   public Tile neighbor(int dir) {
      return Board.cellAt(col + Board.DELTA_X[dir], row + Board.DELTA_Y[dir]);
   }

   public int value() {
      return 0;
   }

   public void setValue(int code) {
   }

   public void setMode(int kind) {
      this.kind = kind;
   }

   public void copyState(Tile other) {
   }

   public boolean select(boolean activate) {
      return false;
   }

   public boolean canMove() {
      return false;
   }

   public boolean isLocked() {
      return frozen != 0;
   }

   public void setKind(int attack) {
   }
}
