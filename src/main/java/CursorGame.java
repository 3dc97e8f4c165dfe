/*
 * Runs the board cursor each game tick. update reads keys with a delayed repeat, moves the cell
 * coordinates through move (which can wrap, clamp or slide to a solvable cell), puts the drawn
 * screen position on the current cell, and fires select on a key press or on the autoFire timer.
 * All state is static and shared with Board, GameLogic and AnimationUtil. reset must run first,
 * since select does nothing until it sets ready. paint draws from the screen position, and
 * stateBytes carries the cursor animation state between update, move, select and the win or lose
 * calls.
 */
import javax.microedition.lcdui.Graphics;

public final class CursorGame extends BaseScreen
{
  static public boolean wrapAround;
  static public boolean smartMove;
  static public boolean autoFire;
  static public boolean ready;
  static public boolean autoMove = true;
  static public boolean editMode;
  /**
   * Tile state held by edit-mode copy; paste compares the current cell's value with it.
   */
  static private Tile clipboard = new Tile();
  /**
   * Drawn pixel position of the cursor; update and select set it from the current cell's screen
   * coordinates.
   */
  static private int screenX;
  static private int screenY;
  static public int cursorX;
  static public int cursorY;
  /**
   * Per-tick flags cleared at the end of every update; keyHeld limits a non-animated move to once
   * per tick.
   */
  static private boolean moveQueued;
  static private boolean keyHeld;
  /**
   * Set to 4 by a non-animated move and counted down once per unpaused update.
   */
  static private int cooldown;
  /**
   * Ticks a horizontal (holdTimer) or vertical (repeatTimer) key has been held; each is zeroed
   * only by a fresh press of its own axis.
   */
  static private int holdTimer = 0;
  static private int repeatTimer = 0;
  static public int animTimer;
  static public boolean swapMode;
  static public int direction;
  static public boolean paused;
  /**
   * Ticks since the last animated move or selection; autoFire triggers when it reaches 5.
   */
  static public int moveTicks;
  static public boolean redrawNeeded;
  static private int idleTicks;
  static private byte[] stateBytes = AnimationUtil.createState();
  public static boolean bonusPending = false;
  public static boolean sweepRequested;
  /**
   * Indexed by move direction 0 to 4, giving the animation state shown for that move.
   */
  private static final int[] directionStates = { 0, 4, 5, 3, 6 };

  static
  {
    wrapAround = true;
    smartMove = false;
    autoFire = false;
    ready = false;
  }

  /**
   * Returns every cursor field to its start value and sets ready, which select needs before it
   * acts.
   */
  public static void reset()
  {
    editMode = false;
    resetCursor();
    holdTimer = 0;
    repeatTimer = 0;
    moveTicks = 0;
    idleTicks = 0;
    moveQueued = false;
    keyHeld = false;
    paused = false;
    swapMode = false;
    direction = 0;
    AnimationUtil.setState(stateBytes, 0);
    animTimer = 0;
    cooldown = 0;
    redrawNeeded = false;
    ready = true;
  }

  /**
   * Puts the cursor on cell (5,7) and snaps the drawn position there.
   */
  private static void resetCursor()
  {
    cursorX = 5;
    cursorY = 7;
    Tile cell = getCurrentCell();
    screenX = cell.screenX();
    screenY = cell.screenY();
  }

  public static void update()
  {
    // While paused nothing advances, not even cooldown or the animation.
    if (paused)
    {
      return;
    }

    idleTicks++;
    int prevX = cursorX;
    int prevY = cursorY;

    // A fresh horizontal press restarts the key repeat
    if (Input.isPressed(4680) || Input.isPressed(18704))
    {
      holdTimer = 0;
    }

    // A fresh vertical press restarts the key repeat
    if (Input.isPressed(450) || Input.isPressed(28676))
    {
      repeatTimer = 0;
    }

    // Repeat schedule: a step on tick 0, none on 1 to 3, then one every other tick. With holdTimer
    // 3, (3-4)%2 is -1 in Java, so no step; 4, 6 and 8 give 0 and step. The timers rise after the
    // check below, so the first held tick sees 0.
    boolean canMoveH;
    if (holdTimer < 3)
    {
      canMoveH = (holdTimer == 0);
    }
    else
    {
      canMoveH = ((holdTimer - 3 - 1) % 2 == 0);
    }
    boolean canMoveV;
    if (repeatTimer < 3)
    {
      canMoveV = (repeatTimer == 0);
    }
    else
    {
      canMoveV = ((repeatTimer - 3 - 1) % 2 == 0);
    }

    // Edit keys act before movement in the same tick.
    if (editMode)
    {
      handleEditKeys();
    }

    // In edit mode only a reduced set of keys moves the cursor
    int mask = editMode ? 131102 : 65535;
    boolean up = Input.isHeld(0x1c2 & mask);
    boolean down = Input.isHeld(0x7004 & mask);
    boolean left = Input.isHeld(0x1248 & mask);
    boolean right = Input.isHeld(0x4910 & mask);

    if (up && canMoveV)
    {
      move(1, true);
    }
    if (down && canMoveV)
    {
      move(2, true);
    }
    if (left && canMoveH)
    {
      move(3, true);
    }
    if (right && canMoveH)
    {
      move(4, true);
    }
    // Counting continues while held even on ticks that did not step.
    if (left || right)
    {
      holdTimer++;
    }
    if (up || down)
    {
      repeatTimer++;
    }

    if (Input.isPressed(0x20 & mask))
    {
      GameLogic.forceDrop();
    }

    Tile cell = getCurrentCell();
    int targetY;
    int targetX;
    if (GameLogic.mode == 6)
    {
      targetX = cell.screenX();
      targetY = cell.screenY();
    }
    else
    {
      targetX = cell.screenX();
      targetY = cell.screenY();
    }

    // With a divisor of 1 each step covers the whole gap, so the position lands on the target
    // within the tick.
    int stepX = (targetX - screenX) / 1;
    int stepY = (targetY - screenY) / 1;
    screenX += stepX;
    screenY += stepY;
    if (screenX != targetX && stepX == 0)
    {
      screenX = targetX;
    }
    if (screenY != targetY && stepY == 0)
    {
      screenY = targetY;
    }

    // Moves and board changes request a redraw, but the request is dropped while the board is
    // animating.
    redrawNeeded |= cursorX != prevX || cursorY != prevY || Board.changed;
    redrawNeeded &= !Board.isAnimating();

    if (Board.changed)
    {
      Board.clearSelection();
    }

    // While an objective is active the selection is rebuilt from the cursor each tick, so paint's
    // counter shows the group under the cursor.
    if (ObjectiveManager.isActive())
    {
      Board.clearSelection();
      Board.floodSelect(cursorX, cursorY, false, false, false);
    }

    moveTicks++;

    boolean fire = Input.isPressed(132096) && !editMode;
    // moveTicks is zeroed by move and select, so with autoFire a selection fires on the tick after
    // the count is reset and reaches 5, without a key press.
    boolean timedFire = moveTicks == 5 && autoFire;
    if (fire || timedFire)
    {
      select(timedFire);
    }

    // In mode 4, swap mode selects a column (by cursorY) for directions 3 and 4, and a row (by
    // cursorX) for other set directions; otherwise group links are rebuilt after a move or on the
    // first tick after one.
    if (GameLogic.mode == 4)
    {
      if (swapMode)
      {
        if (direction != 0)
        {
          if (direction != 3 && direction != 4)
          {
            Board.selectRow(cursorX, false);
          }
          else
          {
            Board.selectColumn(cursorY, false);
          }
        }
      }
      else if (direction != 0 || moveTicks == 1)
      {
        Board.updateGroupLinks(false);
      }
    }

    if (GameLogic.mode == 3 && 
        !GameLogic.isFinished() && Input.isPressed(32))
    {
      GameLogic.undoLinesMove();
    }

    Animation anim = ImageBank.pauseLayer;
    if (anim != null)
    {
      // A non-zero animTimer holds the current frame, counting down one per tick.
      if (animTimer == 0)
      {
        AnimationUtil.updateFrame(anim, stateBytes, false);
      }
      else
      {
        animTimer--;
      }

      if (AnimationUtil.isDone(stateBytes))
      {
        // When the animation ends the next state is 7 for result 1, 2 in swap mode, else 0; result
        // 2 keeps the finished state.
        int s;
        if (GameLogic.result == 1)
        {
          s = 7;
        }
        else if (GameLogic.result == 2)
        {
          s = -1;
        }
        else if (swapMode)
        {
          s = 2;
        }
        else
        {
          s = 0;
        }

        if (s != -1)
        {
          AnimationUtil.setState(stateBytes, s);
        }
      }
    }

    moveQueued = false;
    keyHeld = false;

    if (cooldown > 0)
    {
      cooldown--;
    }
  }

  /**
   * Only the first pressed key in this order acts; any handled key clears Board.refreshed and
   * returns true.
   */
  private static boolean handleEditKeys()
  {
    boolean handled = false;
    Tile cell = getCurrentCell();

    if (Input.isPressed(4096))
    {
      Popup.showMessage("copy", false);
      cell.copyState(clipboard);
      handled = true;
    }
    else if (Input.isPressed(16384))
    {
      Popup.showMessage("paste", false);
      // Pasting onto a cell whose value already equals the clipboard's destroys that cell instead
      // of copying into it.
      if (cell.value() == clipboard.value())
      {
        cell.destroy(false, false, true);
      }
      else
      {
        clipboard.copyState(cell);
      }
      handled = true;
    }
    else if (Input.isPressed(64))
    {
      cell.setValue(cell.value() - 1);
      handled = true;
    }
    else if (Input.isPressed(256))
    {
      cell.setValue(cell.value() + 1);
      handled = true;
    }
    else if (Input.isPressed(1024))
    {
      Board.dumpRows();
      handled = true;
    }
    else if (Input.isPressed(512))
    {
      Board.rotateAt(cursorX, cursorY, 3, true);
      handled = true;
    }
    else if (Input.isPressed(2048))
    {
      Board.rotateAt(cursorX, cursorY, 4, true);
      handled = true;
    }
    else if (Input.isPressed(128))
    {
      Board.rotateAt(cursorX, cursorY, 1, true);
      handled = true;
    }
    else if (Input.isPressed(8192))
    {
      Board.rotateAt(cursorX, cursorY, 2, true);
      handled = true;
    }
    else if (Input.isPressed(32) || Input.isPressed(65536))
    {
      handled = true;
    }

    if (handled)
    {
      Board.refreshed = false;
      return true;
    }

    return false;
  }

  /**
   * dir is 1 to 4 and indexes DELTA_X, DELTA_Y and directionStates. Key-driven calls pass playAnim
   * true: they record the direction and zero moveTicks. Other calls move at most once per tick and
   * set cooldown.
   */
  public static void move(int dir, boolean playAnim)
  {
    if (GameLogic.isFinished())
    {
      return;
    }
    else
    {
      if (playAnim)
      {
        moveQueued = true;
      }
      else if (keyHeld)
      {
        return;
      }
      else
      {
        keyHeld = true;
        CursorGame.cooldown = 4;
      }

      if (playAnim)
      {
        // Once swap mode has a direction, only that direction or its opposite is accepted.
        if (swapMode && direction != 0 && 
            dir != direction && dir != Board.OPPOSITE_DIR[direction])
        {
          return;
        }

        direction = dir;
        moveTicks = 0;

        if (swapMode && Board.shiftY == 0 && Board.shiftX == 0)
        {
          Board.setEdge(cursorX, cursorY, dir, 126);
        }
      }

      if (smartMove && playAnim && !editMode && !swapMode)
      {
        slideTo(dir);
      }
      else
      {
        // In swap mode the cursor stays put and only the direction changes.
        if (!swapMode)
        {
          cursorX += Board.DELTA_X[dir];
          cursorY += Board.DELTA_Y[dir];
        }

        // Wrapping maps one step past an edge to the far side, e.g. x 1 moving left gives 0, then
        // 8; the clamp then keeps x in 1..8 and y in 1..13. The smartMove slide takes the other
        // branch and skips both.
        if (wrapAround)
        {
          if (cursorX == 0)
          {
            cursorX = 8;
          }

          if (cursorX == 9)
          {
            cursorX = 1;
          }

          if (cursorY == 0)
          {
            cursorY = 13;
          }

          if (cursorY == 14)
          {
            cursorY = 1;
          }
        }

        cursorX = Math.max(Math.min(cursorX, 8), 1);
        cursorY = Math.max(Math.min(cursorY, 13), 1);
      }

      Animation anim = ImageBank.pauseLayer;
      if (anim != null && playAnim)
      {
        int current = AnimationUtil.getState(stateBytes);
        // States 7 and 8 are set by playWinAnimation/playLoseAnimation and are not overridden by a
        // movement animation.
        if (current != 7 && current != 8)
        {
          AnimationUtil.setState(stateBytes, directionStates[dir]);
          animTimer = 3;
        }
      }

      return;
    }
  }

  public static void paint(Graphics g)
  {
    if (paused)
    {
      return;
    }
    else
    {
      int x = screenX;
      int y = screenY;
      drawCursor(g, x, y);

      // The counter needs an active objective, a set minLevel and at least three selected cells.
      if (ObjectiveManager.isActive() && 
          ObjectiveManager.minLevel != -1 && 
          Board.selectedCount >= 3)
      {
        TextRenderer.setFont(0);
        TextRenderer.setPalette(0);
        boolean flash = true;

        // Once the count reaches minLevel it blinks, hidden on ticks 0 to 4 of every 10.
        if (Board.selectedCount >= ObjectiveManager.minLevel && 
            GameLogic.timeElapsed % 10 < 5)
        {
          flash = false;
        }

        // Bob the counter up and down with a triangle wave
        int triPhase = GameLogic.timeElapsed % 22;
        int triValue = triPhase <= 11 ? triPhase : 22 - triPhase;
        int yOffset = triValue * 4 / 11 - 2;

        if (flash)
        {
          // Anchor 17 is HCENTER|TOP, centring the text 8 pixels right of the cursor point.
          TextRenderer.drawText(g, 
                                "x" + Board.selectedCount, 
                                x + 8, y + 16 + yOffset, 17);
        }
      }

      return;
    }
  }

  private static void drawCursor(Graphics g, int x, int y)
  {
    Animation anim = ImageBank.pauseLayer;
    if (anim != null)
    {
      AnimationUtil.drawAnimation(g, anim, stateBytes, x, y, 0);
    }
    else if (DebugMenu.cheatsEnabled || anim == null)
    {
      // Without an animation the cursor is a diamond of radius 3 in white, traced in black one
      // pixel further out.
      int left = x - 3;
      int top = y - 3;
      int right = x + 3;
      int bottom = y + 3;
      g.setColor(16777215);
      g.drawLine(x, top, right, y);
      g.drawLine(x, bottom, left, y);
      g.drawLine(left, y, x, top);
      g.drawLine(right, y, x, bottom);
      g.setColor(0);
      g.drawLine(x, top - 1, right + 1, y);
      g.drawLine(x, bottom + 1, left - 1, y);
      g.drawLine(left - 1, y, x, top - 1);
      g.drawLine(right + 1, y, x, bottom + 1);
    }
  }

  static private void select(boolean isCheckMode)
  {
    if (GameLogic.isFinished())
    {
      return;
    }
    else
    {
      // Nothing happens until reset has set ready.
      if (ready)
      {
        Board.floodSelect(cursorX, cursorY, false, false, 
                          GameLogic.clearTimer > 0);
        boolean moved = true;

        // Toggling swap mode sets moved false, which skips the select animation and keeps
        // idleTicks running. A timed check never toggles here but does in the flag branch.
        if (GameLogic.autoRefill && swapMode && !isCheckMode)
        {
          swapMode = !swapMode;
          moved = false;
        }
        else if (GameLogic.flagA || GameLogic.flagB)
        {
          swapMode = !swapMode;
          moved = false;
        }
        else
        {
          boolean committed = false;

          if (GameLogic.processMatch(true))
          {
            committed = true;
          }
          else if (!isCheckMode)
          {
            if (GameLogic.autoRefill)
            {
              if (!isCheckMode)
              {
                swapMode = !swapMode;
                moved = false;
              }
            }
            else
            {
              Tile cell = getCurrentCell();

              if (cell != null && cell.select(true))
              {
                committed = true;
              }

              GameLogic.trySpecial();
            }
          }

          // A committed match counts a line and, under delayedSettle, marks the bonus pending.
          if (committed)
          {
            GameLogic.lineCount++;

            if (GameLogic.delayedSettle)
            {
              CursorGame.bonusPending = true;
            }
          }
        }

        Animation anim = ImageBank.pauseLayer;
        if (anim != null && moved)
        {
          AnimationUtil.setState(stateBytes, 1);
          animTimer = 1;
        }

        if (moved)
        {
          idleTicks = 0;
        }

        // Zeroing moveTicks means, with autoFire on and the cursor still, a timed selection recurs
        // every five ticks.
        moveTicks = 0;
        Tile cell = getCurrentCell();
        screenX = cell.screenX();
        screenY = cell.screenY();
        direction = 0;
      }

      return;
    }
  }

  // Slides the cursor in the given direction, searching a widening band
  // sideways for the first free cell that can be solved.
  static private void slideTo(int dir)
  {
    // The search band lies on the axis perpendicular to the move. Moving right from (3,5), the
    // first step reaches x 4 with minD 2 and tests (4,5) twice, then (4,6) and (4,4). The loop
    // ends only at a solvable cell or before a blocked next cell.
    int dx = Board.DELTA_X[dir];
    int dy = Board.DELTA_Y[dir];
    int x = cursorX;
    int y = cursorY;
    int minD = 1;
    int baseStepX = Math.abs(dy);
    int baseStepY = Math.abs(dx);

    do
    {
      int nextX = x + dx;
      int nextY = y + dy;

      if (Board.isBlocked(nextX, nextY))
      {
        cursorX = x;
        cursorY = y;
        return;
      }

      x = nextX;
      y = nextY;
      minD++;

      for (int d = 0; d < minD; d++)
      {
        for (int s = 0; s < 2; s++)
        {
          int sign = s == 0 ? 1 : -1;
          int sx = x + baseStepX * d * sign;
          int sy = y + baseStepY * d * sign;

          if (Board.isBlocked(sx, sy))
          {
            continue;
          }

          if (Board.isSolvableAt(sx, sy))
          {
            cursorX = sx;
            cursorY = sy;
            return;
          }

          if (minD == 1)
          {
            break;
          }
        }
      }
    }
    while (true);
  }

  /**
   * State 7 starts at once with no hold, and move will not replace it.
   */
  public static void playWinAnimation()
  {
    Animation anim = ImageBank.pauseLayer;
    if (anim != null)
    {
      AnimationUtil.setState(stateBytes, 7);
      animTimer = 0;
    }
  }

  public static void playLoseAnimation()
  {
    Animation anim = ImageBank.pauseLayer;
    if (anim != null)
    {
      AnimationUtil.setState(stateBytes, 8);
      animTimer = 0;
    }
  }

  /**
   * update and paint return early until resume.
   */
  static public void pause()
  {
    paused = true;
  }

  /**
   * Acts only when paused: the animation returns to state 0 and the cursor goes back to its start
   * cell.
   */
  static public void resume()
  {
    if (paused)
    {
      AnimationUtil.setState(stateBytes, 0);
      animTimer = 0;
      paused = false;
      resetCursor();
    }
  }

  static public Tile getCurrentCell()
  {
    Tile cell = Board.getCell(cursorX, cursorY);
    return cell;
  }

  /**
   * Set by select under delayedSettle and not cleared by anything in this class.
   */
  static public boolean getBonusPending()
  {
    return bonusPending;
  }
}
