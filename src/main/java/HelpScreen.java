/*
 * Shows help text that scrolls up through a clipped area and starts again from the bottom once all
 * of it has passed. loadText fills the static textBytes and lineStarts, so it must run before
 * update. update reads input, then drawScroll draws the text and advances scrollOffset by
 * scrollStep pixels.
 */
import javax.microedition.lcdui.Graphics;

public final class HelpScreen extends BaseScreen {
    public static int scrollStep = 1;
    public static short[] lineStarts;
    public static byte[] textBytes;
    public static int scrollOffset = 0;

    public static void loadText() {
        MusicPlayer.stopMusic();
        TextRenderer.loadTextBank(270860293, 9);
        scrollOffset = 0;
        Animation anim = ImageBank.layerCache[0];
        String text = TextRenderer.substitute(TextRenderer.getText(589824), "%1", GameStateMachine.debugText);
        try {
            textBytes = text.getBytes("ISO8859_1");
        } catch (Exception ignored) {}
        // lineStarts is Animation's shared lineBreaks array, so any later wrapText call overwrites
        // it.
        lineStarts = anim.wrapText(textBytes, 232);
    }

    public static void release() {
        TextRenderer.releaseTextBank(9);
    }

    public static void update() {
        scrollStep = 1;
        // Holding this input scrolls three pixels per update instead of one.
        if (Input.isHeld(402566)) {
            scrollStep = 3;
        }
        if (Input.isPressed(524288)) {
            MusicPlayer.playTrack(1, false);
            MenuScreen2.sixthCursorStyle = true;
            Navigator.goBack();
        }
        drawScroll(BaseScreen.screenGraphics);
    }

    private static void drawScroll(Graphics g) {
        Animation anim;
        int lineCount;
        int visibleLines;
        ScreenRenderer.drawBackground(g);
        ScreenRenderer.drawScreenFrame(g);
        ScreenRenderer.drawTitle(g, 56);
        // Clip so the text scrolls in and out of the text area
        g.setClip(0, 80, 232, 216);
        anim = ImageBank.layerCache[0];
        int lineH = anim.lineSpacing + anim.getFirstHeight();
        lineCount = lineStarts[0];
        // Clip height divided by line height, plus a margin of two lines.
        visibleLines = 216 / lineH + 2;
        int maxOffset = lineCount * lineH;
        int firstVisible = scrollOffset / lineH + 1;
        int firstLine = firstVisible - visibleLines;
        if (firstLine < 0) {
            firstLine = 0;
        }
        int y = 296 - scrollOffset + firstLine * lineH;
        anim.drawLines(textBytes, lineStarts,
                120, y, firstLine, firstVisible - firstLine, Graphics.TOP | Graphics.HCENTER);
        // Restore full clip and draw menu tiles over top
        g.setClip(0, 0, 240, 320);
        TitleRenderer.drawItemIcons(g, -1, 1, -1, -1);
        scrollOffset += scrollStep;
        // Starts over once the last line has risen past the top of the text area.
        if (scrollOffset > maxOffset + 216 + lineH) {
            scrollOffset = 0;
        }
    }
}
