import javax.microedition.lcdui.Graphics;

// Stats screen followed by up to two message pages.
// |phase| drives the overall flow:
//   0 = intro (first call), 1 = slide-in, 2 = waiting for input, 3 = slide-out.
// |menuStage| selects the page: 0 = stats, 1 and 2 = message pages.
public final class MenuScreen extends BaseScreen {

  /**
   * Advances only in phase 2, so the stat rows and counting values freeze during both slides.
   */
  private static int frameCount;      // reveal counter for the stat rows
  /**
   * Set by render(), not by input: the next key press leaves the page only after render has set
   * this.
   */
  private static boolean selectionMade;
  /**
   * Set by the first key press on the stats page and cleared again when the page starts sliding
   * out.
   */
  private static boolean blinkPhase; // when set, the reveal counter runs at double speed
  public static int savedValue;   // GameLogic.currentSlot at reset (-1 skips page 2)
  private static int timer;
  private static boolean introRunning;
  private static int menuStage;
  public static int phase;

  public static void reset() {
    frameCount = 0;
    selectionMade = false;
    blinkPhase = false;
    timer = 0;
    introRunning = true;
    // Captured once here, so page 2 shows the slot as it was at reset even if
    // GameLogic.currentSlot changes later.
    savedValue = GameLogic.currentSlot;
    menuStage = 0;
    Chance.requestRedraw();
    Board.setAllCells(true);
    CursorGame.pause();
    phase = 0;
  }

  public static void update() {
    // Do nothing while a MenuScreen2 dialog is open.
    if (MenuScreen2.isBusy()) {
      return;
    }
    switch (phase) {
      case 0:
        Loader.open();
        phase = 1;
        timer = 0;
        break;
      case 1:
        // Slide-in window (22 ticks) before accepting input.
        if (timer < 22) {
          timer++;
          break;
        }
        phase = 2; // slide-in done, wait for player input
        introRunning = false;
        break;
      case 2:
        // Advance the reveal counter, twice as fast once the player asked to skip.
        frameCount += blinkPhase ? 2 : 1;
        // Any key in this mask counts; the same mask is used by the other wait-for-key states.
        if (Input.isPressed(132096)) {
          if (selectionMade) {
            // Second press: slide away, then advance the page.
            blinkPhase = false;
            phase = 3;
            // menuStage is not changed yet; phase 3 recomputes the same value once the slide-out
            // has finished.
            if (nextMenuOption() > 2) {
              // No page left after this one.
              Loader.close();
              introRunning = true;
            }
          } else if (menuStage == 0) {
            // First press on the stats page speeds up the row reveal.
            blinkPhase = true;
          }
        }
        break;
      case 3:
        // Slide-out window (same 22-tick budget as the slide-in).
        if (timer > 0) {
          timer--;
        } else {
          int next;
          if ((next = nextMenuOption()) > 2) {
            // No page left: leave the screen.
            Navigator.goTo(GameLogic.bossLevel ? 19 : 13);
            return;
          }
          menuStage = next;
          phase = 1;
          // Page 0 is never reached again from here, since nextMenuOption() always returns more
          // than the current page.
          if (menuStage == 0) {
            Loader.open();
          }
        }
        break;
    }
    // Runs every update except when a dialog is busy or the screen is being left.
    Loader.update();
  }

  public static void render(Graphics g) {
    ScreenRenderer.drawBackground(g);
    ScreenRenderer.drawScreenFrame(g);
    // Nothing else is drawn before the first update has run.
    if (phase == 0) {
      return;
    }
    Loader.drawFrame(g);
    // Title text depends on the transition type.
    ScreenRenderer.drawTitle(g, GameLogic.result == 2 ? 68 : 69);
    // Horizontal slide offset: -240 when timer is 0, 0 once it reaches 22.
    int slideOffset = -240 + (timer * 240 / 22);
    TextRenderer.setFont(2);
    // Scripted mode: extra text for the current stage.
    if (GameLogic.storyMode) {
      int fyOffset = 0;
      TextRenderer.drawWrapped(g, 131080 + GameLogic.stage, 120, fyOffset + 115, 240, 3);
    }
    TextRenderer.setFont(0);
    int panelCursorY = 0;
    int rowY = 155;
    // Row pitch used between stat rows; each value row is followed by 1.5 pitches, so a pitch of
    // 20 leaves 30.
    int rowH = TextRenderer.getLineSpacing() + TextRenderer.getLineHeight();
    rowY += 4;
    int panelX = 6 + slideOffset;
    if (menuStage == 0) {
      // ---- Stats panel ----
      // Each label/value pair appears 11 frames after the previous one and its value
      // counts up over an 11-frame window.
      if (isRevealed(0)) {
        TextRenderer.setFont(4);
        TextRenderer.setPalette(0);
        ImageBank.iconLayer.paintGroup(g, 5, panelX + 4, 159, 32);
        rowY = 159 + ImageBank.iconLayer.getFrameHeight(0, 0);
      }
      // Same index as the label above, so a label and its value always appear on the same frame.
      if (isRevealed(0)) {
        TextRenderer.setFont(0);
        TextRenderer.setPalette(1);
        TextRenderer.drawText(g, String.valueOf(interpolateRow(1, 0, GameLogic.score)), panelX + 80, rowY, 72);
        rowY += rowH + (rowH >> 1);
      }
      if (isRevealed(1)) {
        TextRenderer.setFont(4);
        TextRenderer.setPalette(0);
        ImageBank.iconLayer.paintGroup(g, 6, panelX + 4, rowY, 32);
        rowY += ImageBank.iconLayer.getFrameHeight(0, 0);
      }
      if (isRevealed(1)) {
        TextRenderer.setFont(0);
        TextRenderer.setPalette(1);
        TextRenderer.drawText(g, String.valueOf(interpolateRow(2, 0, GameLogic.clearedTotal)), panelX + 80, rowY, 72);
        rowY += rowH + (rowH >> 1);
      }
      if (isRevealed(2)) {
        TextRenderer.setFont(4);
        TextRenderer.setPalette(0);
        ImageBank.iconLayer.paintGroup(g, 7, panelX + 4, rowY, 32);
        rowY += ImageBank.iconLayer.getFrameHeight(0, 0);
      }
      if (isRevealed(2)) {
        TextRenderer.setFont(0);
        TextRenderer.setPalette(1);
        // This value uses row 3 timing but is shown from row 2, so it reads 0 from counter 22 to
        // 33 and then counts up until 44.
        TextRenderer.drawText(g, String.valueOf(interpolateRow(3, GameLogic.prevTotal, GameLogic.totalScore)), panelX + 80, rowY, 72);
      }
      TextRenderer.setFont(0);
      TextRenderer.setPalette(0);
      // At counter 33 every row is visible; input is accepted only once the panel is also open
      // (state 2).
      if (Loader.state == 2 && isRevealed(3)) {
        ScreenRenderer.drawBlinkPrompt(false);
        selectionMade = true;
      }
    } else {
      if (menuStage == 1) {
        TextRenderer.setFont(0);
        TextRenderer.setPalette(0);
        TextRenderer.drawText(g, 65, panelX + 68, 159, 17);
        if (ImageBank.levelLayer != null) {
          ImageBank.levelLayer.paintGroup(g, 0, panelX + 68, 205, 0);
        }
        TextRenderer.drawWrapped(g, 75, panelX + 68, 275, 136, 33);
      } else if (menuStage == 2) {
        TextRenderer.setFont(0);
        TextRenderer.setPalette(0);
        TextRenderer.drawText(g, 66, panelX + 68, 159, 17);
        rowY += (rowH + rowH);
        TextRenderer.setFont(4);
        TextRenderer.drawText(g, GameLogic.getModeName(savedValue), panelX + 68, rowY, 17);
        TextRenderer.setFont(0);
        TextRenderer.setPalette(0);
        TextRenderer.drawWrapped(g, 67, panelX + 68, 285, 136, 33);
      }
    }
    // Message pages have no reveal, so input opens as soon as the panel is open (state 2).
    if (menuStage != 0 && Loader.state == 2) {
      ScreenRenderer.drawBlinkPrompt(false);
      selectionMade = true;
    }
  }

  // True once row `index` has been revealed, rows being 11 counter steps apart.
  private static boolean isRevealed(int index) {
    return frameCount >= 11 * index;
  }

  // Value of a counting-up number: 0 before row `row` starts, then moves from `from`
  // towards `to` over 11 steps, and stays at `to` afterwards.
  private static int interpolateRow(int row, int from, int to) {
    int base = 11 * row;
    int endFrame = base + 11;
    int n = frameCount - base;
    int diff = 0;
    if (frameCount >= base) {
      // Worked example: row 1, from 0 to 100, counter 16 gives n 5 and 5 * 100 / 11 = 45; from
      // counter 22 it reads 100.
      diff = frameCount < endFrame ? from + (to - from) * n / 11 : to;
    }
    return diff;
  }

  private static int nextMenuOption() {
    int next = menuStage;
    next++;
    // From page 0 the result is 1 if objectives are completed, in bonus mode, or with a current
    // piece outside scripted mode; otherwise it is 2.
    if (next != 1 || !ObjectiveManager.completed
        && !GameLogic.bossLevel
        && (GameLogic.currentPiece == null || GameLogic.storyMode)) {
      // Steps by two unless stepping into page 1 with objectives completed,
      // in bonus mode or with an unscripted current piece.
      next++;
    }
    // A result of 2 becomes 3 here, which ends the screen without showing any page beyond the
    // stats.
    if (next == 2 && savedValue == -1) {
      // Skip page 2 if there is no current slot to show.
      next++;
    }
    return next;
  }
}
