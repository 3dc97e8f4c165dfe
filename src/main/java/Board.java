/*
 * Keeps the game grid as a static 10 by 15 array of Tile objects: a border ring around an 8 by 13
 * play area, plus per-row and per-column flags, offsets and shifts that every method reads and
 * writes directly. reset allocates all of it and must run first. advanceTurn is the per-turn
 * driver: it clears counters, walks every cell from a corner set by the scan direction to update
 * tiles, settles the board once it is quiet, turns runs of tiles through pushLine, and finally
 * slides rows and columns through shiftRow, shiftColumn and shiftPath. floodSelect and its helpers
 * build the marked selection that cancelSelection, hasMove and the group-marking methods use.
 * saveState, loadState, pushHistory and undo keep up to three snapshots of inner cell values, and
 * paint and paintBorder draw the tiles and border markers.
 */
import javax.microedition.lcdui.Graphics;

public final class Board extends BaseScreen
{
    /**
     * Direction codes index these tables: 0 is none, 1 up, 2 down, 3 left and 4 right. DELTA_X[d]
     * and DELTA_Y[d] give the one-cell step for code d, with row numbers growing downward.
     */
    public static final int[] DELTA_X = { 0, 0, 0, -1, 1 };
    public static final int[] DELTA_Y = { 0, -1, 1, 0, 0 };
    /**
     * OPPOSITE_DIR swaps up with down and left with right. CW_DIR turns a code a quarter turn
     * clockwise (up to right, right to down) and CCW_DIR turns it the other way; index 0 maps to 0
     * in all three tables.
     */
    public static final int[] OPPOSITE_DIR = { 0, 2, 1, 4, 3 };
    public static final int[] CW_DIR = { 0, 4, 3, 1, 2 };
    public static final int[] CCW_DIR = { 0, 3, 4, 2, 1 };
    /**
     * paths[d] lists the cell indices of the border line on side d: the top row for 1, the bottom
     * row for 2, the left column for 3 and the right column for 4. Slot 0 stays null. The first
     * and last entries are corners, which callers skip by looping from 1 to length - 2.
     */
    public static int[][] paths;
    public static final int GRID_COLS = 10;
    public static final int GRID_ROWS = 15;
    /**
     * Row-major grid in which cell (col, row) lives at col + row * 10, 150 tiles in all. Columns 0
     * and 9 and rows 0 and 14 form the border ring around an 8 by 13 inner area.
     */
    public static Tile[] cells;
    /**
     * Up to three undo snapshots of snapshotSize bytes of inner cell values each. historyCount is
     * how many slots, counted from index 0, are in use.
     */
    public static byte[][] history;
    public static int historyCount;
    /**
     * Per-line bit flags. Each turn advanceTurn sets 0x1, 0x2 and 0x10 on every line, then copies
     * 0x4 into 0x8 and clears 0x4. The scan clears 0x10 on any line holding an unblocked state 0
     * inner tile, and pushLine moves 0x1 between neighbouring lines.
     */
    public static byte[] columnFlags;
    public static byte[] rowFlags;
    /**
     * Signed byte sub-cell offsets per line. shiftRow and shiftColumn add the line's shift amount
     * each turn, and a wrap past the byte range moves the line by one whole cell.
     */
    public static byte[] columnOffset;
    public static byte[] rowOffset;
    /**
     * Per-turn offset increment for each line, set by setEdge and insertEdge. A negative value
     * moves tiles left or up, a positive one right or down.
     */
    public static byte[] columnShift;
    public static byte[] rowShift;
    public static byte[][] edgeRows;
    public static boolean columnsDirty;
    public static boolean rowsDirty;
    /**
     * Current direction code, 0 to 4. advanceTurn scans in this direction and treats 0 as 2.
     */
    public static int direction;
    /**
     * Flood-fill queue of (col, row) byte pairs, and pathLength counts bytes, not cells.
     * pushFloodCell stores each inner cell at most once, so the queue holds at most 104 pairs, 208
     * bytes, within the 300 allocated.
     */
    public static byte[] pathBuf;
    public static int pathLength;
    /**
     * Link value shared by the tiles of the current flood fill. It is -1 until the first tile is
     * accepted.
     */
    public static int pathDirection;
    public static int lastIndex;
    public static int selectedCount;
    /**
     * These hold sums of screen positions while floodSelect builds a selection, and the integer
     * averages afterwards.
     */
    public static int sumX;
    public static int sumY;
    public static int pendingA;
    public static int pendingB;
    public static int blockedCount;
    public static int movedCount;
    public static int flaggedCount;
    public static int snapshotSize;
    public static int[] pathCounts;
    public static int flowA;
    public static int flowB;
    public static int minDistA;
    public static int minDistB;
    public static int[] sideCountA;
    public static int[] sideCountB;
    public static int scoreA;
    public static int scoreB;
    public static int turn;
    public static int tick;
    public static int paletteIndex;
    public static final int[] palette;
    public static boolean refreshed;
    public static boolean changed;
    public static boolean allowShrink;
    public static int shiftX;
    public static int shiftY;
    public static int animTimer;
    public static boolean needsRelink;
    /**
     * Turn stamp. advanceTurn handles a tile only when the tile's stamp differs from this value,
     * then stamps it. Being a byte, it wraps after 256 increments.
     */
    public static byte generation;
    /**
     * Previous unblocked cell in the ripple pass of advanceTurn. It is set to null at the start of
     * each turn.
     */
    public static Tile pendingSource;
    /**
     * Mode 6 scrolling phases, each advanced by 16 per turn. A row moves one cell each time its
     * phase crosses a multiple of 256. scrollY starts at 64, so the two phases trigger on
     * different turns.
     */
    public static int scrollX;
    public static int scrollY;
    public static boolean wrapEdges;
    
    public static final int randomDirection() {
        return GfxUtil.randomRange(1, 5);
    }
    
    public static void reset() {
        initBoard();
    }
    
    /**
     * True only for the border ring: columns 0 and 9 and rows 0 and 14. For example, (9, 7) gives
     * true and (1, 1) gives false.
     */
    public static boolean isEdgeCell(final int col, final int row) {
        return col <= 0 || col >= 9 || row <= 0 || row >= 14;
    }
    
    /**
     * Signed distance of a cell from centre row 7 or centre column 5, measured along the current
     * direction. Direction 1 gives row - 7, so row 3 gives -4 and row 10 gives 3. Direction 0
     * gives -1.
     */
    public static int offsetFromCenter(final int col, final int row) {
        switch (Board.direction) {
            case 1: {
                return row - 7;
            }
            case 2: {
                return 7 - row;
            }
            case 3: {
                return col - 5;
            }
            case 4: {
                return 5 - col;
            }
            default: {
                return -1;
            }
        }
    }
    
    /**
     * Maps a coordinate to an inner-area index measured from the side opposite direction dir. For
     * direction 1, row 1 gives 12 and row 13 gives 0; for direction 2, row 1 gives 0.
     */
    public static int mirrorCoord(final int col, final int row, final int dir) {
        switch (dir) {
            case 1: {
                return GRID_ROWS - row - 2;
            }
            case 2: {
                return row - 1;
            }
            case 3: {
                return GRID_COLS - col - 2;
            }
            case 4: {
                return col - 1;
            }
            default: {
                return -1;
            }
        }
    }
    
    /**
     * Allocates every board array, so it must run before any other method. It calls
     * resetState(true, true) last because that method needs the arrays and cells created here.
     */
    private static void initBoard() {
        Board.cells = new Tile[GRID_COLS * GRID_ROWS];
        for (int i = 0; i < Board.cells.length; ++i) {
            Board.cells[i] = new Tile();
        }
        // 8 * 13 = 104 inner cells, which is the length of each undo snapshot.
        Board.snapshotSize = (GRID_COLS - 2) * (GRID_ROWS - 2);
        Board.columnFlags = new byte[GRID_COLS];
        Board.edgeRows = new byte[2][GRID_COLS];
        Board.rowFlags = new byte[GRID_ROWS];
        Board.columnOffset = new byte[GRID_COLS];
        Board.rowOffset = new byte[GRID_ROWS];
        Board.columnShift = new byte[GRID_COLS];
        Board.rowShift = new byte[GRID_ROWS];
        Board.pathBuf = new byte[300];
        Board.paths = new int[5][];
        Board.paths[1] = new int[GRID_COLS];
        // The four border paths are built with cellIndex on in-range coordinates, so no entry is
        // -1.
        for (int j = 0; j < Board.paths[1].length; ++j) {
            Board.paths[1][j] = cellIndex(j, 0);
        }
        Board.paths[2] = new int[GRID_COLS];
        for (int k = 0; k < Board.paths[2].length; ++k) {
            Board.paths[2][k] = cellIndex(k, GRID_ROWS - 1);
        }
        Board.paths[3] = new int[GRID_ROWS];
        for (int l = 0; l < Board.paths[3].length; ++l) {
            Board.paths[3][l] = cellIndex(0, l);
        }
        Board.paths[4] = new int[GRID_ROWS];
        for (int n = 0; n < Board.paths[4].length; ++n) {
            Board.paths[4][n] = cellIndex(GRID_COLS - 1, n);
        }
        Board.history = new byte[3][];
        for (int n2 = 0; n2 < Board.history.length; ++n2) {
            Board.history[n2] = new byte[Board.snapshotSize];
        }
        resetState(true, true);
    }
    
    /**
     * resetDirection resets the scan direction and the undo history; rebuild rebuilds every tile
     * and clears flags, edge rows and counters. Line offsets, shifts and the dirty flags are
     * cleared in every case.
     */
    public static void resetState(final boolean resetDirection, final boolean rebuild) {
        if (Board.cells != null && rebuild) {
            for (int i = 0; i < Board.cells.length; ++i) {
                Board.cells[i].resetTile();
            }
            for (int j = 0; j < GRID_ROWS; ++j) {
                for (int k = 0; k < GRID_COLS; ++k) {
                    final Tile cell;
                    (cell = getCell(k, j)).stamp = 0;
                    cell.col = (byte)k;
                    cell.row = (byte)j;
                    // valid marks border positions. swapCells swaps it back, so it stays with the
                    // position rather than with the tile.
                    cell.valid = (byte)(isEdgeCell(k, j) ? 1 : 0);
                }
            }
        }
        if (resetDirection) {
            Board.direction = 0;
            clearHistory();
        }
        for (int l = 0; l < GRID_COLS; ++l) {
            Board.columnOffset[l] = 0;
            Board.columnShift[l] = 0;
            if (rebuild) {
                Board.columnFlags[l] = 0;
                Board.edgeRows[0][l] = 0;
                // 13 is the last inner row.
                Board.edgeRows[1][l] = GRID_ROWS - 2;
            }
        }
        for (int n2 = 0; n2 < GRID_ROWS; ++n2) {
            Board.rowOffset[n2] = 0;
            Board.rowShift[n2] = 0;
            if (rebuild) {
                Board.rowFlags[n2] = 0;
            }
        }
        if (rebuild) {
            Board.pendingA = 0;
            Board.pendingB = 0;
            resetTimers();
            Board.generation = 1;
            Board.turn = 0;
            Board.animTimer = 0;
        }
        Board.needsRelink = false;
        Board.refreshed = false;
        Board.changed = false;
        Board.columnsDirty = false;
        Board.rowsDirty = false;
    }
    
    public static void resetTimers() {
        Board.tick = 0;
        Board.paletteIndex = 0;
    }
    
    /**
     * Returns -1 off the grid. cellAt returns null in the same case, and getCell does no check at
     * all.
     */
    private static int cellIndex(final int col, final int row) {
        if (col < 0 || col >= GRID_COLS || row < 0 || row >= GRID_ROWS) {
            return -1;
        }
        return col + row * GRID_COLS;
    }
    
    public static Tile cellAt(final int col, final int row) {
        if (col < 0 || col >= GRID_COLS || row < 0 || row >= GRID_ROWS) {
            return null;
        }
        return Board.cells[col + row * GRID_COLS];
    }
    
    /**
     * No bounds check. An out-of-range column folds into another row, so getCell(10, 0) returns
     * the tile at (0, 1), and a row outside 0..14 throws ArrayIndexOutOfBoundsException.
     */
    public static final Tile getCell(final int col, final int row) {
        return Board.cells[col + row * GRID_COLS];
    }

    /**
     * Off the grid counts as blocked, so a cursor search stops at the border.
     */
    public static boolean isBlocked(final int col, final int row) {
        final Tile tile = cellAt(col, row);
        return tile == null || tile.isBlocked();
    }
    
    /**
     * Exchanges the two tiles' slots in cells and swaps their col, row and valid fields. Each
     * tile's coordinates then match its new slot, while valid stays with the position. Both tiles
     * are flagged dirty for repaint and needsUpdate.
     */
    public static void swapCells(final Tile tile, final Tile tile2) {
        final int cellIndex = cellIndex(tile.col, tile.row);
        final int cellIndex2 = cellIndex(tile2.col, tile2.row);
        Board.cells[cellIndex] = tile2;
        Board.cells[cellIndex2] = tile;
        final byte col = tile.col;
        final byte row = tile.row;
        final byte valid = tile.valid;
        tile.col = tile2.col;
        tile.row = tile2.row;
        tile.valid = tile2.valid;
        tile2.col = col;
        tile2.row = row;
        tile2.valid = valid;
        tile.dirty = 1;
        tile2.dirty = 1;
        tile.needsUpdate = 1;
        tile2.needsUpdate = 1;
    }
    
    /**
     * One game step, and the order of its steps matters. Counters and line flags are reset first
     * because the scan and the later relink read and rewrite them. The scan must finish before the
     * settle test reads pendingA and blockedCount. generation is bumped last so that the next call
     * handles every tile again.
     */
    public static void advanceTurn(final boolean instantMoves) {
        Tile.instantMoves = instantMoves;
        // turn cycles 0, 1, 2, 3, 4, 0 while a selection exists, and drops to 0 when there is
        // none.
        if (Board.selectedCount == 0) {
            Board.turn = 0;
        }
        else {
            ++Board.turn;
            Board.turn %= 5;
        }
        Board.pendingA = 0;
        Board.pendingB = 0;
        Board.blockedCount = 0;
        Board.movedCount = 0;
        Board.flaggedCount = 0;
        // tick steps through the even values 0 to 498, and paletteIndex cycles over the 13 palette
        // entries.
        Board.tick = (Board.tick + 2) % 500;
        Board.paletteIndex = (Board.paletteIndex + 1) % Board.palette.length;
        for (int i = 0; i < Board.columnFlags.length; ++i) {
            // For example, a flag of 0x04 ends as 0x1B (0x13 plus 0x08) and a flag of 0x00 ends as
            // 0x13. Bit 0x8 therefore records whether 0x4 was set during the previous turn.
            Board.columnFlags[i] |= 0x13;
            if ((Board.columnFlags[i] & 0x4) != 0x0) {
                Board.columnFlags[i] |= 0x8;
            }
            else {
                Board.columnFlags[i] &= ~0x8;
            }
            Board.columnFlags[i] &= ~0x4;
        }
        for (int j = 0; j < Board.rowFlags.length; ++j) {
            Board.rowFlags[j] |= 0x13;
            if ((Board.rowFlags[j] & 0x4) != 0x0) {
                Board.rowFlags[j] |= 0x8;
            }
            else {
                Board.rowFlags[j] &= ~0x8;
            }
            Board.rowFlags[j] &= ~0x4;
        }
        for (int k = 0; k < Board.pathCounts.length; ++k) {
            Board.pathCounts[k] = 0;
        }
        for (int l = 0; l < Board.sideCountA.length; ++l) {
            Board.sideCountA[l] = 0;
        }
        for (int n9 = 0; n9 < Board.sideCountB.length; ++n9) {
            Board.sideCountB[n9] = 0;
        }
        Board.flowA = 0;
        Board.flowB = 0;
        Board.minDistA = 999;
        Board.minDistB = 999;
        Board.scoreA = 0;
        Board.scoreB = 0;
        int col = 0;
        int row = 0;
        int dir;
        if ((dir = Board.direction) == 0) {
            // Direction 0 scans as if it were 2 (down).
            dir = 2;
        }
        boolean first = true;
        boolean scanning = true;
        boolean ripple = GameLogic.countdown > 0;
        if (!GameLogic.fastMode && GameLogic.countdown > 0) {
            // While a countdown runs outside fast mode, the scan follows GameLogic.turnCursor
            // instead. That value must be 1 to 4 for the walk below to start and end correctly.
            dir = GameLogic.turnCursor;
        }
        Board.pendingSource = null;
        if (GameLogic.isFinished()) {
            ripple = false;
        }
        Tile tile = null;
        Tile tile2 = null;
        // Walk every cell, starting from the corner given by the scan direction
        while (scanning) {
            if (first) {
                // Start corners and walk orders: 1 starts at (0, 0) and goes right along each row,
                // then down; 2 starts at (9, 14) and goes left, then up; 3 starts at (0, 14) and
                // goes up each column, then right; 4 starts at (9, 0) and goes down each column,
                // then left. All 150 cells are visited once.
                switch (dir) {
                    case 3: {
                        col = 0;
                        row = GRID_ROWS - 1;
                        break;
                    }
                    case 4: {
                        col = GRID_COLS - 1;
                        row = 0;
                        break;
                    }
                    case 1: {
                        col = 0;
                        row = 0;
                        break;
                    }
                    case 2: {
                        col = GRID_COLS - 1;
                        row = GRID_ROWS - 1;
                        break;
                    }
                }
                first = false;
            }
            final Tile cell;
            // Because of the stamp check, a tile already processed this turn is skipped if the
            // walk meets it again in another slot. Its flash and countdown therefore change only
            // once per turn.
            if ((cell = getCell(col, row)).stamp != Board.generation) {
                cell.stamp = Board.generation;
                cell.flash = 0;
                if (cell.countdown > 0) {
                    --cell.countdown;
                }
                if (cell.state != 0) {
                    cell.fall();
                }
            }
            if (cell.state != 0 && cell.dirty != 0) {
                ++Board.movedCount;
            }
            // An unblocked state 0 tile clears 0x10 on its column unless it sits in row 0 or 14,
            // and on its row unless it sits in column 0 or 9. Bit 0x10 therefore survives only on
            // lines with no such inner tile.
            if (cell.state == 0 && !cell.isBlocked()) {
                if (cell.row != 0 && cell.row != GRID_ROWS - 1) {
                    Board.columnFlags[cell.col] &= ~0x10;
                }
                if (cell.col != 0 && cell.col != GRID_COLS - 1) {
                    Board.rowFlags[cell.row] &= ~0x10;
                }
            }
            // Records the first idle tile whose owner matches the scan direction, and the first
            // idle tile with any other owner, so they can be destroyed after the scan.
            if (cell.state == 1 && cell.wait == 0) {
                if (cell.owner == dir) {
                    if (tile == null) {
                        tile = cell;
                    }
                }
                else if (tile2 == null) {
                    tile2 = cell;
                }
            }
            // Ripple runs only while GameLogic.countdown is positive and the game is not finished.
            // During it, linked is cleared on every visited cell.
            if (ripple) {
                final Tile cell2 = getCell(col, row);
                cell2.linked = 0;
                if (!cell2.isBlocked()) {
                    if (Board.pendingSource != null) {
                        // While ripple holds, each unblocked cell is swapped with the previous
                        // unblocked cell. This ripples the contents along the scan order until
                        // GameLogic.tileMoved reports a move.
                        GameLogic.trySwap(Board.pendingSource, cell2);
                    }
                    if (!GameLogic.tileMoved) {
                        Board.pendingSource = getCell(col, row);
                    }
                }
            }
            switch (dir) {
                case 1: {
                    if (++col == GRID_COLS) {
                        col = 0;
                        if (++row == GRID_ROWS) {
                            scanning = false;
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 2: {
                    if (--col == -1) {
                        col = GRID_COLS - 1;
                        if (--row == -1) {
                            scanning = false;
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 3: {
                    if (--row == -1) {
                        row = GRID_ROWS - 1;
                        if (++col == GRID_COLS) {
                            scanning = false;
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 4: {
                    if (++row == GRID_ROWS) {
                        row = 0;
                        if (--col == -1) {
                            scanning = false;
                            break;
                        }
                        break;
                    }
                    break;
                }
            }
        }
        // At most two tiles are destroyed per turn, one of each kind recorded above, and only
        // after the walk has finished.
        if (GameLogic.isFinished() && GameLogic.playing) {
            if (tile != null) {
                tile.destroy(false, false, false);
            }
            if (tile2 != null) {
                tile2.destroy(false, false, false);
            }
        }
        Board.changed = false;
        // The settle runs once per quiet spell. It needs pendingA at or below 0, no ripple and no
        // blocked tiles, and refreshed must not already be set. Any turn that fails the test
        // clears refreshed, as do shiftPath and dropRow, so the next quiet turn settles again.
        if (Board.pendingA <= 0 && !ripple && Board.blockedCount == 0) {
            if (!Board.refreshed) {
                Board.refreshed = true;
                Board.changed = true;
                scanning = true;
                // Repeats full passes until one pass in which every settleStep returns true.
                // lockIn then runs on every tile.
                while (scanning) {
                    scanning = false;
                    for (int n13 = 0; n13 < GRID_ROWS; ++n13) {
                        for (int n14 = 0; n14 < GRID_COLS; ++n14) {
                            final Tile cell3;
                            if (!(cell3 = getCell(n14, n13)).settleStep()) {
                                scanning = true;
                            }
                        }
                    }
                }
                for (int n15 = 0; n15 < GRID_ROWS; ++n15) {
                    for (int n16 = 0; n16 < GRID_COLS; ++n16) {
                        getCell(n16, n15).lockIn();
                    }
                }
            }
        }
        else {
            Board.refreshed = false;
        }
        if (!GameLogic.isFinished() && GameLogic.allowMoves && !ripple) {
            // A settle this turn forces a relink. needsRelink also carries over from an earlier
            // relink that was cut short.
            Board.needsRelink |= Board.changed;
            if (Board.needsRelink) {
                Board.needsRelink = false;
                // In two-player mode either vertical direction pushes both up and down, and either
                // horizontal direction pushes both left and right.
                boolean pushUp = Board.direction == 1 || (GameLogic.twoPlayer && Board.direction == 2);
                boolean pushDown = Board.direction == 2 || (GameLogic.twoPlayer && Board.direction == 1);
                boolean pushLeft = Board.direction == 3 || (GameLogic.twoPlayer && Board.direction == 4);
                boolean pushRight = Board.direction == 4 || (GameLogic.twoPlayer && Board.direction == 3);
                final boolean twoPlayer = GameLogic.twoPlayer;
                if (pushUp || pushDown) {
                    // Columns are handled outward from centre column 5, which is never pushed
                    // itself: first 6 to 8, then 4 down to 1. In single-player mode a column goes
                    // only when its inner neighbour has 0x1, which pushLine sets on each pushed
                    // column, so a chain can spread outward in one pass. A column lacking 0x2 sets
                    // needsRelink to try again next turn.
                    for (int n23 = 6; n23 < GRID_COLS - 1; ++n23) {
                        if (GameLogic.twoPlayer || (Board.columnFlags[n23 - 1] & 0x1) != 0x0) {
                            if ((Board.columnFlags[n23] & 0x2) == 0x0) {
                                Board.needsRelink = true;
                            }
                            else {
                                if (pushDown) {
                                    // Example: pushLine(6, 13, 1, 3, ...) starts at the bottom
                                    // inner cell of column 6, walks up, and turns each tile owned
                                    // by 2 to face left, toward the centre.
                                    pushLine(n23, GRID_ROWS - 2, 1, 3, twoPlayer);
                                }
                                if (pushUp) {
                                    pushLine(n23, 1, 2, 3, twoPlayer);
                                }
                            }
                        }
                    }
                    for (int n24 = 4; n24 > 0; --n24) {
                        if (GameLogic.twoPlayer || (Board.columnFlags[n24 + 1] & 0x1) != 0x0) {
                            if ((Board.columnFlags[n24] & 0x2) == 0x0) {
                                Board.needsRelink = true;
                            }
                            else {
                                if (pushDown) {
                                    // Left half: tiles turn to face right, again toward the centre
                                    // column.
                                    pushLine(n24, GRID_ROWS - 2, 1, 4, twoPlayer);
                                }
                                if (pushUp) {
                                    pushLine(n24, 1, 2, 4, twoPlayer);
                                }
                            }
                        }
                    }
                }
                if (pushLeft || pushRight) {
                    // Rows run 8 to 13, then 6 down to 1. Centre row 7 is skipped and serves only
                    // as the gate for rows 6 and 8. Rows below the centre turn up (1) and rows
                    // above it turn down (2).
                    for (int n26 = 8; n26 < GRID_ROWS - 1; ++n26) {
                        if (GameLogic.twoPlayer || (Board.rowFlags[n26 - 1] & 0x1) != 0x0) {
                            if ((Board.rowFlags[n26] & 0x2) == 0x0) {
                                Board.needsRelink = true;
                            }
                            else {
                                if (pushRight) {
                                    pushLine(GRID_COLS - 2, n26, 3, 1, twoPlayer);
                                }
                                if (pushLeft) {
                                    pushLine(1, n26, 4, 1, twoPlayer);
                                }
                            }
                        }
                    }
                    for (int n27 = 6; n27 > 0; --n27) {
                        if (GameLogic.twoPlayer || (Board.rowFlags[n27 + 1] & 0x1) != 0x0) {
                            if ((Board.rowFlags[n27] & 0x2) == 0x0) {
                                Board.needsRelink = true;
                            }
                            else {
                                if (pushRight) {
                                    pushLine(GRID_COLS - 2, n27, 3, 2, twoPlayer);
                                }
                                if (pushLeft) {
                                    pushLine(1, n27, 4, 2, twoPlayer);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (!GameLogic.isFinished()) {
            // Mode 6 uses only the signs of rowShift. Rows with a positive shift follow scrollX
            // and move right; rows with a negative shift follow scrollY and move left.
            if (GameLogic.mode == 6) {
                final int scrollX = Board.scrollX;
                final int scrollY = Board.scrollY;
                Board.scrollX += 16;
                Board.scrollY += 16;
                for (int n28 = 0; n28 < GRID_ROWS; ++n28) {
                    if (Board.rowShift[n28] > 0) {
                        // The byte cast keeps the low 8 bits, so scrollX 128 gives offset 0 and
                        // scrollX 0 gives -128.
                        Board.rowOffset[n28] = (byte)(Board.scrollX - 128);
                        // Example: when scrollX goes from 240 to 256, scrollX >> 8 changes from 0
                        // to 1, so the row moves one cell. At +16 per turn this happens every 16
                        // turns.
                        if (Board.scrollX >> 8 == scrollX >> 8) {
                            continue;
                        }
                        shiftPath(1, n28, 4);
                        Tile.trackedPiece = 2;
                    }
                    else {
                        if (Board.rowShift[n28] >= 0) {
                            continue;
                        }
                        Board.rowOffset[n28] = (byte)(-(Board.scrollY - 128) - 1);
                        if (Board.scrollY >> 8 == scrollY >> 8) {
                            continue;
                        }
                        shiftPath(1, n28, 3);
                        Tile.trackedPiece = 2;
                    }
                }
            }
            else {
                // Outside mode 6, shiftY counts the columns moved this turn and shiftX counts the
                // rows.
                Board.shiftX = (Board.shiftY = 0);
                byte amount;
                if (Board.columnsDirty) {
                    for (int n31 = 0; n31 < GRID_COLS; ++n31) {
                        if ((amount = Board.columnShift[n31]) != 0) {
                            shiftColumn(n31, amount);
                            ++Board.shiftY;
                        }
                    }
                }
                if (Board.rowsDirty) {
                    for (int n32 = 0; n32 < GRID_ROWS; ++n32) {
                        if ((amount = Board.rowShift[n32]) != 0) {
                            shiftRow(n32, amount);
                            ++Board.shiftX;
                        }
                    }
                }
            }
        }
        ++Board.generation;
        if (Tile.trackedPiece > 0) {
            --Tile.trackedPiece;
        }
        if (Board.animTimer > 0) {
            --Board.animTimer;
        }
        // frameNo restarts at 0 when the increment overflows past Integer.MAX_VALUE.
        if (++Tile.frameNo < 0) {
            Tile.frameNo = 0;
        }
    }
    
    /**
     * Pass 0 redraws only tiles flagged dirty, or every tile while repaintAll is set, and clears
     * their dirty flags. Pass 1 draws the overlay of highlighted, grouped or waiting tiles on
     * every call. repaintCount forces that many full pass-0 redraws.
     */
    public static void paint(final Graphics graphics, final int n) {
        if (n == 0 && Tile.repaintCount > 0) {
            Tile.repaintAll = 1;
            --Tile.repaintCount;
        }
        // Without the side layer image, the board area is first filled with a solid colour.
        if (ImageBank.sideLayer == null) {
            graphics.setColor(4227200);
            graphics.fillRect(20, 20, 159, 259);
        }
        for (int i = 0; i < Board.cells.length; ++i) {
            Tile tile;
            if ((tile = Board.cells[i]) != null) {
                if (n == 0) {
                    if (tile.dirty == 0 && Tile.repaintAll == 0) {
                        continue;
                    }
                    tile.dirty = 0;
                    tile.paint(graphics, 0);
                }
                else if (n == 1 && (tile.highlight != 0 || tile.groupId != 0 || tile.wait != 0)) {
                    tile.paint(graphics, 1);
                }
            }
        }
        Tile.repaintAll = 0;
    }
    
    /**
     * Draws border markers only while GameLogic.hintShown is set. On odd animTimer values every
     * inner bottom-row cell gets a marker. Otherwise markers appear only when the bottom row's 0x1
     * flag is clear, and then only on state 1 cells, or on every cell while the debug menu is
     * open.
     */
    public static void paintBorder(final Graphics graphics) {
        if (!GameLogic.hintShown) {
            return;
        }
        final boolean b = Board.animTimer % 2 == 1;
        boolean b2;
        if ((Board.rowFlags[GRID_ROWS - 1] & 0x1) != 0x0 && !b) {
            b2 = false;
        }
        else {
            b2 = true;
        }
        if (b2) {
            for (int i = 1; i < GRID_COLS - 1; ++i) {
                final Tile cell;
                if ((cell = getCell(i, GRID_ROWS - 1)).state == 1 || DebugMenu.menuOpen || b) {
                    paintMarker(graphics, cell);
                }
            }
        }
    }
    
    /**
     * Cells are 20 pixels square. The marker is a 3 by 10 or 10 by 3 bar, inset 2 pixels from the
     * side of the border cell that faces the grid. Example: (0, 5) draws at x 15, y 105, on the
     * right side of that cell. Corner cells take the column cases, and inner cells draw nothing.
     */
    private static void paintMarker(final Graphics graphics, final Tile tile) {
        final int col = tile.col;
        final int row = tile.row;
        int color = tile.colorOf();
        if (DebugMenu.menuOpen) {
            color = 16711935;
        }
        graphics.setColor(color);
        final int n = col * 20;
        final int n2 = row * 20;
        if (col == 0) {
            graphics.fillRect(n + 20 - 2 - 3, n2 + 5, 3, 10);
        }
        else if (col == GRID_COLS - 1) {
            graphics.fillRect(n + 2, n2 + 5, 3, 10);
        }
        else if (row == 0) {
            graphics.fillRect(n + 5, n2 + 20 - 2 - 3, 10, 3);
        }
        else {
            if (row != GRID_ROWS - 1) {
                return;
            }
            graphics.fillRect(n + 5, n2 + 2, 10, 3);
        }
    }
    
    /**
     * Skips the scan when selectedCount is 0. floodSelect and cancelSelection keep that count in
     * step with the marked flags.
     */
    public static void clearSelection() {
        if (Board.selectedCount == 0) {
            return;
        }
        for (int i = 0; i < Board.cells.length; ++i) {
            final Tile tile;
            (tile = Board.cells[i]).marked = 0;
        }
        Board.selectedCount = 0;
    }
    
    public static void updateGroupLinks(final boolean b) {
        byte groupId = 0;
        for (int i = 0; i < Board.cells.length; ++i) {
            final Tile tile;
            // The first marked tile gets a group id from markGroup, and every later marked tile
            // copies that id. When b is false every group id is cleared.
            if ((tile = Board.cells[i]).marked == 0 || !b) {
                tile.groupId = 0;
            }
            else if (groupId == 0) {
                tile.markGroup();
                groupId = tile.groupId;
            }
            else {
                tile.groupId = groupId;
            }
        }
    }
    
    /**
     * Walks column n over inner rows 1 to 13 and marks each tile's group. With b, each linked tile
     * also has its whole group rectangle marked through flipCell.
     */
    public static void selectRow(final int n, final boolean b) {
        for (int i = 1; i < GRID_ROWS - 1; ++i) {
            final Tile cell;
            (cell = getCell(n, i)).markGroup();
            if (b) {
                flipCell(cell);
            }
        }
    }
    
    /**
     * Walks row n over inner columns 1 to 8, marking tiles the same way selectRow does.
     */
    public static void selectColumn(final int n, final boolean b) {
        for (int i = 1; i < GRID_COLS - 1; ++i) {
            final Tile cell;
            (cell = getCell(i, n)).markGroup();
            if (b) {
                flipCell(cell);
            }
        }
    }
    
    private static void flipCell(final Tile tile) {
        if (tile.linked == 0) {
            return;
        }
        tile.findGroupBounds();
        // Runs markGroup over the rectangle bounded by Tile.minCol..maxCol and
        // Tile.minRow..maxRow, as left by findGroupBounds.
        for (int i = Tile.minCol; i <= Tile.maxCol; ++i) {
            for (int j = Tile.minRow; j <= Tile.maxRow; ++j) {
                final Tile cell;
                (cell = getCell(i, j)).markGroup();
            }
        }
    }
    
    /**
     * Turns the flash set by flash-only floodSelect into highlight, which pass 1 of paint draws.
     * advanceTurn clears flash on each tile once per turn.
     */
    public static void markPending() {
        for (int i = 0; i < Board.cells.length; ++i) {
            final Tile tile;
            if ((tile = Board.cells[i]).flash != 0) {
                tile.highlight = 1;
            }
        }
    }
    
    /**
     * Flood-fills idle tiles from (col, row) that share one link value, and returns how many were
     * reached. flashOnly only flashes them, leaving the selection as it was; linkedOnly requires
     * tiles to be linked; markStones also marks kind 6 and 7 tiles met on the way. Without
     * flashOnly, the selection is replaced and the screenX/screenY averages go into sumX/sumY.
     */
    public static int floodSelect(final int col, final int row, final boolean flashOnly, final boolean linkedOnly, final boolean markStones) {
        // A start cell that is not in state 1 selects nothing. A start cell that is already marked
        // returns the current count without a new fill, in flash mode too.
        final Tile cell;
        if ((cell = getCell(col, row)).state != 1) {
            if (!flashOnly) {
                clearSelection();
            }
            return 0;
        }
        if (cell.marked != 0) {
            return Board.selectedCount;
        }
        if (!flashOnly) {
            clearSelection();
        }
        Board.pathLength = 0;
        Board.pathDirection = -1;
        pushFloodCell(col, row);
        int pathLength = 0;
        if (!flashOnly) {
            Board.sumX = (Board.sumY = 0);
            Board.lastIndex = -1;
        }
        // pathBuf grows while it is read, so this loop is a breadth-first walk. Each inner cell is
        // queued at most once, which guarantees the loop ends. Cells that fail the tests stay in
        // the queue but do not spread the fill.
        for (int i = 0; i < Board.pathLength; i += 2) {
            final int c = Board.pathBuf[i + 0] & 0xFF;
            final int r = Board.pathBuf[i + 1] & 0xFF;
            final Tile cell2;
            if ((cell2 = getCell(c, r)).state == 1) {
                final byte link = cell2.link;
                final boolean hasBits = cell2.attackMark != 0 || cell2.bitsB != 0;
                // A tile joins only if its link is not -1 and matches the first accepted tile's
                // link, it has no wait, it is kind 0, it has no attack or B bits, and with
                // linkedOnly it has a nonzero linked flag. The start cell is tested the same way,
                // so the call can return 0.
                if (link != -1 && cell2.wait == 0 && (link == Board.pathDirection || Board.pathDirection == -1) && cell2.kind == 0 && !hasBits && (!linkedOnly || cell2.linked != 0)) {
                    Board.pathDirection = link;
                    ++pathLength;
                    if (flashOnly) {
                        cell2.flash = 1;
                    }
                    else {
                        Board.sumX += cell2.screenX();
                        Board.sumY += cell2.screenY();
                        cell2.marked = 1;
                        Board.lastIndex = cell2.link;
                    }
                    pushFloodCell(c - 1, r);
                    pushFloodCell(c + 1, r);
                    pushFloodCell(c, r - 1);
                    pushFloodCell(c, r + 1);
                }
                else if (markStones && (cell2.kind == 7 || cell2.kind == 6)) {
                    cell2.marked = 1;
                }
            }
        }
        if (!flashOnly) {
            Board.selectedCount = pathLength;
            if (pathLength > 0) {
                // Integer average. For example, 3 tiles with screenX 4, 5 and 7 give sumX 5.
                Board.sumX /= pathLength;
                Board.sumY /= pathLength;
            }
        }
        return pathLength;
    }
    
    /**
     * selectedCount is compared against GameLogic.lockTurns as the minimum group size.
     */
    public static boolean isGoalReached() {
        return Board.selectedCount >= GameLogic.lockTurns;
    }
    
    /**
     * Ignores border cells and cells already in the queue. Coordinates are stored as bytes and
     * read back with & 0xFF.
     */
    private static void pushFloodCell(final int col, final int row) {
        if (col <= 0 || row <= 0 || col >= GRID_COLS - 1 || row >= GRID_ROWS - 1) {
            return;
        }
        for (int i = 0; i < Board.pathLength; i += 2) {
            final int c = Board.pathBuf[i + 0] & 0xFF;
            final int r = Board.pathBuf[i + 1] & 0xFF;
            if (c == col && r == row) {
                return;
            }
        }
        Board.pathBuf[Board.pathLength++] = (byte)col;
        Board.pathBuf[Board.pathLength++] = (byte)row;
    }
    
    /**
     * Destroys every marked tile with all three destroy options set to true, then empties the
     * selection.
     */
    public static void cancelSelection() {
        for (int i = 0; i < Board.cells.length; ++i) {
            final Tile tile;
            if ((tile = Board.cells[i]).marked != 0) {
                tile.marked = 0;
                tile.destroy(true, true, true);
            }
        }
        Board.selectedCount = 0;
    }
    
    public static void rotateAt(final int n, final int n2, final int n3, final boolean b) {
        rotateCell(getCell(n, n2), n3, b);
    }
    
    // Points the tile and the chain of same-owner tiles in front of it toward the given direction
    private static void rotateCell(Tile tile, final int n, final boolean b) {
        // Direction 0 would make the next cell the same tile, so it is refused.
        if (n == 0) {
            return;
        }
        Tile tile2;
        // Each step resets aux, rotSteps and lastDir. The walk moves on along n only while the
        // next tile is unblocked, in state 1 and has the same owner, and either cannot chain from
        // the previous tile or the previous tile is blocked.
        do {
            tile.setDirection(n);
            tile.aux = 0;
            tile.rotSteps = 0;
            tile.lastDir = 0;
            tile2 = tile;
        } while (!(tile = getCell(tile2.col + Board.DELTA_X[n], tile2.row + Board.DELTA_Y[n])).isBlocked() && tile.state == 1 && (!tile.canChain(tile2) || tile2.isBlocked()) && tile.owner == tile2.owner);
    }
    
    // Cycles the inner grid line through (n, n2) by one cell against the given direction, wrapping around
    private static void shiftPath(final int n, final int n2, final int n3) {
        // Accepts only inner positions and a nonzero direction. Positions are taken relative to
        // the inner area and wrap modulo 8 across or 13 down.
        if (n < 1 || n2 < 1 || n >= GRID_COLS - 1 || n2 >= GRID_ROWS - 1 || n3 == 0) {
            return;
        }
        final int dx = -Board.DELTA_X[n3];
        final int dy = -Board.DELTA_Y[n3];
        final int n6 = n - 1;
        final int n7 = n2 - 1;
        int n4 = n6;
        int n5 = n7;
        // Example for a row with n3 4: inner tiles A B C D E F G H become H A B C D E F G after
        // seven adjacent swaps, so each tile moves one cell right and the last wraps to column 1.
        // A column needs twelve swaps. The loop stops when the next position would be the starting
        // one.
        while (true) {
            final int n8 = (n4 + dx) % (GRID_COLS - 2);
            final int n9 = (n5 + dy) % (GRID_ROWS - 2);
            final int n10 = ((n8 < 0) ? (n8 + (GRID_COLS - 2)) : n8);
            final int n11 = ((n9 < 0) ? (n9 + (GRID_ROWS - 2)) : n9);
            if (n10 == n6 && n11 == n7) {
                // Moving a line clears refreshed, so the next quiet turn of advanceTurn settles
                // again.
                Board.refreshed = false;
                return;
            }
            final Tile cell = getCell(n4 + 1, n5 + 1);
            final Tile cell2 = getCell(n10 + 1, n11 + 1);
            // Both tiles are oriented toward n3 before their slots are exchanged.
            cell.orient(n3);
            cell2.orient(n3);
            swapCells(cell, cell2);
            n4 = n10;
            n5 = n11;
        }
    }
    
    /**
     * Counts the state 1, unfrozen tiles on the inner cells of border path n, corners excluded,
     * and scales the count to n2. Example: 4 of the 8 inner cells of the top row with n2 100 give
     * 50. The integer division rounds down.
     */
    public static int countConnected(final int n, final int n2) {
        final int[] array = Board.paths[n];
        int n3 = 0;
        for (int i = 1; i < array.length - 1; ++i) {
            final Tile tile;
            if ((tile = Board.cells[array[i]]).state == 1 && tile.frozen == 0) {
                ++n3;
            }
        }
        return n3 * n2 / (array.length - 2);
    }
    
    /**
     * Probes the inner cells of border path n, at most length - 2 of them. Without b it returns
     * the first cell probed; with b, the first state 0 cell, or null if there is none. Without b2
     * the probe starts at index 1 and moves forward. With b2 it starts at a random index and moves
     * either way by a 500 chance roll, wrapping from the last inner index to 1 and back.
     */
    public static Tile findPathCell(final int n, final boolean b, final boolean b2) {
        final int[] array = Board.paths[n];
        int i = array.length - 2;
        int j = 1;
        int n2 = 1;
        if (b2) {
            n2 = GfxUtil.randomRange(1, array.length - 2);
            j = (Chance.rollChance(500) ? 1 : -1);
        }
        while (i > 0) {
            final Tile tile;
            if ((tile = Board.cells[array[n2]]).state == 0 || !b) {
                return tile;
            }
            if ((n2 += j) == array.length - 1) {
                n2 = 1;
            }
            if (n2 == 0) {
                n2 = array.length - 2;
            }
            --i;
        }
        return null;
    }
    
    /**
     * For up or down, the source is the cell of the opposite border row at column cursorX. For
     * left or right, it is the cell of the opposite border column at row cursorY, so the cursor
     * must lie within that line. The tile is cleared, given owner n (or its opposite in two-player
     * mode) and turned to face n.
     */
    public static Tile getSourceCell(int n) {
        int[] array;
        int n2;
        if (n == 1 || n == 2) {
            array = Board.paths[Board.OPPOSITE_DIR[n]];
            n2 = CursorGame.cursorX;
        }
        else {
            array = Board.paths[Board.OPPOSITE_DIR[n]];
            n2 = CursorGame.cursorY;
        }
        final int n3;
        if ((n3 = array[n2]) < 0) {
            return null;
        }
        final Tile tile;
        if ((tile = Board.cells[n3]) != null) {
            tile.clear();
            byte owner;
            if (GameLogic.twoPlayer) {
                owner = (byte)Board.OPPOSITE_DIR[n];
            }
            else {
                owner = (byte)n;
            }
            tile.owner = owner;
            tile.setDirection(n);
        }
        return tile;
    }
    
    /**
     * For each cell on the border line opposite n, corners included, clears up to n2 cells inward
     * along n and gives them that side's code as owner, stopping at a blocked cell. Example: n 1
     * fills upward from the bottom row with owner 2.
     */
    public static void refillPath(final int n, final int n2) {
        final byte owner = (byte)Board.OPPOSITE_DIR[n];
        final int[] array = Board.paths[owner];
        for (int i = 0; i < array.length; ++i) {
            Tile tile;
            Tile tile2 = tile = Board.cells[array[i]];
            for (int j = 0; j < n2 && !(tile2 = tile2.neighbor(n)).isBlocked(); ++j) {
                tile2.clear();
                tile2.owner = owner;
            }
        }
    }
    
    /**
     * Returns the flag byte of the border line on side n, sign-extended to int. Callers test
     * single bits of it.
     */
    private static int edgeFlag(final int n) {
        switch (n) {
            case 1: {
                return Board.rowFlags[0];
            }
            case 2: {
                return Board.rowFlags[GRID_ROWS - 1];
            }
            case 3: {
                return Board.columnFlags[0];
            }
            case 4: {
                return Board.columnFlags[GRID_COLS - 1];
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Clears up to n2 cells found by random state 0 searches on the border line opposite n, and
     * returns how many clears ran.
     */
    public static int dropCells(final int n, final int n2) {
        int n3 = 0;
        Tile tile;
        for (int i = 0; i < n2 && (tile = findPathCell(Board.OPPOSITE_DIR[n], true, true)) != null; ++i) {
            tile.clear();
            ++n3;
        }
        return n3;
    }
    
    /**
     * Requires 0x2 on the opposite border line. With b, a random cell of that line is taken
     * whatever its state. Without b, the first state 0 cell from index 1 is taken, and if none
     * exists the call falls back to connectAny.
     */
    public static boolean tryAutoConnect(final int n, final boolean b) {
        final int n2 = Board.OPPOSITE_DIR[n];
        if ((edgeFlag(n2) & 0x2) == 0x0) {
            return false;
        }
        Tile tile;
        if ((tile = findPathCell(Board.OPPOSITE_DIR[n], !b, b)) != null) {
            // A tile not in state 1 is cleared. On a GameLogic.scoreBonus chance roll it then
            // copies link from a state 1, kind 0 neighbour: the one straight ahead if that one is
            // linked, otherwise one picked ahead, clockwise or counter-clockwise by chance rolls.
            // This branch always returns false.
            if (tile.state != 1) {
                tile.clear();
                if (Chance.rollChance(GameLogic.scoreBonus)) {
                    Tile neighbor;
                    if ((neighbor = tile.neighbor(n)).state == 1 && neighbor.kind == 0 && neighbor.linked != 0) {
                        tile.link = neighbor.link;
                    }
                    else {
                        neighbor = tile.neighbor(Chance.rollChance(500) ? n : (Chance.rollChance(500) ? CW_DIR : CCW_DIR)[n]);
                        if (neighbor.state != 1 || neighbor.kind != 0) {
                            return false;
                        }
                        tile.link = neighbor.link;
                    }
                }
                return false;
            }
            // A state 1 tile and its chain are turned toward n only when b is set.
            if (b) {
                rotateCell(tile, n, true);
                return true;
            }
            return false;
        }
        else {
            return connectAny(n);
        }
    }
    
    /**
     * Refused on a turn in which a settle ran, and while pendingA and pendingB differ. Otherwise
     * it turns each state 1, unfrozen inner tile of the opposite border line, with its chain,
     * toward n. It returns true even if no tile was turned.
     */
    public static boolean connectAny(final int n) {
        final int n2 = Board.OPPOSITE_DIR[n];
        if (Board.changed) {
            return false;
        }
        if (Board.pendingA != Board.pendingB) {
            return false;
        }
        final int[] array;
        if ((array = Board.paths[n2]) == null) {
            return false;
        }
        for (int i = 1; i < array.length - 1; ++i) {
            final Tile tile;
            if ((tile = Board.cells[array[i]]).state == 1 && tile.frozen == 0) {
                rotateCell(tile, n, true);
            }
        }
        return true;
    }
    
    /**
     * true forces every tile to state 0 and flags it for repaint; false destroys every tile.
     */
    public static void setAllCells(final boolean b) {
        for (int i = 0; i < Board.cells.length; ++i) {
            final Tile tile;
            if (b) {
                (tile = Board.cells[i]).state = 0;
                tile.dirty = 1;
            }
            else {
                Board.cells[i].destroy(false, false, false);
            }
        }
    }
    
    public static void expireLocked() {
        for (int i = 0; i < Board.cells.length; ++i) {
            final Tile tile;
            if ((tile = Board.cells[i]).kind == 7) {
                tile.destroy(false, false, false);
            }
        }
    }
    
    /**
     * Destroys every border tile. Each corner appears in both a row path and a column path, so
     * destroy runs twice on it.
     */
    public static void resetPaths() {
        for (int i = 1; i < Board.paths.length; ++i) {
            final int[] array = Board.paths[i];
            for (int j = 0; j < array.length; ++j) {
                Board.cells[array[j]].destroy(false, false, false);
            }
        }
    }
    
    /**
     * Works like countConnected, but counts frozen tiles too and returns the raw count.
     */
    public static int countLinked(final int n) {
        int n2 = 0;
        final int[] array = Board.paths[n];
        for (int i = 1; i < array.length - 1; ++i) {
            final Tile tile;
            if ((tile = Board.cells[array[i]]).state == 1) {
                ++n2;
            }
        }
        return n2;
    }
    
    public static void dumpRows() {
        for (int i = 1; i < GRID_ROWS - 1; ++i) {
            String string = "byte ";
            for (int j = 1; j < GRID_COLS - 1; ++j) {
                String s = Integer.toString(getCell(j, i).value(), 10);
                if (j != GRID_COLS - 2) {
                    s += ", ";
                }
                string += s;
            }
        }
    }
    
    /**
     * Reads the inner area row by row, left to right, so byte n belongs to cell (1 + n % 8, 1 + n
     * / 8). saveState uses the same order, and both need an array of at least 104 bytes.
     */
    public static void loadState(final byte[] array) {
        int n = 0;
        for (int i = 1; i < GRID_ROWS - 1; ++i) {
            for (int j = 1; j < GRID_COLS - 1; ++j) {
                getCell(j, i).setValue(array[n++]);
            }
        }
    }
    
    public static void saveState(final byte[] array) {
        int n = 0;
        for (int i = 1; i < GRID_ROWS - 1; ++i) {
            for (int j = 1; j < GRID_COLS - 1; ++j) {
                array[n++] = (byte)getCell(j, i).value();
            }
        }
    }
    
    /**
     * When all three slots are full, the oldest snapshot is dropped by shifting the others down:
     * s1, s2, s3 plus s4 gives s2, s3, s4.
     */
    public static void pushHistory() {
        if (Board.historyCount == Board.history.length) {
            for (int i = 0; i < Board.history.length - 1; ++i) {
                System.arraycopy(Board.history[i + 1], 0, Board.history[i], 0, Board.history[i].length);
            }
            --Board.historyCount;
        }
        saveState(Board.history[Board.historyCount]);
        ++Board.historyCount;
    }
    
    /**
     * Rebuilds the tiles with resetState(false, true), which keeps direction and history. It then
     * restores and drops the newest snapshot and gives every inner tile the current direction as
     * owner.
     */
    public static boolean undo() {
        if (Board.historyCount == 0) {
            return false;
        }
        resetState(false, true);
        --Board.historyCount;
        loadState(Board.history[Board.historyCount]);
        assignOwner(Board.direction);
        return true;
    }
    
    public static void clearHistory() {
        Board.historyCount = 0;
    }
    
    /**
     * Tries a flood selection from each inner cell in turn. The selection is cleared on every
     * exit, so no tile stays marked.
     */
    public static boolean hasMove() {
        clearSelection();
        for (int i = 1; i < GRID_ROWS - 1; ++i) {
            for (int j = 1; j < GRID_COLS - 1; ++j) {
                if (isSolvableAt(j, i)) {
                    clearSelection();
                    return true;
                }
            }
        }
        clearSelection();
        return false;
    }
    
    /**
     * Builds a real selection from (n, n2) as a side effect. Returns true when that selection
     * meets the lockTurns goal, or when the cell holds a state 1 tile of a kind other than 0, 6 or
     * 7.
     */
    public static boolean isSolvableAt(final int n, final int n2) {
        floodSelect(n, n2, false, false, false);
        if (isGoalReached()) {
            return true;
        }
        final Tile cell;
        if ((cell = getCell(n, n2)).state == 1 && cell.kind != 0 && cell.kind != 7 && cell.kind != 6) {
            return true;
        }
        return false;
    }
    
    /**
     * Only inner tiles change, and each is also flagged needsUpdate.
     */
    public static void assignOwner(final int n) {
        for (int i = 1; i < GRID_COLS - 1; ++i) {
            for (int j = 1; j < GRID_ROWS - 1; ++j) {
                final Tile cell;
                (cell = getCell(i, j)).owner = (byte)n;
                cell.needsUpdate = 1;
            }
        }
    }
    
    /**
     * Example: a rowOffset of 120 plus 16 gives 136, stored as -120. That sign flip through the
     * byte wrap moves the row one cell right, or left (3) for a negative amount. An offset that
     * crosses zero without wrapping, say 5 - 10 = -5, does not move the row, and with allowShrink
     * the row's shift and offset are cleared. An offset landing exactly on 0 from a nonzero value
     * also moves the row.
     */
    private static void shiftRow(final int n, final int n2) {
        final byte b = Board.rowOffset[n];
        final int n3 = Board.rowOffset[n] + n2;
        Board.rowOffset[n] = (byte)n3;
        if (Board.rowOffset[n] * b <= 0 && b != 0) {
            if (Board.rowOffset[n] * n3 <= 0) {
                shiftPath(1, n, (n2 > 0) ? 4 : 3);
            }
            else if (Board.allowShrink) {
                Board.rowShift[n] = 0;
                Board.rowOffset[n] = 0;
            }
        }
        // State 1 tiles of the row are flagged dirty so that paint redraws them at the new offset.
        for (int i = 1; i < GRID_COLS - 1; ++i) {
            final Tile cell;
            if ((cell = getCell(i, n)).state == 1) {
                cell.dirty = 1;
            }
        }
    }
    
    /**
     * Follows the same rules as shiftRow for column n. A positive amount moves the column down (2)
     * and a negative one moves it up (1).
     */
    private static void shiftColumn(final int n, final int n2) {
        final byte b = Board.columnOffset[n];
        final int n3 = Board.columnOffset[n] + n2;
        Board.columnOffset[n] = (byte)n3;
        if (Board.columnOffset[n] * b <= 0 && b != 0) {
            if (Board.columnOffset[n] * n3 <= 0) {
                shiftPath(n, 1, (n2 > 0) ? 2 : 1);
            }
            else if (Board.allowShrink) {
                Board.columnShift[n] = 0;
                Board.columnOffset[n] = 0;
            }
        }
        for (int i = 1; i < GRID_ROWS - 1; ++i) {
            final Tile cell;
            if ((cell = getCell(n, i)).state == 1) {
                cell.dirty = 1;
            }
        }
    }
    
    /**
     * Direction 2 moves the row shifts down one row and puts n2 at row 1; direction 1 moves them
     * up and puts n2 at row 13. Directions 4 and 3 do the same for columns, with n2 at column 1 or
     * column 8. The value at the far end is lost, and other codes change nothing.
     */
    public static void insertEdge(final int n, final int n2) {
        byte[] array;
        int n3;
        switch (n) {
            case 2: {
                for (int i = GRID_ROWS - 2; i > 1; --i) {
                    Board.rowShift[i] = Board.rowShift[i - 1];
                    Board.rowOffset[i] = Board.rowOffset[i - 1];
                    // Row offsets are then reset to a fixed pattern, 64 on odd rows and 0 on even
                    // ones, with 0 on the inserted row. Column offsets move together with their
                    // shifts instead.
                    Board.rowOffset[i] = (byte)((i % 2 == 0) ? 0 : 64);
                }
                Board.rowOffset[1] = 0;
                array = Board.rowShift;
                n3 = 1;
                break;
            }
            case 1: {
                for (int j = 1; j < GRID_ROWS - 2; ++j) {
                    Board.rowShift[j] = Board.rowShift[j + 1];
                    Board.rowOffset[j] = Board.rowOffset[j + 1];
                    Board.rowOffset[j] = (byte)((j % 2 == 0) ? 0 : 64);
                }
                Board.rowOffset[GRID_ROWS - 2] = 0;
                array = Board.rowShift;
                n3 = GRID_ROWS - 2;
                break;
            }
            case 4: {
                for (int k = GRID_COLS - 2; k > 1; --k) {
                    Board.columnShift[k] = Board.columnShift[k - 1];
                    Board.columnOffset[k] = Board.columnOffset[k - 1];
                }
                Board.columnOffset[1] = 0;
                array = Board.columnShift;
                n3 = 1;
                break;
            }
            case 3: {
                for (int l = 1; l < GRID_COLS - 2; ++l) {
                    Board.columnShift[l] = Board.columnShift[l + 1];
                    Board.columnOffset[l] = Board.columnOffset[l + 1];
                }
                Board.columnOffset[GRID_COLS - 2] = 0;
                array = Board.columnShift;
                n3 = GRID_COLS - 2;
                break;
            }
            default: {
                return;
            }
        }
        array[n3] = (byte)n2;
    }
    
    /**
     * Sets the per-turn shift of one line: row n2 for left (negated n4) or right, column n for up
     * (negated n4) or down. Example: setEdge(3, 5, 1, 4) sets columnShift[3] to -4.
     */
    public static void setEdge(final int n, final int n2, final int n3, final int n4) {
        byte[] array;
        int n5;
        int n6;
        switch (n3) {
            case 3: {
                array = Board.rowShift;
                n5 = n2;
                n6 = -n4;
                break;
            }
            case 4: {
                array = Board.rowShift;
                n5 = n2;
                n6 = n4;
                break;
            }
            case 1: {
                array = Board.columnShift;
                n5 = n;
                n6 = -n4;
                break;
            }
            case 2: {
                array = Board.columnShift;
                n5 = n;
                n6 = n4;
                break;
            }
            default: {
                return;
            }
        }
        array[n5] = (byte)n6;
    }
    
    // Turns the run of owned tiles starting at (n, n2) along n3 toward n4; with b set, only if every one can move
    private static boolean pushLine(final int n, final int n2, final int n3, final int n4, final boolean b) {
        // Only tiles owned by the side opposite the walk direction n3 take part. The run ends at
        // the first tile that is blocked, off the grid, not in state 1, or owned by another side.
        final int n5 = Board.OPPOSITE_DIR[n3];
        final Tile cellAt = cellAt(n, n2);
        // With b, a dry run first counts the run's tiles and those that are unfrozen with an
        // unblocked state 0 neighbour toward n4. If the two counts differ, nothing changes and the
        // call returns false.
        if (b) {
            int n6 = 0;
            int n7 = 0;
            Tile tile = cellAt;
            while (tile != null && !tile.isBlocked() && tile.state == 1 && tile.owner == n5) {
                ++n6;
                final Tile neighbor;
                if ((neighbor = tile.neighbor(n4)) != null && !neighbor.isBlocked() && neighbor.state == 0 && tile.frozen == 0) {
                    ++n7;
                }
                tile = tile.neighbor(n3);
            }
            if (n6 != n7) {
                return false;
            }
        }
        Tile tile2 = cellAt;
        while (tile2 != null && !tile2.isBlocked() && tile2.state == 1 && tile2.owner == n5) {
            tile2.setDirection(n4);
            tile2 = tile2.neighbor(n3);
        }
        // Example: pushing column 6 with n4 3 sets 0x1 on column 6, which lets column 7 go in the
        // same advanceTurn loop, and clears 0x1 on column 5.
        if (!b) {
            if (Board.DELTA_Y[n3] != 0) {
                Board.columnFlags[n] |= 0x1;
                Board.columnFlags[n + Board.DELTA_X[n4]] &= 0xFFFFFFFE;
            }
            else if (Board.DELTA_X[n3] != 0) {
                Board.rowFlags[n2] |= 0x1;
                Board.rowFlags[n2 + Board.DELTA_Y[n4]] &= 0xFFFFFFFE;
            }
        }
        // Every push asks for another relink on the next turn.
        Board.needsRelink = true;
        return true;
    }
    
    /**
     * Runs at most once per two turns, because animTimer is set to 2 and advanceTurn counts it
     * down. It clears the selection and group ids, then marks groups on every column whose 0x10
     * flag is still set (vertical direction), or on every such row otherwise, including direction
     * 0.
     */
    public static void startAnimation() {
        if (Board.animTimer == 0) {
            Board.animTimer = 2;
            clearSelection();
            updateGroupLinks(false);
            if (Board.DELTA_Y[Board.direction] != 0) {
                for (int i = 1; i < GRID_COLS - 1; ++i) {
                    if ((Board.columnFlags[i] & 0x10) != 0x0) {
                        selectRow(i, true);
                    }
                }
            }
            else {
                for (int k = 1; k < GRID_ROWS - 1; ++k) {
                    if ((Board.rowFlags[k] & 0x10) != 0x0) {
                        selectColumn(k, true);
                    }
                }
            }
        }
    }
    
    public static boolean isAnimating() {
        return Board.animTimer != 0;
    }
    
    /**
     * n counts rows up from the bottom border: n 1 turns row 13 into kind 6 tiles and n 13 turns
     * row 1. n of 0 or less does nothing and returns false, and n of 14 or more returns true
     * without any change. Tiles not in state 0 keep their state, while state 0 tiles are first
     * cleared with owner 0. The row also stops sliding.
     */
    public static boolean dropRow(final int n) {
        if (n <= 0) {
            return false;
        }
        if (n >= GRID_ROWS - 1) {
            return true;
        }
        final int n2 = GRID_ROWS - n - 1;
        for (int i = 1; i < GRID_COLS - 1; ++i) {
            final Tile cell;
            if ((cell = getCell(i, n2)).state != 0) {
                cell.setKind(6);
                Board.refreshed = false;
            }
            else {
                cell.clear();
                cell.owner = 0;
                cell.setKind(6);
            }
            cell.bitsB = 0;
            cell.attackMark = 0;
        }
        Board.rowShift[n2] = 0;
        return false;
    }
    
    /**
     * Clears attack and B bits on every tile and turns kind 6 tiles back into kind 0, reversing
     * dropRow's kind change.
     */
    public static void clearMarks() {
        for (int i = 0; i < Board.cells.length; ++i) {
            Board.cells[i].bitsB = 0;
            Board.cells[i].attackMark = 0;
            if (Board.cells[i].kind == 6) {
                Board.cells[i].setKind(0);
            }
        }
    }
    
    /**
     * Every kind 5 tile becomes kind 1.
     */
    public static void activateMarks() {
        for (int i = 0; i < Board.cells.length; ++i) {
            final Tile tile;
            if ((tile = Board.cells[i]).kind == 5) {
                tile.setKind(1);
            }
        }
    }
    
    static {
        final String[] array = { "NONE", "UP", "DOWN", "LEFT", "RIGHT" };
        // pathCounts has one counter per Tile.tileKinds entry. advanceTurn clears it each turn,
        // along with the two 8-entry side counters.
        Board.pathCounts = new int[Tile.tileKinds.length];
        Board.sideCountA = new int[8];
        Board.sideCountB = new int[8];
        // 13 entries, cycled by paletteIndex once per turn.
        palette = new int[] { 0, 0, 0, 0, 8421504, 10526880, 16777215, 15790320, 14737632, 13684944, 12632256, 11579568, 10526880 };
        Board.pendingSource = null;
        Board.scrollX = 0;
        Board.scrollY = 64;
        new Tile();
    }
}
