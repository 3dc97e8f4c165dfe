/*
 * Shows a paged text box over the game screen, optionally with an icon, and keeps its state in
 * static fields so that one message is open at a time. show() wraps the text and sizes the pages.
 * updateMessage(), run once per frame, opens the panel, counts down the input delay and handles
 * paging and closing. drawMessage() paints the box with the current page. While the box is
 * visible, updateMessage clears Chance.forceRedraw after the first tick, so the board behind is
 * repainted only when a page changes.
 */
import javax.microedition.lcdui.Graphics;

public final class AdService extends BaseScreen {
    private static boolean active;
    /**
     * Frames since the box opened; it moves the arrows and keeps closing and the bottom prompt off
     * until it passes 22.
     */
    private static int animTick;
    private static String[] lines;
    /**
     * Index of the first line shown; paging keeps it a multiple of linesPerPage between 0 and
     * maxScroll.
     */
    private static int scrollOffset;
    /**
     * Start line of the last page; paging stops here.
     */
    private static int maxScroll;
    /**
     * Frames left in which paging and closing keys are ignored; set to 33 on opening.
     */
    private static int delayFrames;
    /**
     * Values other than -1 and -2 index Tile.buttonFrames.
     */
    private static int iconIndex = -1;
    private static int linesPerPage;

    public static void reset() {
        clearState();
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * Drawn only when there is no panel resource or the panel is open (state 2).
     */
    public static boolean isVisible() {
        return active && (ImageBank.popupLayer == null || Loader.state == 2);
    }

    public static void clearState() {
        delayFrames = 0;
        active = false;
        iconIndex = -1;
    }

    /**
     * Opens the message box; an icon of -1 means none, -2 the special icon.
     */
    public static void show(String text, int icon) {
        // A call while a message is open is ignored, so the first text stays until it is closed.
        if (active) return;
        iconIndex = icon;
        open(text);
    }

    private static void open(String text) {
        active = true;
        TextRenderer.setFont(0);
        TextRenderer.setPalette(0);

        // The wrap width shrinks to make room for the icon: 224 without one, 194 with the special
        // icon, 204 with any other.
        int maxWidth = 224;
        if (iconIndex == -2) {
            maxWidth -= 30;
        } else if (iconIndex != -1) {
            maxWidth -= 20;
        }

        lines = TextRenderer.wrap(text, maxWidth);
        animTick = 0;
        scrollOffset = 0;
        delayFrames = 33;
        // A page holds the 65-pixel text area less one line; with a 13-pixel line height that is
        // 65/13-1 = 4 lines.
        linesPerPage = 65 / TextRenderer.getLineHeight() - 1;

        if (lines != null) {
            // maxScroll is the start of the last page. With 4 lines per page, 10 lines give 8. 8
            // lines also give 8, which equals the length, so it drops to 4 and no empty page can
            // be reached.
            maxScroll = (lines.length / linesPerPage) * linesPerPage;
            if (maxScroll == lines.length) {
                maxScroll -= linesPerPage;
            }
        } else {
            maxScroll = 0;
        }

        // Keys held when the box opens are cleared, so they cannot page or close it at once.
        Input.clearKeys();
    }

    private static void close() {
        // The panel closes only when its state is neither 0 nor 3, the banner is done and the
        // story queue is empty.
        if (Loader.state != 3 && Loader.state != 0 && GameLogic.introFrames >= 66) {
            if (StoryScript.getQueueSize() == 0) {
                Loader.close();
            }
        }
        // The message is marked closed whether or not the panel itself was closed.
        active = false;
    }

    public static void updateMessage() {
        // With a panel resource, an active message opens the panel whenever it is in neither state
        // 1 nor 2. Track 4 plays as well, unless tutorialStep is -1.
        if (ImageBank.popupLayer != null) {
            if (active && Loader.state != 1 && Loader.state != 2) {
                if (GameLogic.tutorialStep != -1) {
                    MusicPlayer.playTrack(4, false);
                }
                Loader.open();
            }
        }

        if (!active) return;

        if (isVisible()) {
            // Board redraws are suppressed while the box is visible, except on its first tick.
            Chance.forceRedraw = false;
            if (animTick == 0) {
                Chance.forceRedraw = true;
            }
        }

        animTick++;

        // Ticks still count during the delay, so closing is already allowed once the 33 frames
        // end.
        if (delayFrames > 0) {
            delayFrames--;
            return;
        }

        // Paging moves a whole page, clamped to 0..maxScroll, and forces a full frame redraw under
        // the box.
        if (Input.isPressed(10260)) {
            scrollOffset = Math.min(scrollOffset + linesPerPage, maxScroll);
            Chance.forceRedraw = true;
        } else if (Input.isPressed(650)) {
            scrollOffset = Math.max(scrollOffset - linesPerPage, 0);
            Chance.forceRedraw = true;
        }

        // On the last page the confirm key closes the box, but only after tick 22; on earlier
        // pages it advances one page.
        if (scrollOffset == maxScroll) {
            if (animTick > 22 && Input.isPressed(132096)) {
                close();
            }
        } else {
            if (Input.isPressed(132096)) {
                scrollOffset = Math.min(scrollOffset + linesPerPage, maxScroll);
                Chance.forceRedraw = true;
            }
        }
    }

    public static void drawMessage(Graphics g) {
        if (!active || !isVisible() || MenuScreen2.isBusy()) return;

        TextRenderer.setFont(0);
        TextRenderer.setPalette(0);

        // The box shows the smaller of the line count and the page size, or 0 lines when there is
        // no text.
        int visibleLines = lines == null ? 0 : lines.length < linesPerPage ? lines.length : linesPerPage;
        // Example: 4 lines with line height 13 and spacing 2 give 4*15+6+9 = 75 pixels.
        int boxH = visibleLines * (TextRenderer.getLineHeight() + TextRenderer.getLineSpacing()) + 6
                + 9;

        TitleRenderer.drawBanner(g, 36, boxH);

        if (lines != null) {
            if (iconIndex == -1) {
                TextRenderer.drawLines(g, lines, 120, 42, 17,
                        scrollOffset, linesPerPage);
            } else {
                int iconSz = 20;

                if (iconIndex == -2) {
                    // The special icon is centred on the box height and takes 30 pixels; other
                    // icons sit at y 48 and take 20, so the text starts at x 46 or 36.
                    ImageBank.buttonLayer.paintGroup(g, 0, 8, 36 + (boxH >> 1), 0);
                    iconSz = 30;
                } else {
                    ImageBank.buttonLayer.paintGroup(g, Tile.buttonFrames[iconIndex],
                            8, 48, 0);
                }

                TextRenderer.drawLines(g, lines,
                        16 + iconSz, 42, 20,
                        scrollOffset, linesPerPage);
            }
        }

        // scroll arrows bob with the animation tick
        if (scrollOffset != 0) {
            // The up arrow shows above the box whenever the first page is not the one shown.
            ImageBank.backdropLayer.paintGroup(g, 10, 120,
                    36 - animTick % 4,
                    33);
        }

        // The down arrow shows below the box until the last page is reached.
        if (scrollOffset != maxScroll) {
            ImageBank.backdropLayer.paintGroup(g, 11, 120,
                    36 + boxH + animTick % 4,
                    17);
        }

        // The bottom frame and blinking prompt appear from tick 23, the same point at which
        // closing becomes possible.
        if (animTick > 22) {
            ScreenRenderer.drawBottomFrame(g);
            ScreenRenderer.drawBlinkPrompt(false);
        }
    }
}
