import javax.microedition.lcdui.Graphics;

/**
 * One cell of the 10 x 15 board and the tile in it. A tile has a colour (link), a kind (0 plain,
 * 1-5 items, 6 petrified, 7 stone) and an owner: the edge it falls toward and from which new
 * lines push it inward. A pushed tile moves one cell in its push direction; a matched tile
 * explodes for a few turns (wait) before its cell is empty.
 */
public final class Tile {

   public static int colorCount = 6;
   public static int maxLevel = 6;
   public static int[] tileVariants = { 0, 1, 2, 3, 4, 5 };
   public static int[] buttonFrames = { 0, 1, 2, 3, 4, 5, 6, 7 };
   public static int[] tileKinds = { 0, 1, 2, 3, 4, 5, 6, 7 };
   public static int layout = 3;
   public static int tileMode = 3;
   public static boolean allowInput = true;
   public static boolean active;
   public static boolean instantMoves;
   public static boolean cellBackground;
   public static int swapDirection;
   public static int trackedPiece;
   public static int frameNo;
   public static int repaintCount;
   public static int repaintAll;
   public static int speedStep;
   public static int minCol, maxCol, minRow, maxRow;

   // Marker colours of the six tile colours.
   private static final int[] COLORS = { 0xE03030, 0x30C030, 0x3060E0, 0xE0D020, 0xC040C0, 0x30D0D0 };
   // Turns a matched tile shows its explosion, and turns an attack mark lasts.
   private static final int EXPLODE_TURNS = 4;
   private static final int MARK_TURNS = 220;
   /**
    * Group numbers run 1 to 127; groupId 0 means no group.
    */
   private static byte lastGroup;

   public byte col, row, valid, stamp;
   public byte dirty, needsUpdate, flash, highlight, marked, linked;
   public int countdown, wait;
   public byte groupId;
   public int state;
   public int owner;
   /**
    * -1 means no colour: items 2-5 and stone tiles have none.
    */
   public byte link = -1;
   public int kind;
   public int attackMark, bitsB, frozen, aux, rotSteps, lastDir, zone;
   // Direction of a pending push, 0 for none.
   private int moveDir;

   public static int randomColor() {
      return GfxUtil.randomRange(0, GameLogic.colors);
   }

   public static String colorName(int color, boolean plural) {
      return "#" + (color + 1);
   }

   public void resetTile() {
      // empty keeps owner, zone, stamp, countdown, highlight and groupId, so an emptied cell stays
      // on its side.
      empty();
      owner = 0;
      zone = 0;
      stamp = 0;
      countdown = 0;
      highlight = 0;
      groupId = 0;
   }

   private void empty() {
      state = 0;
      link = -1;
      kind = 0;
      frozen = 0;
      attackMark = 0;
      bitsB = 0;
      wait = 0;
      moveDir = 0;
      linked = 0;
      marked = 0;
      flash = 0;
      dirty = 1;
   }

   /**
    * One turn of the tile: the explosion runs down, a push moves it one cell, otherwise it falls
    * toward its owner edge while the cell there is empty. The board's per-turn counters are
    * filled on the way.
    */
   public void fall() {
      // Inner cells have valid 0. Border cells have valid set (see isBlocked).
      boolean inner = valid == 0;
      if (inner) {
         ++Board.flowA;
      } else {
         // Counted by kind even for an empty cell, which has kind 0.
         ++Board.pathCounts[kind];
      }
      ++Board.sideCountB[kind];
      // The A counters only count tiles on the side of the current fall direction.
      if (owner == Board.direction) {
         ++Board.sideCountA[kind];
      }
      if (Tile.trackedPiece > 0) {
         dirty = 1;
      }
      // An attack mark and its bits are dropped once countdown is 0.
      if (countdown == 0 && (attackMark | bitsB) != 0) {
         attackMark = 0;
         bitsB = 0;
         dirty = 1;
      }
      // The selection highlight runs from 1 up to 22, then clears.
      if (highlight != 0 && ++highlight > 22) {
         highlight = 0;
         dirty = 1;
      }
      // An exploding tile neither moves nor falls. Its cell empties after EXPLODE_TURNS turns, 4
      // at present.
      if (wait > 0) {
         ++Board.blockedCount;
         if (--wait == 0) {
            empty();
         }
         return;
      }
      if (state == 1 && Tile.active) {
         move();
      }
      if (state == 1 && valid == 0 && owner != 0) {
         // The smallest value per side goes to minDistA for the current direction's side and to
         // minDistB for the other.
         int free = Board.mirrorCoord(col, row, owner);
         if (owner == Board.direction) {
            Board.minDistA = Math.min(Board.minDistA, free);
         } else {
            Board.minDistB = Math.min(Board.minDistB, free);
         }
      }
   }

   private void move() {
      boolean pushed = moveDir != 0;
      // A push goes toward moveDir; a plain fall goes toward the owner edge.
      int dir = pushed ? moveDir : owner;
      // Border and frozen tiles never fall, but they can still be pushed.
      if (dir == 0 || !pushed && (valid != 0 || frozen != 0)) {
         return;
      }
      // The push is used up here, so one request moves a tile at most one cell.
      moveDir = 0;
      int moves = 0;
      while (true) {
         Tile next = neighbor(dir);
         // A fall stops at the border. A push may move into a border cell.
         if (next == null || !pushed && next.valid != 0) {
            break;
         }
         // The tile ahead in the same push moves first.
         if (next.state != 0 && next.moveDir == dir && next.stamp != Board.generation) {
            // The stamp keeps a tile from being moved twice in one generation and ends a chain
            // that loops back.
            next.stamp = Board.generation;
            next.fall();
            // Looked up again because the cell ahead may be empty now.
            next = neighbor(dir);
         }
         if (next.state != 0) {
            if (pushed) {
               // Only a blocked push reports a collision; a blocked fall just stops.
               GameLogic.checkCollision(this, next);
            }
            break;
         }
         Board.swapCells(this, next);
         ++moves;
         // With instantMoves a falling tile goes as far as it can in one turn. Otherwise it moves
         // one cell.
         if (pushed || !Tile.instantMoves) {
            break;
         }
      }
      if (moves > 0) {
         ++Board.pendingA;
         if (pushed) {
            ++Board.pendingB;
         }
         // A tile that moved is no longer linked; settleStep links it again.
         linked = 0;
         zone = edgeOf(col, row);
         // checkWrongSide runs only when the tile's cell is a border cell.
         if (zone != 0) {
            GameLogic.checkWrongSide(this);
         }
      }
   }

   // The edge a border cell lies on, 0 for inner cells.
   private static int edgeOf(int c, int r) {
      // Edges are 1 top, 2 bottom, 3 left and 4 right. Corners take their row's edge.
      if (r == 0) {
         return 1;
      }
      if (r == Board.GRID_ROWS - 1) {
         return 2;
      }
      if (c == 0) {
         return 3;
      }
      if (c == Board.GRID_COLS - 1) {
         return 4;
      }
      return 0;
   }

   public boolean isBlocked() {
      return valid != 0;
   }

   /**
    * Destroys the tile: with energy a particle flies to the gauge, with effects a burst shows,
    * with objective the secondary objective hears of it. A silent destroy empties the cell at
    * once; the others leave the tile exploding for a few turns.
    */
   public void destroy(boolean energy, boolean effects, boolean objective) {
      // An empty or already exploding tile is skipped, so its particle, burst and objective hit
      // come only once.
      if (state == 0 || wait > 0) {
         return;
      }
      // The 10-pixel offset is the centre of the 20-pixel cell.
      int x = screenX() + 10;
      int y = screenY() + 10;
      if (energy && Tile.layout == 3) {
         EntityPool.spawnParticle(x, y);
      }
      if (effects) {
         EntityPool.spawnBurstA(x, y);
      }
      // Tiles without a colour never count for the objective.
      if (objective && link != -1) {
         ObjectiveManager.onTargetHit(link);
      }
      Board.refreshed = false;
      if (energy || effects || objective) {
         wait = EXPLODE_TURNS;
         marked = 0;
         dirty = 1;
      } else {
         empty();
      }
   }

   // A tile is linked once it rests on its owner edge or on a linked tile.
   public boolean settleStep() {
      // Returns false only when this call links the tile, so a caller can repeat until every tile
      // returns true.
      if (state != 1 || valid != 0 || linked != 0 || owner == 0 || wait != 0) {
         return true;
      }
      Tile below = neighbor(owner);
      // A border cell holds the tile, and so does a linked tile with state 1.
      if (below != null && (below.valid != 0 || below.linked != 0 && below.state == 1)) {
         linked = 1;
         return false;
      }
      return true;
   }

   public void lockIn() {
      needsUpdate = 0;
      zone = edgeOf(col, row);
   }

   public void paint(Graphics g, int pass) {
      int x = screenX();
      int y = screenY();
      if (pass == 0) {
         if (Tile.cellBackground) {
            ImageBank.skinLayer.paintGroup(g, 0, x, y, 0);
         }
         if (state == 0) {
            return;
         }
         Animation tiles = ImageBank.panelLayer;
         // Without a picture in the tile sheet, the colour is filled in.
         if (tiles.images == null) {
            g.setColor(colorOf());
            g.fillRect(x + 1, y + 1, 18, 18);
         }
         if (kind == 0) {
            // link must be 0..5 here, one entry of tileVariants per colour.
            tiles.setCurrentImage(Tile.tileVariants[link]);
            tiles.paintGroup(g, 0, x, y, 0);
         } else if (kind == 6) {
            tiles.setCurrentImage(0);
            tiles.paintGroup(g, 11, x, y, 0);
         } else if (kind == 7) {
            tiles.setCurrentImage(1);
            tiles.paintGroup(g, 13, x, y, 0);
         } else {
            // Item 1 shows its colour's frame; the other items take theirs from buttonFrames.
            ImageBank.buttonLayer.paintGroup(g, kind == 1 ? link : Tile.buttonFrames[kind], x, y, 0);
         }
         if (attackMark != 0) {
            // Marks 1, 2 and 3 stand for attacks 0, 1 and 2.
            Animation mark = attackMark == 1 ? ImageBank.frameLayer : attackMark == 2 ? ImageBank.borderLayer : ImageBank.cursorLayer;
            mark.paintGroup(g, 3, x, y, 0);
         }
      } else {
         g.setColor(wait != 0 ? 0xFFFFFF : groupId != 0 ? 0xFFFF00 : 0xFFFFFF);
         if (wait != 0) {
            // The explosion square shrinks around the centre: wait 4 gives 16 x 16 and wait 1
            // gives 4 x 4.
            g.fillRect(x + 10 - wait * 2, y + 10 - wait * 2, wait * 4, wait * 4);
         } else {
            g.drawRect(x + 1, y + 1, 17, 17);
         }
      }
   }

   public int colorOf() {
      if (state == 0) {
         return 0x404040;
      }
      if (kind == 7 || kind == 6) {
         return 0x909090;
      }
      // link % 6 keeps any colour index inside the six markers.
      return link >= 0 ? COLORS[link % COLORS.length] : 0xFFFFFF;
   }

   // Marks the tile for the selection overlay and gives it a fresh group number.
   public void markGroup() {
      // The byte wraps from 127 to -128, which is reset to 1.
      if (++lastGroup <= 0) {
         lastGroup = 1;
      }
      groupId = lastGroup;
      highlight = 1;
      dirty = 1;
   }

   // The bounds of the tile's group of one colour go into minCol..maxRow.
   public void findGroupBounds() {
      Tile.minCol = Tile.maxCol = col;
      Tile.minRow = Tile.maxRow = row;
      Board.floodSelect(col, row, true, false, false);
      for (int i = 0; i < Board.cells.length; i++) {
         Tile t = Board.cells[i];
         // floodSelect leaves flash set on the cells of the group.
         if (t.flash != 0) {
            Tile.minCol = Math.min(Tile.minCol, t.col);
            Tile.maxCol = Math.max(Tile.maxCol, t.col);
            Tile.minRow = Math.min(Tile.minRow, t.row);
            Tile.maxRow = Math.max(Tile.maxRow, t.row);
         }
      }
   }

   // Pixel y and x of the cell's top-left corner on the screen.
   public int screenY() {
      // Cells are 20 pixels. For example, (5, 13) is drawn at x 98, y 280.
      return row * 20 + 20;
   }

   public int screenX() {
      return col * 20 - 2;
   }

   // Starts a push of one cell toward dir.
   public void setDirection(int dir) {
      moveDir = dir;
   }

   // True when the tile already takes part in the push of other.
   public boolean canChain(Tile other) {
      return moveDir != 0 && moveDir == other.moveDir;
   }

   public void orient(int dir) {
      lastDir = dir;
      dirty = 1;
   }

   // A fresh plain tile of a random colour, owned by the current fall direction.
   public void clear() {
      empty();
      state = 1;
      link = (byte) randomColor();
      owner = Board.direction;
   }

   public Tile neighbor(int dir) {
      return Board.cellAt(col + Board.DELTA_X[dir], row + Board.DELTA_Y[dir]);
   }

   // Layout code: 0 empty, otherwise kind << 4 | colour + 1.
   public int value() {
      // The kind goes in bits 4-6 and the colour + 1 in bits 0-3. For example, a plain tile of
      // colour 2 is 3, and kind 2 with no colour is 32.
      return state == 0 ? 0 : kind << 4 | link + 1;
   }

   public void setValue(int code) {
      empty();
      if (code != 0) {
         state = 1;
         link = (byte) ((code & 15) - 1);
         // setKind then drops the colour again for kinds 2-5 and 7.
         setKind(code >> 4 & 7);
      }
   }

   public void setKind(int kind) {
      if (state == 0) {
         // On an empty cell, setKind first makes a random plain tile.
         clear();
      }
      this.kind = kind;
      // Kinds 6 and 7 are frozen, so they do not fall.
      frozen = kind >= 6 ? 1 : 0;
      if (kind != 0 && kind != 1 && kind != 6) {
         link = -1;
      }
      dirty = 1;
   }

   public void copyState(Tile other) {
      // Copies the content only: position, wait, countdown, highlight and a pending push stay with
      // each cell.
      other.state = state;
      other.link = link;
      other.kind = kind;
      other.owner = owner;
      other.frozen = frozen;
      other.attackMark = attackMark;
      other.bitsB = bitsB;
      other.dirty = 1;
   }

   /**
    * Fires an item: 1 clears its colour, 2 its row, 3 its column, 4 the cells around it and 5 the
    * three lines nearest the far edge. Each tile it clears scores a point.
    */
   public boolean select(boolean activate) {
      if (state != 1 || wait != 0 || kind < 1 || kind > 5) {
         return false;
      }
      if (activate) {
         for (int i = 0; i < Board.cells.length; i++) {
            Tile t = Board.cells[i];
            // The item itself and border cells are skipped. Each tile hit scores one point.
            if (t != this && t.state == 1 && t.valid == 0 && hits(t)) {
               t.destroy(true, true, true);
               GameLogic.incrementScore();
            }
         }
         // The item bursts with no particle, objective hit or score.
         destroy(false, true, false);
      }
      return true;
   }

   private boolean hits(Tile t) {
      switch (kind) {
         case 1:
            // The colour item clears only plain tiles of its colour.
            return t.kind == 0 && t.link == link;
         case 2:
            return t.row == row;
         case 3:
            return t.col == col;
         case 4:
            return Math.abs(t.col - col) <= 1 && Math.abs(t.row - row) <= 1;
         default:
            // A kind 5 item with no owner hits nothing.
            return owner != 0 && Board.mirrorCoord(t.col, t.row, owner) < 3;
      }
   }

   public boolean canMove() {
      return state == 1 && valid == 0 && wait == 0;
   }

   public boolean isLocked() {
      return frozen != 0;
   }

   // An attack mark: 0 tomato, 1 electrifier, 2 colour thief.
   public void setAttack(int attack) {
      if (state == 1 && valid == 0) {
         // Stored as attack + 1, so 0 means no mark.
         attackMark = attack + 1;
         // The mark lasts MARK_TURNS turns, 220 at present.
         countdown = MARK_TURNS;
         if (attack == 2) {
            // The colour thief gives the tile a new random colour.
            link = (byte) randomColor();
         }
         dirty = 1;
      }
   }
}
